/*
 * A serializable notice record with a title, content, creation date and time, status, id, orgId
 * and relation number, exposed through plain getters and setters with no checks. LoginInfo carries
 * a list of these records.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;

public class NoticeInfo implements Serializable {
    String content;
    String createDate;
    String createTime;
    /**
     * The status is kept as raw text, and nothing here maps it to named states.
     */
    String cstatus;
    long id;
    String noticeTitle;
    /**
     * This is a primitive, so an absent value reads as 0 and can't be told apart from an unset
     * one.
     */
    long orgId;
    String relationNo;

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCstatus() {
        return cstatus;
    }

    public long getId() {
        return id;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getRelationNo() {
        return relationNo;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCstatus(String cstatus) {
        this.cstatus = cstatus;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setRelationNo(String relationNo) {
        this.relationNo = relationNo;
    }
}
