// Small stand-in for the unpublished Android-PickerView library (its item interface), written from the app's
// calls: an item that gives the picker the text to show for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
