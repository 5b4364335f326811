package com.velrolia.yangnong;

import android.content.Context;

import com.velrolia.yangnong.bean.ConfigVar;
import com.velrolia.yangnong.utils.DevConfigUtils;

/**
 * The configuration of this build. Its values are a ConfigVar: SaaS mode, tenant, keys and the
 * update page. The web main URL of each environment is a string setting shipped with the app
 * (res/values/config.xml, main_url_dev ... main_url_tools). Outside production the URL stored by
 * the developer screen (DevConfigUtils) replaces it, for the web pages and the API alike.
 */
public class Config extends ConfigVar {

    public enum EnterpriseApplicationId {
        APPLICATIONID_PINGSHUO("com.velrolia.zhongmei");

        private final String applicationId;

        EnterpriseApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public String getApplicationId() {
            return applicationId;
        }
    }

    /**
     * Environment numbers as DevConfigActivity uses them: 1 dev, 2 fat, 3 uat, 4 pro, 5 local,
     * 6 yn, 7 beta, 8 tools. 0 means none chosen, which is production.
     */
    private static final String[] ENV_NAMES = {"", "dev", "fat", "uat", "pro", "local", "yn", "beta", "tools"};
    private static final int ENV_PRO = 4;

    private static final String PGY_UPDATE_URL = "https://www.pgyer.com/YOUR_PGY_APP_SHORTCUT";

    private static Config sCurConfig;

    private Config() {
        super(BuildConfig.MAIN_URL, BuildConfig.HTTP_API_PREFIX, PGY_UPDATE_URL, false, BuildConfig.TENANTID, "");
    }

    public static Config GetCurConfig() {
        if (sCurConfig == null) {
            sCurConfig = new Config();
        }
        return sCurConfig;
    }

    /**
     * The string resource with this name, or the fallback when there is none.
     */
    public static String getResValue(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return fallback;
        }
        return context.getString(id);
    }

    public static String getMainUrl(Context context) {
        return getMainUrl(context, getEnvType(context));
    }

    /**
     * The shipped main URL of an environment (setting main_url_&lt;env name&gt;), else the
     * ConfigVar's.
     */
    public static String getMainUrl(Context context, int env) {
        if (env <= 0 || env >= ENV_NAMES.length) {
            return GetCurConfig().getMainUrl();
        }
        return getResValue(context, "main_url_" + ENV_NAMES[env], GetCurConfig().getMainUrl());
    }

    /**
     * The API base: the main URL the web pages use (the developer screen's outside production)
     * followed by the API prefix.
     */
    public static String getHttpPrefix(Context context) {
        String mainUrl = isProEnv(context) ? getMainUrl(context) : DevConfigUtils.getMainUrl(context);
        return mainUrl + GetCurConfig().getApiPrefix();
    }

    public static boolean isProEnv(Context context) {
        return getEnvType(context) == ENV_PRO;
    }

    /**
     * The environment stored by the developer screen, production when none is.
     */
    public static int getEnvType(Context context) {
        int env = DevConfigUtils.getEnv(context);
        return env == 0 ? ENV_PRO : env;
    }
}
