package com.velrolia.yangnong.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.velrolia.yangnong.view.HybridWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorControlHelperTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.toString(), done.getAsBoolean());
    }

    private boolean called(String prefix) {
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void answersThePageFromSearchToEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HybridWebView page = new HybridWebView(activity) {
            @Override
            public void evaluateJavascript(String func, List<String> args, ValueCallback<String> resultCallback) {
                calls.add(func + args);
            }
        };
        SensorControlHelper helper = new SensorControlHelper(activity, page, "onList", "onSearchEnd");
        helper.initSensorOperator();
        helper.searchSensor();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onList[AIC-A01~C8:FD:19:10:00:01,AIC-B02~C8:FD:19:10:00:02]", calls.get(calls.size() - 1));

        helper.startSensor("onResult", "C8:FD:19:10:00:01", "0");
        waitFor(() -> called("onResult[{\"type\":\"temp\""));
        assertEquals("1", helper.isRunning());
        assertTrue(calls.contains("onResult[{\"type\":\"temp\",\"value\":\"37.24\"}]"));
        assertTrue(calls.toString(), called("onResult[{\"type\":\"vibrate\", \"type2\":\"0\" ,\"value\":\""));

        helper.stopSensor("onStop", "1");
        waitFor(() -> calls.contains("onStop[]"));
        assertEquals("0", helper.isRunning());
    }
}
