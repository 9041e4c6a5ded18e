/*
 * A serializable login result that holds the user, a list of notices and a last-browsed id, each
 * exposed through plain accessors.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginInfo implements Serializable {

    UserInfo user;

    ArrayList<NoticeInfo> notices;
    /**
     * This is a primitive, so it reads 0 until it is set.
     */
    long lastBrowseTranslsId;

    public long getLastBrowseTranslsId() {
        return lastBrowseTranslsId;
    }

    public ArrayList<NoticeInfo> getNotices() {
        return notices;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setLastBrowseTranslsId(long lastBrowseTranslsId) {
        this.lastBrowseTranslsId = lastBrowseTranslsId;
    }

    public void setNotices(ArrayList<NoticeInfo> notices) {
        this.notices = notices;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
