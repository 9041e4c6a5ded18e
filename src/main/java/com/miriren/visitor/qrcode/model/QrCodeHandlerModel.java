package com.miriren.visitor.qrcode.model;

import android.graphics.Bitmap;

import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.db.entity.VisitInfo;

import java.io.Serializable;

/**
 * What a QR code shows (the user, or a visit when visitInfo is set) and how it is drawn. It goes
 * to QrcodeActivity as an Intent extra; the logo is not carried over.
 */
public class QrCodeHandlerModel implements Serializable {
    private int bitMapType;//二维码类型, AppConstants.BITMAP_TYPE_*
    private transient Bitmap logo;
    private int qrCodeWidth;
    private int qrCodeHeight;
    private int totalPages = 1;
    private UserInfo userInfo;
    private VisitInfo visitInfo;

    public int getBitMapType() {
        return bitMapType;
    }

    public void setBitMapType(int bitMapType) {
        this.bitMapType = bitMapType;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public int getQrCodeWidth() {
        return qrCodeWidth;
    }

    public void setQrCodeWidth(int qrCodeWidth) {
        this.qrCodeWidth = qrCodeWidth;
    }

    public int getQrCodeHeight() {
        return qrCodeHeight;
    }

    public void setQrCodeHeight(int qrCodeHeight) {
        this.qrCodeHeight = qrCodeHeight;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public VisitInfo getVisitInfo() {
        return visitInfo;
    }

    public void setVisitInfo(VisitInfo visitInfo) {
        this.visitInfo = visitInfo;
    }
}
