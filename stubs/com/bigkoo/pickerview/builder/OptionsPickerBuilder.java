// Small stand-in for the unpublished Android-PickerView library (com.bigkoo.pickerview), written from the
// app's calls: the builder of the options picker (title, confirm and cancel colours, parent view, text size).
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title = "";
    private int submitColor = Color.BLUE;
    private int cancelColor = Color.BLUE;
    private ViewGroup decorView;
    private int textSize = 18;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Title text. */
    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** Confirm button colour. */
    public OptionsPickerBuilder setSubmitColor(int submitColor) {
        this.submitColor = submitColor;
        return this;
    }

    /** Cancel button colour. */
    public OptionsPickerBuilder setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
        return this;
    }

    /** The view the picker is shown over. */
    public OptionsPickerBuilder setDecorView(ViewGroup decorView) {
        this.decorView = decorView;
        return this;
    }

    /** Item text size in sp. */
    public OptionsPickerBuilder setContentTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /** Builds the picker. */
    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, title, submitColor, cancelColor, decorView, textSize);
    }
}
