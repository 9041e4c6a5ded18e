/*
 * Holds one company membership application as read from JSON; having no setters, an instance
 * carries only what parsing put in.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;

/**
 * 公司申请信息
 */
public class ApplyInfo implements Serializable {
    /**
     * state uses the text codes AppConstants.WAIT_AUDIT ("0") and APPLY_PASS ("1").
     */
    String state;//申请状态
    long companyId;
    String companyName;//公司名称
    long roleId;
    String roleType;
    String roleName;//角色名称
    String postName;//岗位名称
    String deptName;//部门名称
    String jobTitle;//职位

    public String getState() {
        return state;
    }

    public long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public long getRoleId() {
        return roleId;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getPostName() {
        return postName;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getJobTitle() {
        return jobTitle;
    }
}
