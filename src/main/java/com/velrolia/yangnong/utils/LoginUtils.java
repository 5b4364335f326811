package com.velrolia.yangnong.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velrolia.yangnong.common.Constants;

/**
 * The login session, kept in SharedPreferences: the user name, the token with its refresh and
 * expire times (epoch milliseconds), the profile JSON, the tenant and the push device token.
 */
public class LoginUtils {

    private static final String PREFS_NAME = "login_info";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REFRESH_TIME = "refresh_time";
    private static final String KEY_EXPIRE_TIME = "expire_time";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_TENANT_ID = "tenant_id";
    private static final String KEY_DEVICES_TOKEN = "devices_token";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the whole session after a login: the name the user logged in with and the token.
     */
    public static void setInfo(Context context, String userName, String token, long refreshTime, long expireTime) {
        getSharedPreferences(context).edit()
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_TOKEN, token)
                .putLong(KEY_REFRESH_TIME, refreshTime)
                .putLong(KEY_EXPIRE_TIME, expireTime)
                .commit();
    }

    public static void setUserTokenInfo(Context context, String token, long refreshTime, long expireTime) {
        getSharedPreferences(context).edit()
                .putString(KEY_TOKEN, token)
                .putLong(KEY_REFRESH_TIME, refreshTime)
                .putLong(KEY_EXPIRE_TIME, expireTime)
                .commit();
    }

    /**
     * The token as the page hands it over: the first time is the expire time (what getToken gives
     * the page), the second the refresh time.
     */
    public static void setUserToken(Context context, String token, long expireTime, long refreshTime) {
        setUserTokenInfo(context, token, refreshTime, expireTime);
    }

    public static void setUserInfo(Context context, String userInfo) {
        getSharedPreferences(context).edit().putString(KEY_USER_INFO, userInfo).commit();
    }

    /**
     * The profile JSON, or "" when none is stored.
     */
    public static String getUserInfo(Context context) {
        return getSharedPreferences(context).getString(KEY_USER_INFO, "");
    }

    public static String getUserName(Context context) {
        return getSharedPreferences(context).getString(KEY_USER_NAME, "");
    }

    /**
     * The token, or null when none is stored.
     */
    public static String getUserToken(Context context) {
        return getSharedPreferences(context).getString(KEY_TOKEN, null);
    }

    /**
     * The Authorization header value for the stored token.
     */
    public static String getHttpToken(Context context) {
        return getBearerToken(getUserToken(context));
    }

    public static String getBearerToken(String token) {
        return Constants.TOKEN_PREFIX + token;
    }

    public static long getExpireTime(Context context) {
        return getSharedPreferences(context).getLong(KEY_EXPIRE_TIME, 0);
    }

    public static boolean isAuthorized(Context context) {
        return !TextUtils.isEmpty(getUserToken(context));
    }

    public static boolean isUserTokenExpired(Context context) {
        return System.currentTimeMillis() >= getExpireTime(context);
    }

    /**
     * Drops the token and its times; the user name, profile and tenant stay.
     */
    public static void clearToken(Context context) {
        getSharedPreferences(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_REFRESH_TIME)
                .remove(KEY_EXPIRE_TIME)
                .commit();
    }

    public static void setTenantId(Context context, String tenantId) {
        getSharedPreferences(context).edit().putString(KEY_TENANT_ID, tenantId).commit();
    }

    public static String getTenantId(Context context) {
        return getSharedPreferences(context).getString(KEY_TENANT_ID, "");
    }

    public static void setDevicesToken(Context context, String devicesToken) {
        getSharedPreferences(context).edit().putString(KEY_DEVICES_TOKEN, devicesToken).commit();
    }

    /**
     * The push device token, or null until push registration stored one.
     */
    public static String getDevicesToken(Context context) {
        return getSharedPreferences(context).getString(KEY_DEVICES_TOKEN, null);
    }
}
