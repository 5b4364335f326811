package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;
import com.velrolia.yangnong.bean.AuthorizeBean;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.view.HybridWebView;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the web shell, logged in as admin (who has a stored face) at a fresh backend
 * stand-in, with camera and storage permissions granted, and its "android" bridge.
 */
class WebShell {
    final BackendServer server;
    final String token;
    final ActivityController<HybridActivity> controller;
    final HybridActivity activity;
    final HybridWebView web;
    final HybridWebView.JavaScriptCallAndroid js;

    WebShell() throws Exception {
        server = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        DevConfigUtils.setEnv(app, 5);
        DevConfigUtils.setMainUrl(app, server.getBaseUrl());
        App.getInstance().setHttpApi(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HashMap<String, Object> body = new HashMap<>();
        body.put("loginName", "admin");
        body.put("password", "123456");
        body.put("tenantId", "0");
        AuthorizeBean a = App.getInstance().getHttpApi().authorize(body).execute().body().getData();
        LoginUtils.setInfo(app, "admin", a.getToken(), a.getRefreshTime(), a.getExpireTime());
        LoginUtils.setUserInfo(app, "{\"id\":\"1\",\"name\":\"admin\",\"defPasswordFlag\":false}");
        LoginUtils.setTenantId(app, "0");
        controller = Robolectric.buildActivity(HybridActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
        js = (HybridWebView.JavaScriptCallAndroid) shadowOf(web).getJavascriptInterface("android");
        // The shell refreshes the token on start; wait for it so no answer lands mid-test.
        Screens.waitUntil(() -> !a.getToken().equals(LoginUtils.getUserToken(app)));
        token = LoginUtils.getUserToken(app);
    }

    /** The script the shell last ran in the page. */
    String evaluated() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Builds the screen the shell started for a result, as Android would. */
    <T extends Activity> T startedScreen(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the shell. */
    void returnResult(Activity screen) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
