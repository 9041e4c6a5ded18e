/*
 * Feeds every touch event that reaches the RecyclerView into a GestureDetector. Taps and long
 * presses are mapped to the child view under the finger and reported with its adapter position.
 * Children without a current adapter position are ignored.
 */
package com.miriren.visitor.ui.recyclerViewSupport;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on children into OnItemClickListener calls with the child's adapter
 * position.
 */
public class RecyclerViewItemTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;

    public RecyclerViewItemTouchListener(RecyclerView recyclerView, OnItemClickListener itemClickListener) {
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureListener());
        this.recyclerView = recyclerView;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The return value comes from the detector, which for a tap is the result of
        // onSingleTapUp. A tap on an item therefore intercepts that event, while other events pass
        // on to the RecyclerView.
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // All three checks must pass: a child under the touch point, a listener, and a valid
            // adapter position. Otherwise false lets the event go on normally.
            if (child!=null && itemClickListener!=null && recyclerView.getChildAdapterPosition(child)!=RecyclerView.NO_POSITION){
                itemClickListener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses use the same lookup and checks but return nothing, so they do not
            // intercept the event.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child!=null && itemClickListener!=null && recyclerView.getChildAdapterPosition(child)!=RecyclerView.NO_POSITION){
                itemClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        }
    }
}
