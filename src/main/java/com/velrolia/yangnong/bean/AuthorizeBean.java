package com.velrolia.yangnong.bean;

/**
 * A token with its refresh and expire times (epoch milliseconds).
 */
public class AuthorizeBean {

    private String token;
    private long refreshTime;
    private long expireTime;

    public String getToken() {
        return token;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
