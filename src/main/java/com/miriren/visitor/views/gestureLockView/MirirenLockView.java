package com.miriren.visitor.views.gestureLockView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** One dot of the gesture pad: a grey ring, or a ring with a filled centre in the path colour when selected. */
public class MirirenLockView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GRAY;

    public MirirenLockView(Context context) {
        super(context);
    }

    /** The colour of the dot while it is selected. */
    void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float stroke = Math.max(1f, radius / 20);
        paint.setColor(isSelected() ? color : Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, isSelected() ? radius / 3 : radius / 6, paint);
    }
}
