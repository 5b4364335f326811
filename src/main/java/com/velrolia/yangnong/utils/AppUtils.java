/*
 * Static helpers over a Context. They find the activity a context belongs to, start an activity of
 * this package by class name, read the installed version from the package manager and read the
 * device IMEI.
 */
package com.velrolia.yangnong.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class AppUtils {

    /**
     * The activity a context belongs to (unwrapping context wrappers), or null when it belongs to
     * none.
     */
    public static Activity getActivity(Context context) {
        // Walks the chain of base contexts. An Application, for example, is a wrapper but not an
        // activity, so the walk moves on to its base context, which is no wrapper, and null
        // results.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Starts the activity of this app with the class name given, with the extras of the bundle.
     */
    public static void startActivity(Context context, String className, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        intent.putExtras(bundle);
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package cannot be missing, so the checked exception is
            // rethrown unchecked and the version getters need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * The device IMEI (Android 8.0 and later; needs READ_PHONE_STATE).
     */
    @SuppressLint({"MissingPermission", "NewApi", "HardwareIds"})
    public static String getIMEI(Context context) {
        // Without READ_PHONE_STATE granted, the platform throws SecurityException here; the
        // suppressed lint checks leave that to the caller.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getImei();
    }
}
