/*
 * Drives App's push, crash, update and VPN handling under Robolectric and checks what each one
 * starts, shows or reports. Push tests build a notification JSON with message and deliver it
 * through PushAgent. deliverAndTap then launches PushNotifyClickActivity with the newest
 * notification's saved intent, and Screens.nextIntent reads what App starts in response. State is
 * shared through the App singleton, the tokens LoginUtils stores, ActivityManager's current
 * activity and the update system properties, which tearDown clears. setUp must run first: it waits
 * for the device token and empties the queue of started activities.
 */
package com.velrolia.yangnong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.umeng.message.PushAgent;
import com.velrolia.yangnong.activity.HybridActivity;
import com.velrolia.yangnong.activity.LoginActivity;
import com.velrolia.yangnong.activity.PingShuoLoginVpnActivity;
import com.velrolia.yangnong.activity.PushNotifyClickActivity;
import com.velrolia.yangnong.activity.SplashActivity;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.bean.AuthorizeBean;
import com.velrolia.yangnong.utils.ActivityManager;
import com.velrolia.yangnong.utils.BundleUtils;
import com.velrolia.yangnong.utils.CrashHandler;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;

import org.json.JSONObject;

/** Push, the update prompt and the VPN screens (issue 9), through App's handlers and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushUpdateVpnTest {

    private App app;

    @Before
    public void setUp() {
        app = App.getInstance();
        // App initialises push on its own thread; registration stores the token last.
        Screens.waitUntil(() -> LoginUtils.getDevicesToken(app) != null);
        // Drops the activities started while App came up, so the first Screens.nextIntent in a
        // test returns an intent caused by that test.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // Both properties are set by updatePromptShowsReleaseNoteAndOpensUpdatePage; clearing them
        // keeps a later test from inheriting them.
        System.clearProperty("pgyer.update.versionCode");
        System.clearProperty("pgyer.update.releaseNote");
    }

    private static String message(String afterOpen, String custom) {
        return message(afterOpen, custom, "");
    }

    private static String message(String afterOpen, String custom, String activity) {
        return "{\"display_type\":\"notification\",\"body\":{\"title\":\"T\",\"text\":\"X\","
                + "\"after_open\":\"" + afterOpen + "\",\"url\":\"http://localhost/n\",\"activity\":\"" + activity + "\","
                + "\"custom\":\"" + custom + "\"},\"extra\":{\"k\":\"v\"}}";
    }

    /** Delivers a message through the push stand-in and taps its notification; returns the tap intent. */
    private Intent deliverAndTap(String json) throws Exception {
        PushAgent.getInstance(app).deliver(json);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last notification in the list is taken as the message just delivered; an empty list
        // makes get(-1) throw.
        List<Notification> all = shadowOf(nm).getAllNotifications();
        Intent tap = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        // setup drives the click activity through create, start and resume; any start it posts is
        // flushed later when Screens.nextIntent idles the main looper.
        Robolectric.buildActivity(PushNotifyClickActivity.class, tap).setup();
        return tap;
    }

    @Test
    public void pushRegistrationTokenIsSentByDeviceRegistration() throws Exception {
        // Read before the server starts: registration at App start already stored this token, and
        // the same value must reach the server.
        String token = LoginUtils.getDevicesToken(app);
        BackendServer server = BackendServer.start(0);
        try {
            // Environment 5 with the server's base URL points App at the local BackendServer;
            // setHttpApi(null) drops the API App held, so getHttpApi is obtained again after the
            // change.
            DevConfigUtils.setEnv(app, 5);
            DevConfigUtils.setMainUrl(app, server.getBaseUrl());
            app.setHttpApi(null);
            HashMap<String, Object> body = new HashMap<>();
            body.put("loginName", "admin");
            body.put("password", "123456");
            body.put("tenantId", "0");
            AuthorizeBean auth = app.getHttpApi().authorize(body).execute().body().getData();
            LoginUtils.setUserTokenInfo(app, auth.getToken(), auth.getRefreshTime(), auth.getExpireTime());
            app.registerUserDevices();
            // Answers arrive on OkHttp threads, hence the polling wait; finally stops the server
            // even when the wait times out.
            Screens.waitUntil(() -> server.isDeviceRegistered(token));
        } finally {
            server.stop();
        }
    }

    @Test
    public void tappedNotificationDispatchesThroughApp() throws Exception {
        Intent tap = deliverAndTap(message("go_url", ""));
        assertEquals(PushNotifyClickActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("body").contains("go_url"));
        assertEquals("yangnong://main", Screens.nextIntent().getDataString());

        deliverAndTap(message("go_app", ""));
        Intent launched = Screens.nextIntent();
        assertEquals("yangnong://main", launched.getDataString());
        assertNotNull(launched.getSerializableExtra("push_message"));

        deliverAndTap(message("go_activity", "", "com.velrolia.yangnong.activity.NfcActivity"));
        Intent opened = Screens.nextIntent();
        assertEquals("com.velrolia.yangnong.activity.NfcActivity", opened.getComponent().getClassName());
        assertNotNull(opened.getSerializableExtra("push_message"));

        // The click activities started above keep the app in the foreground: a go_custom message
        // starts its target on arrival, flagged in-app, and once more when tapped.
        ActivityManager.getInstance().setCurrentActivity(Robolectric.setupActivity(Activity.class));
        deliverAndTap(message("go_custom", "yangnong://main?p=1"));
        // The order of the arrival start and the tap start is not pinned, so both in_app flags are
        // collected and sorted; ["0", "1"] means one start was flagged in-app and one was not.
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Intent started = Screens.nextIntent();
            assertEquals("yangnong://main?p=1", started.getDataString());
            flags.add(new JSONObject(BundleUtils.getJSONStrWithBundle("push_message", started.getExtras())).getString("in_app"));
        }
        Collections.sort(flags);
        assertEquals(Arrays.asList("0", "1"), flags);

        // A body that is not JSON must make the click activity start nothing, so nextIntent
        // returns null.
        Intent bad = new Intent(app, PushNotifyClickActivity.class).putExtra("body", "{not json");
        Robolectric.buildActivity(PushNotifyClickActivity.class, bad).setup();
        assertNull(Screens.nextIntent());
    }

    @Test
    public void crashHandlerReportsTraceAndHandsExceptionOn() {
        // The JVM-wide handler is saved and restored in finally, since both CrashHandler and this
        // test replace it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Clearing the singleton makes getInstance build a new CrashHandler, which must take the
        // recording handler installed above as the one it passes exceptions on to.
        ReflectionHelpers.setStaticField(CrashHandler.class, "sInstance", null);
        try {
            List<String> reported = new ArrayList<>();
            CrashHandler.getInstance(app).setHanlderListener(info -> reported.add(String.valueOf(info)));
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The listener's text must begin with the exception's toString,
            // "java.lang.IllegalStateException: boom", and the same exception object must then
            // reach the previous handler exactly once.
            assertTrue(reported.toString(), reported.get(0).startsWith("java.lang.IllegalStateException: boom"));
            assertEquals(Collections.singletonList(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void customPushColdStartReachesPageOnPushNotify() throws Exception {
        // 3600_000 ms puts refresh and expiry one hour ahead, so the stored session does not
        // expire during the test.
        long later = System.currentTimeMillis() + 3600_000L;
        LoginUtils.setInfo(app, "admin", "t", later, later);
        // With no current activity the app counts as in the background, so the go_custom tap must
        // start SplashActivity with the custom URL in push_custom instead of the target itself.
        ActivityManager.getInstance().setCurrentActivity(null);
        deliverAndTap(message("go_custom", "yangnong://main"));
        Intent launcher = Screens.nextIntent();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("yangnong://main", launcher.getStringExtra("push_custom"));

        // The splash forwards to the next screen; Screens.next launches it, and it must be
        // HybridActivity.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Activity hybrid = Screens.next();
        assertTrue(hybrid instanceof HybridActivity);
        WebView web = hybrid.findViewById(R.id.web_view);
        // Robolectric's WebView loads no page, so onPageFinished is called by hand with the last
        // loaded URL; the test then expects onPushNotify carrying the in_app flag and the extra's
        // key k.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onPushNotify(") && js.contains("in_app") && js.contains("k"));
    }

    @Test
    public void updatePromptShowsReleaseNoteAndOpensUpdatePage() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Version 3 with a release note counts as an update; version 2 at the end does not,
        // matching the version code 2 that getVersion reports in HybridActivityTest.
        System.setProperty("pgyer.update.versionCode", "3");
        System.setProperty("pgyer.update.releaseNote", "修复若干问题");
        app.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With no browser resolving the update URL, the positive button toasts and closes the
        // dialog instead of starting anything.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("无法打开第三方浏览器，请安装浏览器后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());

        // The intent must match what the app sends (VIEW, the update URL, text/html, BROWSABLE)
        // for the added resolve info to make a browser available.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.parse(Config.GetCurConfig().getPgyUpdateUrl()), "text/html");
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        app.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Config.GetCurConfig().getPgyUpdateUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

        System.setProperty("pgyer.update.versionCode", "2");
        Dialog last = ShadowDialog.getLatestDialog();
        app.checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; unlike Screens.texts, it
     * stops at the first match.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void vpnCheckStartsLoginAndVpnScreenStopsAtMissingHost() throws Exception {
        // isLogining is a static flag, hence the null target; it is forced to false before
        // LoginActivity starts so the test does not depend on what earlier tests left.
        Field logining = BaseActivity.class.getDeclaredField("isLogining");
        logining.setAccessible(true);
        logining.set(null, false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // 20 ms of looper time lets the login progress dialog appear with its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing() && showsText(hud.getWindow().getDecorView(), "正在登录..."));

        Activity vpn = Robolectric.buildActivity(PingShuoLoginVpnActivity.class).setup().get();
        // One second of looper time lets the VPN screen reach its host check; with no address to
        // use, it stops with the empty-address error in tvErrMsg.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("IP地址不能为空", ((TextView) vpn.findViewById(R.id.tvErrMsg)).getText().toString());
    }
}
