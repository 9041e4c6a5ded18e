package com.miriren.visitor.views.banner.loader;

import android.content.Context;
import android.view.View;

/** Makes the view of one banner image and loads an item of setImages into it. */
public interface ImageLoaderInterface<T extends View> {

    T createImageView(Context context);

    void displayImage(Context context, Object path, T imageView);
}
