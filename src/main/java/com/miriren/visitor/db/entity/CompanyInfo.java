/*
 * A company record that also serves as a picker row: getPickerViewText supplies companyName as the
 * item's display text, and toString dumps every field for logging. All other members are plain
 * accessors over private fields with no validation. The date and time fields are kept as strings
 * exactly as they were set.
 */
package com.miriren.visitor.db.entity;

import com.contrarywind.interfaces.IPickerViewData;

public class CompanyInfo implements IPickerViewData {
    /**
     * This is a primitive, so an id that was never set reads as 0, not null.
     */
    private long id;
    private String companyCode;
    private String companyName;
    private String createDate;
    private String createTime;
    private String phone;
    private String name;
    private String applyType;
    private String corporationID;
    private String licenceNo;
    private String addr;

    public String getAddr() {
        return addr;
    }

    public String getApplyType() {
        return applyType;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCorporationID() {
        return corporationID;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public String getLicenceNo() {
        return licenceNo;
    }

    public String getName() {
        return name;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getPhone() {
        return phone;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCorporationID(String corporationID) {
        this.corporationID = corporationID;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLicenceNo(String licenceNo) {
        this.licenceNo = licenceNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * This field is declared after the accessors that use it, which Java allows because field
     * order has no effect on access. It reads 0 until setOrgId is called.
     */
    private long orgId;

    /**
     * Returns companyName unchanged, so a company with no name yields null here.
     */
    @Override
    public String getPickerViewText() {
        return companyName;
    }

    @Override
    public String toString() {
        // String concatenation renders null fields as the text null rather than throwing, so this
        // works on partly filled objects.
        return "CompanyInfo{" +
                "id=" + id +
                ", companyCode='" + companyCode + '\'' +
                ", companyName='" + companyName + '\'' +
                ", createDate='" + createDate + '\'' +
                ", createTime='" + createTime + '\'' +
                ", phone='" + phone + '\'' +
                ", name='" + name + '\'' +
                ", applyType='" + applyType + '\'' +
                ", corporationID='" + corporationID + '\'' +
                ", licenceNo='" + licenceNo + '\'' +
                ", addr='" + addr + '\'' +
                ", orgId=" + orgId +
                '}';
    }
}
