package com.velrolia.yangnong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: Robolectric records the activities the app starts; this starts the next one as
 * Android would, resolving a scheme intent through the manifest's intent filters.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Idles the main looper until the condition holds (answers of the backend stand-in arrive on
     * OkHttp's threads and are posted back to the main looper); fails after ten seconds.
     */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every TextView in a view tree, in layout order (what a dialog shows). */
    public static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The next intent the app started, or null. */
    public static Intent nextIntent() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Launches the next started activity, or returns null if none was started. */
    public static Activity next() {
        Intent intent = nextIntent();
        return intent == null ? null : launch(intent);
    }

    /** Launches the activity the intent resolves to and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity for " + intent);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
