/*
 * Identifies the vendor ROM by reading system properties through reflection. Detection is ordered:
 * EMUI, MIUI and OPPO by a non-empty version property, then Flyme by its name in the display id,
 * and otherwise the manufacturer. Nothing is cached, so getVersion and each is* helper call
 * getName, which reads the properties anew.
 */
package com.velrolia.yangnong.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * The phone's ROM, told by the system properties each vendor ROM sets.
 */
public class OSUtils {

    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_FLYME = "FLYME";
    public static final String ROM_OPPO = "OPPO";

    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_DISPLAY_ID = "ro.build.display.id";

    /**
     * EMUI, MIUI, FLYME or OPPO; on other ROMs the manufacturer's name in capitals.
     */
    public static String getName() {
        // The order decides ties: a device that sets both the EMUI and the MIUI property reports
        // EMUI.
        if (!TextUtils.isEmpty(getProp(KEY_VERSION_EMUI))) {
            return ROM_EMUI;
        }
        if (!TextUtils.isEmpty(getProp(KEY_VERSION_MIUI))) {
            return ROM_MIUI;
        }
        if (!TextUtils.isEmpty(getProp(KEY_VERSION_OPPO))) {
            return ROM_OPPO;
        }
        // getProp gives "" for an unset or unreadable property, so a missing display id just fails
        // the contains test.
        if (getProp(KEY_DISPLAY_ID).toUpperCase().contains(ROM_FLYME)) {
            return ROM_FLYME;
        }
        // The manufacturer value upper-cased, for example "acme" gives "ACME".
        return Build.MANUFACTURER.toUpperCase();
    }

    /**
     * The ROM's version property; the build's display id on other ROMs.
     */
    public static String getVersion() {
        // A switch on a String compares with equals. FLYME and manufacturer names fall to the
        // default, since no vendor version key is read for them.
        switch (getName()) {
            case ROM_EMUI:
                return getProp(KEY_VERSION_EMUI);
            case ROM_MIUI:
                return getProp(KEY_VERSION_MIUI);
            case ROM_OPPO:
                return getProp(KEY_VERSION_OPPO);
            default:
                return getProp(KEY_DISPLAY_ID);
        }
    }

    public static boolean isEmui() {
        return ROM_EMUI.equals(getName());
    }

    public static boolean isMiui() {
        return ROM_MIUI.equals(getName());
    }

    public static boolean isFlyme() {
        return ROM_FLYME.equals(getName());
    }

    public static boolean isOppo() {
        return ROM_OPPO.equals(getName());
    }

    /**
     * A system property through the platform's android.os.SystemProperties, "" when unset.
     */
    private static String getProp(String key) {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; any
            // failure, such as the class or method not being found, yields "".
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
