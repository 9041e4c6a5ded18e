/*
 * Two static helpers: a dp-to-pixel conversion using the context's display metrics, and a boxing
 * copy of an int array into a list.
 */
package com.miriren.visitor.views.gestureLockView;

import android.content.Context;
import android.util.TypedValue;

import java.util.ArrayList;

/** Small helpers for the gesture pad. */
public class GestureUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Keeps the array's order; an empty array gives an empty list.
     */
    public static ArrayList<Integer> intArrToList(int[] array) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int value : array) {
            list.add(value);
        }
        return list;
    }
}
