/*
 * A lazily created singleton that writes exceptions and text to the Android log at error level
 * under a single tag.
 */
package com.velrolia.yangnong.utils;

import android.util.Log;

/**
 * Error log of the sensor screens, written to the Android log.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    /**
     * Created on the first GetInstance call; synchronized, so concurrent first calls still make
     * only one instance.
     */
    private static LogUtil _instance;

    private LogUtil() {
    }

    public static synchronized LogUtil GetInstance() {
        if (_instance == null) {
            _instance = new LogUtil();
        }
        return _instance;
    }

    public void append(Exception e) {
        // An exception without a message is logged as "null", followed by its stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public void append(String text) {
        Log.e(TAG, text);
    }
}
