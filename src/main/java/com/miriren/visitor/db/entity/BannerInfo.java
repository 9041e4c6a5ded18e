/*
 * A serializable data holder for one banner entry: id, title, image URL, link URL, sort order,
 * status and creation time, plus a map of extra Android parameters. Fields are package-private
 * with plain getters and setters, and there is no validation or default beyond Java's zero and
 * null.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;
import java.util.HashMap;

public class BannerInfo implements Serializable {
    String hrefUrl;
    /**
     * Values are untyped Object, so callers must cast each entry. Every value must itself be
     * Serializable, or serializing the banner fails with NotSerializableException.
     */
    HashMap<String, Object> androidParams;
    long createTime;
    long id;
    String imgUrl;
    int orders;
    int status;
    String title;

    public HashMap<String, Object> getAndroidParams() {
        return androidParams;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getHrefUrl() {
        return hrefUrl;
    }

    public long getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getOrders() {
        return orders;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public void setAndroidParams(HashMap<String, Object> androidParams) {
        this.androidParams = androidParams;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHrefUrl(String hrefUrl) {
        this.hrefUrl = hrefUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
