/*
 * A vertical letter index with 27 equal cells, A to Z and then "#". onDraw and onTouchEvent share
 * the choose index: a touch maps its y position to a cell, then highlights that cell, reports its
 * letter and shows it in the optional TextView. Up or cancel clears choose and hides the TextView.
 */
package com.miriren.visitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** The A-Z bar beside the friends list: touching a letter reports it and shows it in a TextView. */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int choose = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The TextView that shows the touched letter while the finger is down. */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each cell is an equal share of the height, e.g. 540px / 27 = 20px.
        float cell = (float) getHeight() / LETTERS.length;
        // The text fills at most 80% of a cell and never exceeds 12sp.
        paint.setTextSize(Math.min(cell * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2F7CF6") : Color.parseColor("#666666"));
            // Subtracting half of ascent plus descent moves the baseline so each glyph is centred
            // vertically in its cell.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing choose removes the highlight, and it means a new touch on the same letter
            // is reported again.
            choose = -1;
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            // For example, y 270 on a 540px bar gives 0.5 * 27 = 13.5, truncated to 13, which is
            // "N".
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            // A finger dragged above or below the view gives an index below 0 or above 26, so it
            // is clamped to the first or last cell.
            index = Math.max(0, Math.min(LETTERS.length - 1, index));
            // The listener fires only when the cell changes, not on every move within one letter.
            if (index != choose) {
                choose = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index]);
                }
                if (textView != null) {
                    textView.setText(LETTERS[index]);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Consuming ACTION_DOWN is needed for the view to receive the following MOVE and UP
        // events.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
