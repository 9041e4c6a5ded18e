/*
 * Holds one user's profile as a mutable bean: identity-document fields and image URLs, contact and
 * address, company and role details, login token and a few app flags, each read or written by its
 * own getter and setter. It is Serializable and carries a Gson annotation so nickName can be read
 * from an alternate key. The nested RoleConverter lets greenDAO keep the UserRole fields as string
 * codes. No method links one field to another and no setter checks its argument, so the bean holds
 * whatever it was last given; only isAuth ("F") and hasApplyPermission (true) start with defaults.
 */
package com.miriren.visitor.db.entity;

import com.miriren.visitor.api.AppConstants;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {
    /**
     * Fixed at 1 so Java serialization keeps accepting stored or passed instances after the field
     * list changes; changing this number makes older serialized copies fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1;

    /**
     * Primitive, so it reads 0 rather than null when JSON omits it or the no-arg constructor is
     * used; the same holds for orgId, companyId, roleId, lastLoginTime, visitorId and ufId.
     */
    long id;
    int orgId;
    String relationNo;

    String realName;
    /**
     * Gson reads this field from either the "nickName" or the "niceName" key and always writes it
     * as "nickName"; if one object carries both keys, the value read last is kept.
     */
    @SerializedName(alternate = "niceName", value = "nickName")
    String nickName;
    String loginName;
    String idType;
    String idNO;
    String phone;
    String createDate;
    String createTime;//创建时间
    String province;
    String city;
    String area;
    String addr;
    /**
     * Kept as a string flag; a new instance starts at "F", and the long constructor and setIsAuth
     * overwrite it with whatever they are given, including null.
     */
    String isAuth = "F";//是否认证
    String failReason;
    String authDate;
    String authTime;
    String idFrontImgUrl;
    String idOppositeImgUrl;
    String idHandleImgUrl;
    String bankCardImgUrl;
    String workKey;
    String headImgUrl;
    String token;

    String userName;//用户名
    String qrcodeUrl;

    long companyId;
    String soleCode;//统一社会信用码
    String validityDate;
    String companyName;//公司名称
    /**
     * Nothing in this class derives roleId, roleType or roleName from the role enum field or the
     * reverse, so the string and enum forms can disagree.
     */
    long roleId;
    String roleType;
    String roleName;//角色名称
    String deptName;//部门名称
    String jobTitle;//职位

    /**
     * Enum form of the user's role; RoleConverter below maps it to and from a string code.
     */
    AppConstants.UserRole role;
    AppConstants.UserRole applyType;
    long lastLoginTime;
    //是否开启手势密码
    String isGestureOpened;

    long visitorId;
    long ufId;
    String sortLetters;

    /**
     * With Gson's default field naming these two are read from the keys org_name and org_code
     * exactly as spelled, since no SerializedName is given.
     */
    String org_name;//所属组织
    String org_code;//所属组织邀请码

    //是否有权申请
    boolean hasApplyPermission = true;

    /**
     * Keeps the field initializers, so an instance made here starts with isAuth "F",
     * hasApplyPermission true and every other field 0 or null. Gson uses a no-arg constructor when
     * one exists, so JSON that lacks those two keys leaves the defaults in place.
     */
    public UserInfo() {
    }

    public String getAddr() {
        return addr;
    }

    /**
     * Null on instances built by the long constructor, which takes no applyType; only setApplyType
     * or deserialized data fills it.
     */
    public AppConstants.UserRole getApplyType() {
        return applyType;
    }

    public String getArea() {
        return area;
    }

    public String getAuthDate() {
        return authDate;
    }

    public String getAuthTime() {
        return authTime;
    }

    public String getBankCardImgUrl() {
        return bankCardImgUrl;
    }

    public String getCity() {
        return city;
    }

    public long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * Returns true unless JSON, setHasApplyPermission or the long constructor supplied false,
     * since the field starts true on a new instance.
     */
    public boolean getHasApplyPermission() {
        return hasApplyPermission;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public long getId() {
        return id;
    }

    public String getIdFrontImgUrl() {
        return idFrontImgUrl;
    }

    public String getIdHandleImgUrl() {
        return idHandleImgUrl;
    }

    public String getIdNO() {
        return idNO;
    }

    public String getIdOppositeImgUrl() {
        return idOppositeImgUrl;
    }

    public String getIdType() {
        return idType;
    }

    /**
     * Returns the raw flag string; a new instance answers "F" until a value is assigned, and no
     * boolean form of it is offered here.
     */
    public String getIsAuth() {
        return isAuth;
    }

    /**
     * Returns the raw string flag, null until set; unlike isAuth it has no default.
     */
    public String getIsGestureOpened() {
        return isGestureOpened;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getNickName() {
        return nickName;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getOrg_code() {
        return org_code;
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

    public String getQrcodeUrl() {
        return qrcodeUrl;
    }

    public String getRealName() {
        return realName;
    }

    public String getRelationNo() {
        return relationNo;
    }

    public AppConstants.UserRole getRole() {
        return role;
    }

    public long getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getSoleCode() {
        return soleCode;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public String getToken() {
        return token;
    }

    public long getUfId() {
        return ufId;
    }

    public String getUserName() {
        return userName;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public long getVisitorId() {
        return visitorId;
    }

    public String getWorkKey() {
        return workKey;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setApplyType(AppConstants.UserRole applyType) {
        this.applyType = applyType;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAuthDate(String authDate) {
        this.authDate = authDate;
    }

    public void setAuthTime(String authTime) {
        this.authTime = authTime;
    }

    public void setBankCardImgUrl(String bankCardImgUrl) {
        this.bankCardImgUrl = bankCardImgUrl;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setHasApplyPermission(boolean hasApplyPermission) {
        this.hasApplyPermission = hasApplyPermission;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdFrontImgUrl(String idFrontImgUrl) {
        this.idFrontImgUrl = idFrontImgUrl;
    }

    public void setIdHandleImgUrl(String idHandleImgUrl) {
        this.idHandleImgUrl = idHandleImgUrl;
    }

    public void setIdNO(String idNO) {
        this.idNO = idNO;
    }

    public void setIdOppositeImgUrl(String idOppositeImgUrl) {
        this.idOppositeImgUrl = idOppositeImgUrl;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setIsAuth(String isAuth) {
        this.isAuth = isAuth;
    }

    public void setIsGestureOpened(String isGestureOpened) {
        this.isGestureOpened = isGestureOpened;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setOrg_code(String org_code) {
        this.org_code = org_code;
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

    public void setQrcodeUrl(String qrcodeUrl) {
        this.qrcodeUrl = qrcodeUrl;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRelationNo(String relationNo) {
        this.relationNo = relationNo;
    }

    /**
     * Accepts null; RoleConverter then maps it to a null column value rather than a code.
     */
    public void setRole(AppConstants.UserRole role) {
        this.role = role;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setSoleCode(String soleCode) {
        this.soleCode = soleCode;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUfId(long ufId) {
        this.ufId = ufId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    public void setVisitorId(long visitorId) {
        this.visitorId = visitorId;
    }

    public void setWorkKey(String workKey) {
        this.workKey = workKey;
    }



    /**
     * Prints only realName, userName, lastLoginTime, isGestureOpened, ufId, sortLetters and
     * hasApplyPermission; token, phone, idNO and the image URLs do not appear in the result, and
     * null fields print as the text null.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                ", realName='" + realName + '\'' +
                ", userName='" + userName + '\'' +
                ", lastLoginTime=" + lastLoginTime +
                ", isGestureOpened='" + isGestureOpened + '\'' +
                ", ufId=" + ufId +
                ", sortLetters='" + sortLetters + '\'' +
                ", hasApplyPermission=" + hasApplyPermission +
                '}';
    }

    /**
     * Takes every field except applyType, visitorId, ufId, sortLetters, org_name, org_code and the
     * role fields (roleId, roleType, roleName, deptName, jobTitle), which stay 0 or null. The "F"
     * default for isAuth and the true default for hasApplyPermission are replaced by the arguments.
     */
    public UserInfo(long id, int orgId, String relationNo, String realName,
            String nickName, String loginName, String idType, String idNO,
            String phone, String createDate, String createTime, String province,
            String city, String area, String addr, String isAuth,
            String failReason, String authDate, String authTime,
            String idFrontImgUrl, String idOppositeImgUrl, String idHandleImgUrl,
            String bankCardImgUrl, String workKey, String headImgUrl, String token,
            String userName, String qrcodeUrl, long companyId, String soleCode,
            String validityDate, String companyName, AppConstants.UserRole role,
            long lastLoginTime, String isGestureOpened, boolean hasApplyPermission) {
        this.id = id;
        this.orgId = orgId;
        this.relationNo = relationNo;
        this.realName = realName;
        this.nickName = nickName;
        this.loginName = loginName;
        this.idType = idType;
        this.idNO = idNO;
        this.phone = phone;
        this.createDate = createDate;
        this.createTime = createTime;
        this.province = province;
        this.city = city;
        this.area = area;
        this.addr = addr;
        this.isAuth = isAuth;
        this.failReason = failReason;
        this.authDate = authDate;
        this.authTime = authTime;
        this.idFrontImgUrl = idFrontImgUrl;
        this.idOppositeImgUrl = idOppositeImgUrl;
        this.idHandleImgUrl = idHandleImgUrl;
        this.bankCardImgUrl = bankCardImgUrl;
        this.workKey = workKey;
        this.headImgUrl = headImgUrl;
        this.token = token;
        this.userName = userName;
        this.qrcodeUrl = qrcodeUrl;
        this.companyId = companyId;
        this.soleCode = soleCode;
        this.validityDate = validityDate;
        this.companyName = companyName;
        this.role = role;
        this.lastLoginTime = lastLoginTime;
        this.isGestureOpened = isGestureOpened;
        this.hasApplyPermission = hasApplyPermission;
    }

    /**
     * greenDAO PropertyConverter that maps UserRole to and from its string code. The mapping is
     * not a full round trip: a stored code that matches no role reads as STAFF, and writing that
     * entity back stores STAFF's code, so the stored text is replaced.
     */
    public static class RoleConverter implements PropertyConverter<AppConstants.UserRole, String> {
        @Override
        public AppConstants.UserRole convertToEntityProperty(String databaseValue) {
            // A null column value stays null instead of taking the STAFF fallback below.
            if (databaseValue == null) {
                return null;
            }
            // Linear scan in declaration order, returning the first constant whose code equals the
            // stored text exactly; String.equals is case-sensitive, so a value that differs only
            // in letter case falls through to STAFF, and if two roles shared a code the earlier
            // one would win.
            for (AppConstants.UserRole role : AppConstants.UserRole.values()) {
                if (role.getCode().equals(databaseValue)) {
                    return role;
                }
            }
            // unknown codes fall back to the staff role
            return AppConstants.UserRole.STAFF;
        }

        @Override
        public String convertToDatabaseValue(AppConstants.UserRole entityProperty) {
            // Null maps to null, the counterpart of the null check on read; any other role is
            // written as its getCode() value.
            return entityProperty == null ? null : entityProperty.getCode();
        }
    }
}
