/*
 * Opens HybridActivity on a local page and calls the "android" bridge as the page would: a search,
 * a start, the running query and the end. After each call it checks the script sent back to the
 * page: the device list, the running flag, a temperature result, a vibration result and the stop
 * callback. The locale is set to German so that readings must still reach the page with decimal
 * points; it is restored after the test.
 */
package com.velrolia.yangnong.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;
import com.velrolia.yangnong.activity.HybridActivity;
import com.velrolia.yangnong.view.HybridWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Issue 8, job 3: the page's sensor calls through the "android" bridge and SensorControlHelper. */
@RunWith(RobolectricTestRunner.class)
public class SensorControlHelperTest {
    private HybridWebView web;
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Runs the posted main-looper tasks first, so the script just triggered is the last one
     * evaluated.
     */
    private String evaluated() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void answersThePageFromSearchToEnd() {
        // a locale with a decimal comma: the readings still reach the page
        Locale.setDefault(Locale.GERMANY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The custom_url extra points the shell at a local page, so no login or server is
        // involved.
        Intent intent = new Intent(app, HybridActivity.class).putExtra("custom_url", "http://localhost/");
        web = Robolectric.buildActivity(HybridActivity.class, intent).setup().get().findViewById(R.id.web_view);
        HybridWebView.JavaScriptCallAndroid js = (HybridWebView.JavaScriptCallAndroid) shadowOf(web).getJavascriptInterface("android");

        js.searchSendSensorList("onList", "onSearchEnd");
        // Each sensor is sent as name~address, comma-joined, inside one backtick string.
        assertEquals("onList(`AIC-A01~C8:FD:19:10:00:01,AIC-B02~C8:FD:19:10:00:02`)", evaluated());

        js.startSensor("onResult", "C8:FD:19:10:00:01", "0");
        // Runs the start's posted tasks before the running query below.
        evaluated();
        js.sersorRunning("running");
        assertEquals("running(`1`)", evaluated());
        Set<String> seen = new HashSet<>();
        String temp = "onResult(`{\"type\":\"temp\",\"value\":\"37.24\"}`)";
        String vibrate = "onResult(`{\"type\":\"vibrate\", \"type2\":\"0\" ,\"value\":\"";
        // Readings come in over time, so the test polls until both kinds of result have been seen.
        // Vibration values vary, so any vibration script holding three ~-separated numbers counts
        // as one entry. The numbers may contain only digits and dots, so readings formatted with a
        // decimal comma would never match.
        Screens.waitUntil(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            seen.add(last.startsWith(vibrate) && last.matches(".*\"[\\d.]+~[\\d.]+~[\\d.]+\"}`\\)") ? vibrate : last);
            return seen.contains(vibrate) && seen.contains(temp);
        });

        js.endSensor("onStop", "1");
        // The stop answers asynchronously, with a callback that takes no arguments.
        Screens.waitUntil(() -> "onStop()".equals(shadowOf(web).getLastEvaluatedJavascript()));
        js.sersorRunning("running");
        assertEquals("running(`0`)", evaluated());
    }
}
