/*
 * Holds three string fields with plain getters and setters and no checks; a new instance has
 * isAuth "F", while isSetTransPwd and validityDate stay null until set.
 */
package com.miriren.visitor.db.entity;

/**
 * 开启交易信息类
 */
public class VerifyInfo {
    String isAuth ="F";
    String isSetTransPwd;
    String validityDate;

    public VerifyInfo() {
    }

    public String getIsAuth() {
        return isAuth;
    }

    public String getIsSetTransPwd() {
        return isSetTransPwd;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public void setIsAuth(String isAuth) {
        this.isAuth = isAuth;
    }

    public void setIsSetTransPwd(String isSetTransPwd) {
        this.isSetTransPwd = isSetTransPwd;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }
}
