/*
 * Holds the settings for one app: the main address, the prefix placed before API paths, the update
 * address, a SaaS flag, a tenant id and the token that turns on exception capture upload. Four
 * constructor overloads each fill a different set of fields and leave the rest at their field
 * defaults. Only the frontJsToken overload derives a value: it turns capture on when the token is
 * non-empty. No setter recomputes any other field.
 */
package com.velrolia.yangnong.bean;

import android.text.TextUtils;

public class ConfigVar {
    /**
     * 主网址
     */
    private String mainUrl;
    /**
     * 接口前面加的东西
     */
    private String apiPrefix;
    /**
     * 蒲公英的更新地址
     */
    private String pgyUpdateUrl;
    /**
     * Stays "0" when the four-argument constructor is used; every other constructor overwrites it
     * with its argument, null included.
     */
    private String tenantId = "0";
    private String frontJsToken="";
    /**
     * False unless the frontJsToken constructor gets a non-empty token or
     * setEnableExceptionCatch(true) is called.
     */
    private boolean isEnableExceptionCatch=false;
    /**
     * 蒲公英（上传更新app）的key
     */
    private String pgyApiKey="YOUR_PGY_API_KEY";
    /**
     * Boxed Boolean, so it can hold null through the six-argument constructor or the setter, and
     * getTenantIdAddParams then returns null; unboxing that result would throw.
     */
    private Boolean isTenantIdAddParams=false;
    /**
     * 是否是saas
     */
    private boolean isSaas ;
    public ConfigVar(String mainUrl, String apiPrefix, String pgyUpdateUrl, boolean isSaas ) {
        this.mainUrl = mainUrl;
        this.apiPrefix = apiPrefix;
        this.pgyUpdateUrl = pgyUpdateUrl;
        this.isSaas = isSaas;
    }

    public ConfigVar(String mainUrl, String apiPrefix, String pgyUpdateUrl, boolean isSaas, String tenantId) {
        this.mainUrl = mainUrl;
        this.apiPrefix = apiPrefix;
        this.pgyUpdateUrl = pgyUpdateUrl;
        this.isSaas = isSaas;
        this.tenantId=tenantId;
    }

    public ConfigVar(String mainUrl, String apiPrefix, String pgyUpdateUrl, boolean isSaas, String tenantId, Boolean isTenantIdAddParams) {
        this.mainUrl = mainUrl;
        this.apiPrefix = apiPrefix;
        this.pgyUpdateUrl = pgyUpdateUrl;
        this.isSaas = isSaas;
        this.tenantId=tenantId;
        this.isTenantIdAddParams=isTenantIdAddParams;
    }
    /**
     * frontJsToken不为空时开启异常捕获上传
     * */
    public ConfigVar(String mainUrl, String apiPrefix, String pgyUpdateUrl, boolean isSaas, String tenantId, String frontJsToken) {
        this.mainUrl = mainUrl;
        this.apiPrefix = apiPrefix;
        this.pgyUpdateUrl = pgyUpdateUrl;
        this.isSaas = isSaas;
        this.tenantId=tenantId;
        this.frontJsToken=frontJsToken;
        // TextUtils.isEmpty is true for null or "", so those leave capture off; a token such as
        // "abc" switches it on.
        if(!TextUtils.isEmpty(frontJsToken)) {
            isEnableExceptionCatch = true;
        }
    }

    public void setPgyApiKey(String pgyApiKey) {
        this.pgyApiKey = pgyApiKey;
    }

    public Boolean getTenantIdAddParams() {
        return isTenantIdAddParams;
    }

    public void setTenantIdAddParams(Boolean tenantIdAddParams) {
        isTenantIdAddParams = tenantIdAddParams;
    }

    public String getPgyApiKey() {
        return pgyApiKey;
    }

    public boolean isEnableExceptionCatch() {
        return isEnableExceptionCatch;
    }

    public void setEnableExceptionCatch(boolean enableExceptionCatch) {
        isEnableExceptionCatch = enableExceptionCatch;
    }

    public String getFrontJsToken() {
        return frontJsToken;
    }

    /**
     * Changing the token here does not update isEnableExceptionCatch, so set that flag separately
     * if capture should follow the token.
     */
    public void setFrontJsToken(String frontJsToken) {
        this.frontJsToken = frontJsToken;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isSaas() {
        return isSaas;
    }

    public void setSaas(boolean saas) {
        isSaas = saas;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public void setApiPrefix(String apiPrefix) {
        this.apiPrefix = apiPrefix;
    }

    public String getPgyUpdateUrl() {
        return pgyUpdateUrl;
    }

    public void setPgyUpdateUrl(String pgyUpdateUrl) {
        this.pgyUpdateUrl = pgyUpdateUrl;
    }
}
