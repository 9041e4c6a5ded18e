package com.miriren.visitor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The app's progress bar: a spinner, or a bar showing setProgress when styled horizontal in the layout. */
public class MaterialishProgressBar extends ProgressBar {

    public MaterialishProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
