/*
 * Holds two bitmap lists, one regular and one big, for QR images. The getters return the stored
 * lists themselves, not copies.
 */
package com.miriren.visitor.db.entity;

import android.graphics.Bitmap;

import java.util.List;

public class QRCodeList {
    private List<Bitmap> bitmapList;
    private List<Bitmap> bigBitmapList;

    public List<Bitmap> getBigBitmapList() {
        return bigBitmapList;
    }

    public List<Bitmap> getBitmapList() {
        return bitmapList;
    }

    public void setBigBitmapList(List<Bitmap> bigBitmapList) {
        this.bigBitmapList = bigBitmapList;
    }

    public void setBitmapList(List<Bitmap> bitmapList) {
        this.bitmapList = bitmapList;
    }
}
