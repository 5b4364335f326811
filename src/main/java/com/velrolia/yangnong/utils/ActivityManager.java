/*
 * A process-wide singleton that holds one activity through a weak reference, so holding it never
 * stops a destroyed activity from being garbage-collected.
 */
package com.velrolia.yangnong.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity that resumed last (App records it), without keeping it alive.
 */
public class ActivityManager {

    private static final ActivityManager sInstance = new ActivityManager();

    /**
     * Null until the first setCurrentActivity, so getCurrentActivity returns null then, and also
     * after the referenced activity has been collected.
     */
    private WeakReference<Activity> mCurrentActivity;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }
}
