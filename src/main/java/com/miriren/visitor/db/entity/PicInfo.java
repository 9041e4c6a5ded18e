package com.miriren.visitor.db.entity;

/**
 * 图片信息: path is the local file, imageFileName the name the server gave the uploaded file.
 */
public class PicInfo {
    String path;
    String imageFileName;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }
}
