/*
 * Keeps development overrides in the private "dev_config" SharedPreferences file. It stores a main
 * URL that, when present, replaces Config.getMainUrl, and an integer environment value. The
 * setters use commit, so the value is written before they return.
 */
package com.velrolia.yangnong.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.logger.Logger;
import com.velrolia.yangnong.Config;

/**
 * 开发时的一些配置
 */
public class DevConfigUtils {

    private static final String PREFS_NAME="dev_config";

    private static final String KEY_DEV_MAIN_URL="dev_main_url";

    private static final String KEY_DEV_ENV="dev_env";

    private static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context){
        return getSharedPreferences(context).edit();
    }

    public static void setMainUrl(Context context,String url){
        SharedPreferences.Editor editor=getEditor(context);
        editor.putString(KEY_DEV_MAIN_URL,url);
        editor.commit();
    }

    public static String getMainUrl(Context context){
        Logger.d("main:"+getSharedPreferences(context).getString(KEY_DEV_MAIN_URL,null));
        // A stored URL wins. Only when none is stored, including after clearMainUrl, is the Config
        // default returned.
        if(getSharedPreferences(context).getString(KEY_DEV_MAIN_URL,null)==null){
            return Config.getMainUrl(context);
        }else{
            return getSharedPreferences(context).getString(KEY_DEV_MAIN_URL,null);
        }

    }

    public static void clearMainUrl(Context context){
        SharedPreferences.Editor editor=getEditor(context);
        editor.remove(KEY_DEV_MAIN_URL);
        editor.commit();
    }

    /**
     * 配置开发环境
     */
    public static void setEnv(Context context,int value){
        SharedPreferences.Editor editor=getEditor(context);
        editor.putInt(KEY_DEV_ENV,value);
        editor.commit();
    }

    /**
     * 获取当前的开发运行环境
     * @param context
     * @return
     */
    public static int getEnv(Context context){
        // Returns 0 when no environment value has been stored.
        return getSharedPreferences(context).getInt(KEY_DEV_ENV,0);
    }
}
