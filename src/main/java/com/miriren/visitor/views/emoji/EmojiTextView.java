package com.miriren.visitor.views.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView for text that may hold emoji; the platform's font draws them. */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiText(String text) {
        setText(text);
    }
}
