/*
 * Plain data holder for a user profile: mobile number, a default-password flag, a numeric user
 * type and a tenant id, each with a getter and setter and no checks.
 */
package com.velrolia.yangnong.bean;

public class ProfileBean {

    private String mobile;
    /**
     * Starts false, and userType starts at 0, until set; the two strings start as null.
     */
    private boolean defPasswordFlag;
    private int userType;
    private String tenantId;
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isDefPasswordFlag() {
        return defPasswordFlag;
    }

    public void setDefPasswordFlag(boolean defPasswordFlag) {
        this.defPasswordFlag = defPasswordFlag;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
