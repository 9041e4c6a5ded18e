package com.miriren.visitor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/** An on/off switch whose listener hears only the user's toggles, not setFlag. */
public class Switch extends android.widget.Switch {

    private boolean settingFlag;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeListener(final OnChangeListener listener) {
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!settingFlag && listener != null) {
                    listener.onChange(isChecked);
                }
            }
        });
    }

    /** Shows the given state without calling the listener. */
    public void setFlag(boolean flag) {
        settingFlag = true;
        setChecked(flag);
        settingFlag = false;
    }

    public interface OnChangeListener {
        void onChange(boolean isChecked);
    }
}
