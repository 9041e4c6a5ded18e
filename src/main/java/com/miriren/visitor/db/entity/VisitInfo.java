/*
 * Holds one visit application record: when and why the visit happens, who is visited and who
 * visits, the approval status and date range, any reply text, and the names of the people,
 * organization and company involved. It is a mutable Serializable bean with one getter and setter
 * per field and no validation. Gson reads the visitor's name from either of two key spellings, and
 * toString prints every field.
 */
package com.miriren.visitor.db.entity;

import com.miriren.visitor.api.AppConstants;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class's shape; adding, removing or
 * retyping a field changes it, and older serialized copies then fail to deserialize.
 */
public class VisitInfo implements Serializable {
    /**
     * The ids here are int, unlike the long ids in UserInfo, so Gson rejects a JSON number outside
     * the int range with an exception instead of truncating it; id, userId and visitorId all start
     * at 0.
     */
    private int id;
    private String visitDate;
    private String visitTime;
    private int userId;//受访人
    private int visitorId;
    private String reason;
    /**
     * Enum fields start null and stay null until set; toString prints the constant's toString or
     * the text null.
     */
    private AppConstants.ApplyStatus cstatus;//申请审批状态
    private AppConstants.DateType dateType;
    /**
     * Dates are kept as strings with no parsing, so nothing here checks that startDate precedes
     * endDate or that they agree with dateType.
     */
    private String startDate;
    private String endDate;
    private String answerContent;
    private String orgCode;
    private String realName;
    private String userRealName;

    /**
     * Gson accepts the key "vistorRealName" as well as "visitorRealName" and writes only
     * "visitorRealName"; when both keys occur in one object, the value read last is kept.
     */
    @SerializedName(value = "visitorRealName", alternate = "vistorRealName")
    private String visitorRealName;
    private String province;
    private String city;
    /**
     * org_name keeps the underscore spelling while orgCode is camel case, so with Gson's default
     * naming the two come from differently styled keys.
     */
    private String org_name;
    private String companyName;

    public int getId() {
        return id;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getVisitorId() {
        return visitorId;
    }

    public String getReason() {
        return reason;
    }

    public AppConstants.ApplyStatus getCstatus() {
        return cstatus;
    }

    public AppConstants.DateType getDateType() {
        return dateType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getRealName() {
        return realName;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public String getVisitorRealName() {
        return visitorRealName;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getOrg_name() {
        return org_name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVisitorId(int visitorId) {
        this.visitorId = visitorId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCstatus(AppConstants.ApplyStatus cstatus) {
        this.cstatus = cstatus;
    }

    public void setDateType(AppConstants.DateType dateType) {
        this.dateType = dateType;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }

    public void setVisitorRealName(String visitorRealName) {
        this.visitorRealName = visitorRealName;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public String toString() {
        // Lists all nineteen fields in declaration order; null strings print inside their quotes,
        // for example reason='null'.
        return "VisitInfo{" +
                "id=" + id +
                ", visitDate='" + visitDate + '\'' +
                ", visitTime='" + visitTime + '\'' +
                ", userId=" + userId +
                ", visitorId=" + visitorId +
                ", reason='" + reason + '\'' +
                ", cstatus=" + cstatus +
                ", dateType=" + dateType +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", answerContent='" + answerContent + '\'' +
                ", orgCode='" + orgCode + '\'' +
                ", realName='" + realName + '\'' +
                ", userRealName='" + userRealName + '\'' +
                ", visitorRealName='" + visitorRealName + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", org_name='" + org_name + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }
}
