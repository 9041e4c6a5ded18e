// Small stand-in for the unpublished Android-PickerView library (com.bigkoo.pickerview), written from the
// app's calls: called when the options picker's confirm button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
