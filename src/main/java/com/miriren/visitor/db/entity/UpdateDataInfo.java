package com.miriren.visitor.db.entity;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class UpdateDataInfo implements Serializable {
    int versionCode;
    String versionName;
    String memo;//更新内容
    /**
     * "F" means the update is optional; any other value means it is forced.
     */
    String isImmediatelyUpdate = "F";
    String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getMemo() {
        return memo;
    }

    public String getIsImmediatelyUpdate() {
        return isImmediatelyUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
