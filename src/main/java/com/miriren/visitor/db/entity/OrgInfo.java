/*
 * An organisation record used as a picker row: getPickerViewText returns org_name as the item's
 * display text, and toString prints every field. The other members are plain accessors over
 * private fields that mix snake_case names (org_code, org_name, relation_no) with camelCase ones.
 * Accessor names follow each field's spelling exactly, so getOrg_name and setRelation_no are the
 * methods to call. Location is split into province, city and area strings, alongside a free-text
 * addr.
 */
package com.miriren.visitor.db.entity;

import com.contrarywind.interfaces.IPickerViewData;

public class OrgInfo implements IPickerViewData {

    /**
     * This is a primitive, so an unset id reads as 0.
     */
    private long id;
    private String org_code;
    private String org_name;
    /**
     * This is also a primitive, so it defaults to 0 rather than null.
     */
    private long sid;
    /**
     * This is kept as a string, not a boolean, and no value is checked or converted here.
     */
    private String istop;
    /**
     * This is typed as Object, so it accepts any value and callers must check its type before use.
     * toString prints it without the quotes that wrap the string fields.
     */
    private Object org_icon;
    private String relation_no;
    private String sstatus;
    private String orgType;
    private String realName;
    private String phone;
    private String addr;
    private String createDate;
    private String province;
    private String city;
    private String area;

    public String getAddr() {
        return addr;
    }

    public String getArea() {
        return area;
    }

    public String getCity() {
        return city;
    }

    public String getCreateDate() {
        return createDate;
    }

    public long getId() {
        return id;
    }

    public String getIstop() {
        return istop;
    }

    public String getOrgType() {
        return orgType;
    }

    public String getOrg_code() {
        return org_code;
    }

    public Object getOrg_icon() {
        return org_icon;
    }

    public String getOrg_name() {
        return org_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getRealName() {
        return realName;
    }

    public String getRelation_no() {
        return relation_no;
    }

    public long getSid() {
        return sid;
    }

    public String getSstatus() {
        return sstatus;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIstop(String istop) {
        this.istop = istop;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public void setOrg_code(String org_code) {
        this.org_code = org_code;
    }

    public void setOrg_icon(Object org_icon) {
        this.org_icon = org_icon;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRelation_no(String relation_no) {
        this.relation_no = relation_no;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public void setSstatus(String sstatus) {
        this.sstatus = sstatus;
    }

    /**
     * Returns org_name unchanged, so a null name passes straight through to the picker.
     */
    @Override
    public String getPickerViewText() {
        return org_name;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the word null instead of throwing, so this is usable
        // on partly filled objects.
        return "OrgInfo{" +
                "id=" + id +
                ", org_code='" + org_code + '\'' +
                ", org_name='" + org_name + '\'' +
                ", sid=" + sid +
                ", istop='" + istop + '\'' +
                ", org_icon=" + org_icon +
                ", relation_no='" + relation_no + '\'' +
                ", sstatus='" + sstatus + '\'' +
                ", orgType='" + orgType + '\'' +
                ", realName='" + realName + '\'' +
                ", phone='" + phone + '\'' +
                ", addr='" + addr + '\'' +
                ", createDate='" + createDate + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", area='" + area + '\'' +
                '}';
    }
}
