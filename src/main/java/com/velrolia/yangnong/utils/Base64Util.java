package com.velrolia.yangnong.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {

    /**
     * Base64 of the UTF-8 bytes on one line, so the result can go into a URL query: "1000jpg"
     * gives "MTAwMGpwZw==".
     */
    public static String stringToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
