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

    static final String USER_INFO = "{\"id\":\"1\",\"name\":\"O'Neil\",\"defPasswordFlag\":false}";

    /** Starts a backend stand-in on a free port, points the app at it and grants the permissions. */
    static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        DevConfigUtils.setEnv(app, 5);
        DevConfigUtils.setMainUrl(app, server.getBaseUrl());
        App.getInstance().setHttpApi(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return server;
    }

    /** Logs admin in at the stand-in and stores the session as the login screen does; returns the token. */
    static String login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, Object> body = new HashMap<>();
        body.put("loginName", "admin");
        body.put("password", "123456");
        body.put("tenantId", "0");
        AuthorizeBean a = App.getInstance().getHttpApi().authorize(body).execute().body().getData();
        LoginUtils.setInfo(app, "admin", a.getToken(), a.getRefreshTime(), a.getExpireTime());
        LoginUtils.setUserInfo(app, USER_INFO);
        LoginUtils.setTenantId(app, "0");
        return a.getToken();
    }

    WebShell() throws Exception {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        String first = login();
        controller = Robolectric.buildActivity(HybridActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
        js = (HybridWebView.JavaScriptCallAndroid) shadowOf(web).getJavascriptInterface("android");
        // The shell refreshes the token on start; wait for it so no answer lands mid-test.
        Screens.waitUntil(() -> !first.equals(LoginUtils.getUserToken(app)));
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
