package com.miriren.visitor.views.gestureLockView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad of dotCount x dotCount dots (MirirenLockView children, index row by row from 0). Dragging a
 * finger over the dots selects them and draws the path; lifting it ends the pattern. With fewer dots
 * than the minimum it shows a toast and the path in the unmatched colour. In verify mode the
 * OnLockVerifyListener judges the pattern; in reset mode the pattern is drawn twice and
 * OnLockResetListener gets it when both drawings agree.
 */
public class GestureLockLayout extends ViewGroup {

    /** setMode: draw a new pattern, then draw it again to confirm. */
    private static final int RESET_MODE = 0;
    /** setMode: each drawn pattern goes to the OnLockVerifyListener. */
    private static final int VERIFY_MODE = 2;

    private int dotCount = 3;
    private int mode = RESET_MODE;
    private int minCount = 4;
    private MirirenLockView lockView;
    private int touchedColor = Color.parseColor("#2F7CF6");
    private int matchedColor = touchedColor;
    private int unmatchedColor = Color.parseColor("#FF4D4F");
    private int pathColor = touchedColor;
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> selected = new ArrayList<>();
    private boolean drawing;
    private float fingerX;
    private float fingerY;
    private List<Integer> firstPattern;
    private int tryCount;
    private OnLockVerifyListener verifyListener;
    private OnLockResetListener resetListener;

    public GestureLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        buildDots();
    }

    /** RESET_MODE (0) or VERIFY_MODE (2); starts the mode afresh. */
    public void setMode(int mode) {
        this.mode = mode;
        firstPattern = null;
        tryCount = 0;
        reset();
    }

    /** The first dot; the pad adds the other dots of the same kind. */
    public void setLockView(MirirenLockView lockView) {
        this.lockView = lockView;
        buildDots();
    }

    public void setPathWidth(float width) {
        pathPaint.setStrokeWidth(width);
    }

    /** The fewest dots a pattern must join. */
    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setTouchedPathColor(int color) {
        touchedColor = color;
    }

    public void setMatchedPathColor(int color) {
        matchedColor = color;
    }

    public void setUnmatchedPathColor(int color) {
        unmatchedColor = color;
    }

    public void setOnLockVerifyListener(OnLockVerifyListener listener) {
        verifyListener = listener;
    }

    public void setOnLockResetListener(OnLockResetListener listener) {
        resetListener = listener;
    }

    /** Clears the drawn pattern. */
    public void reset() {
        selected.clear();
        drawing = false;
        pathColor = touchedColor;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        invalidate();
    }

    private void buildDots() {
        if (lockView == null) {
            return;
        }
        removeAllViews();
        addView(lockView);
        for (int i = 1; i < dotCount * dotCount; i++) {
            addView(new MirirenLockView(getContext()));
        }
        reset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int dotSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height) / dotCount * 3 / 5, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(dotSpec, dotSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float cellWidth = (float) (r - l) / dotCount;
        float cellHeight = (float) (b - t) / dotCount;
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            int left = (int) (cellWidth * (i % dotCount + 0.5f)) - dot.getMeasuredWidth() / 2;
            int top = (int) (cellHeight * (i / dotCount + 0.5f)) - dot.getMeasuredHeight() / 2;
            dot.layout(left, top, left + dot.getMeasuredWidth(), top + dot.getMeasuredHeight());
        }
    }

    /** Works from the event's coordinates: a dot is selected when the finger is within its bounds. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                drawing = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                fingerX = event.getX();
                fingerY = event.getY();
                int index = dotAt(fingerX, fingerY);
                if (drawing && index >= 0 && !selected.contains(index)) {
                    selected.add(index);
                    MirirenLockView dot = (MirirenLockView) getChildAt(index);
                    dot.setColor(touchedColor);
                    dot.setSelected(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    finishPattern();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        invalidate();
        return true;
    }

    private int dotAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            if (x >= dot.getLeft() && x <= dot.getRight() && y >= dot.getTop() && y <= dot.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private void finishPattern() {
        if (selected.isEmpty()) {
            return;
        }
        if (selected.size() < minCount) {
            showResult(unmatchedColor);
            Toast.makeText(getContext(), "至少连接" + minCount + "个点，请重新绘制", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] pattern = new int[selected.size()];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = selected.get(i);
        }
        if (mode == VERIFY_MODE) {
            tryCount++;
            if (verifyListener != null) {
                if (verifyListener.onVerify(pattern)) {
                    showResult(matchedColor);
                    verifyListener.onMatch(tryCount, pattern);
                } else {
                    showResult(unmatchedColor);
                    verifyListener.onRestMatch(pattern);
                }
                verifyListener.onFinish(pattern);
            }
        } else if (firstPattern == null) {
            firstPattern = new ArrayList<>(selected);
            Toast.makeText(getContext(), "请再次绘制手势密码", Toast.LENGTH_SHORT).show();
        } else if (firstPattern.equals(selected)) {
            showResult(matchedColor);
            if (resetListener != null) {
                resetListener.onComplete(new ArrayList<>(selected));
            }
        } else {
            firstPattern = null;
            showResult(unmatchedColor);
            Toast.makeText(getContext(), "两次绘制的手势不一致，请重新设置", Toast.LENGTH_SHORT).show();
            if (resetListener != null) {
                resetListener.onReset();
            }
        }
    }

    private void showResult(int color) {
        pathColor = color;
        for (int index : selected) {
            ((MirirenLockView) getChildAt(index)).setColor(color);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < selected.size(); i++) {
            View dot = getChildAt(selected.get(i));
            float x = (dot.getLeft() + dot.getRight()) / 2f;
            float y = (dot.getTop() + dot.getBottom()) / 2f;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (drawing) {
            path.lineTo(fingerX, fingerY);
        }
        pathPaint.setColor(pathColor);
        canvas.drawPath(path, pathPaint);
    }

    /** Verify mode: onVerify judges each pattern; then onMatch or onRestMatch; then onFinish. */
    public interface OnLockVerifyListener {
        /** Returns whether the pattern is right. */
        boolean onVerify(int[] pwd);

        /** The pattern was not right; the pad shows it in the unmatched colour. */
        void onRestMatch(int[] pwd);

        /** Called for every finished pattern (of at least the minimum count). */
        void onFinish(int[] pwd);

        /** The pattern was right; matchIndex counts the patterns drawn in this mode, this one included. */
        void onMatch(int matchIndex, int[] pwd);
    }

    /** Reset mode: the new pattern after it was drawn twice alike, or onReset when the two differ. */
    public interface OnLockResetListener {
        void onComplete(List<Integer> selectedKeys);

        void onReset();
    }
}
