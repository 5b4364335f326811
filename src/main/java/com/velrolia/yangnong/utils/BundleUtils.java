/*
 * Wraps a push message's extra map in a Bundle under a caller-chosen key, and later turns that
 * entry back into a JSON object string. Both calls must use the same key.
 */
package com.velrolia.yangnong.utils;

import android.os.Bundle;

import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class BundleUtils {

    /**
     * 根据键和消息的附加数据获取Bundle对象
     * @param key
     * @param message
     * @return
     */
    public synchronized static Bundle getBundleWithUMessage(String key,UMessage message){

        Bundle bundle = new Bundle();

        bundle.putSerializable(key, new SerializableMap(message.extra));

        return bundle;
    }

    /**
     * 根据键和Bundle对象获取对应的json串
     * @param key
     * @param bundle
     * @return
     */
    public synchronized static String getJSONStrWithBundle(String key,Bundle bundle){

        // Returns null when the bundle, the entry or the wrapped map is missing. A value under the
        // key that is not a SerializableMap makes the cast throw ClassCastException.
        if(bundle==null)
            return null;

        SerializableMap serMap= (SerializableMap) bundle.getSerializable(key);

        if(serMap==null)
            return null;

        Map<String,String> extras= serMap.getMap();

        if(extras==null)
            return null;

        return new JSONObject(extras).toString();
    }
}
