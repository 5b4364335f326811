/*
 * Checks HybridActivity, the WebView shell, and the JavaScriptCallAndroid bridge it registers as
 * "android", against a BackendServer that setUp starts fresh for each test and tearDown stops.
 * start builds the activity and fetches the web view and bridge. Most tests first call
 * startWithSession, which stores a login through WebShell and waits until the shell's token
 * refresh has replaced it. Bridge calls answer by evaluating a script such as cb(`...`), read with
 * evaluated(). That method idles the main looper and returns only the last script, so each check
 * follows the call it checks. Permission prompts, camera and album results and WebView callbacks
 * are driven by hand through Robolectric shadows.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import backend.BackendServer;

import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.utils.SerializableMap;
import com.velrolia.yangnong.view.HybridWebView;
import com.yanzhenjie.album.app.album.AlbumActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowResolveInfo;

/** Issue 5: the web shell and its "android" bridge, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {
    private BackendServer server;
    private Application app;
    private HybridActivity activity;
    private HybridWebView web;
    private HybridWebView.JavaScriptCallAndroid js;

    @Before
    public void setUp() throws Exception {
        server = WebShell.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * intent may be null, giving the activity Robolectric's default intent; the cast fails if
     * another type is registered under "android".
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.web_view);
        js = (HybridWebView.JavaScriptCallAndroid) shadowOf(web).getJavascriptInterface("android");
    }

    /** Starts the shell with a session and waits until the token refresh has landed. */
    private void startWithSession() throws Exception {
        String token = WebShell.login();
        start(null);
        // The token the login stored must change; if no refresh lands, waitUntil fails after ten
        // seconds.
        Screens.waitUntil(() -> !token.equals(LoginUtils.getUserToken(app)));
    }

    /** The device token the push stand-in registered at App start (on its own thread). */
    private String deviceToken() {
        // The token is set asynchronously at App start, so it may not be there yet when a test
        // begins.
        Screens.waitUntil(() -> LoginUtils.getDevicesToken(app) != null);
        return LoginUtils.getDevicesToken(app);
    }

    private String evaluated() {
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A main-frame request for url, as the WebView hands it to the shell's client. */
    private WebResourceRequest request(String url) {
        // Only getUrl gives a value; every boolean method answers true, so the request counts as
        // main-frame, and all other methods return null.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    @Test
    public void job1_startLoadsMainUrlRefreshesTokenRegistersDeviceAndHandsOverUserInfo() throws Exception {
        // Fetched before startWithSession because the token exists from App start and the shell's
        // registration must carry it.
        String device = deviceToken();
        startWithSession();
        // The main URL has no query, so androidTenantId=0 and a v parameter are appended after ?.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl() + "?androidTenantId=0&v="));
        Screens.waitUntil(() -> server.isDeviceRegistered(device));
        // 300 ms of looper time lets the user-info script run. In the expected script each double
        // quote in the profile becomes \" so it stays one double-quoted JS literal; the apostrophe
        // needs no escape there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // the stored profile (its name has an apostrophe) reaches the page as one string literal
        assertEquals("sessionStorage.setItem('UserInfo', \"" + WebShell.USER_INFO.replace("\"", "\\\"") + "\");window.location.reload();",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void job1_pushTappedWithoutActionReachesThePage() throws Exception {
        startWithSession();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("type", "go_app");
        // A push_message with only a type must reach the page as onPushNotify with the extras as
        // JSON, here {"type":"go_app"}.
        activity.onNewIntent(new Intent().putExtra("push_message", new SerializableMap(extra)));
        assertEquals("onPushNotify(`{\"type\":\"go_app\"}`)", evaluated());
    }

    @Test
    public void job1_unknownTokenOpensLogin() throws Exception {
        WebShell.login();
        LoginUtils.setUserTokenInfo(app, "bogus", 0, System.currentTimeMillis() + 60_000);
        start(null);
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, since a captured local
        // cannot be assigned.
        Screens.waitUntil(() -> (next[0] = Screens.nextIntent()) != null);
        assertEquals(Uri.parse("yangnong://login"), next[0].getData());
    }

    @Test
    public void job1_customUrlLoadsInstead() {
        start(new Intent(app, HybridActivity.class).putExtra("custom_url", server.getBaseUrl() + "news?id=7"));
        // The custom URL already has a query, so androidTenantId is joined with &: news?id=7
        // becomes news?id=7&androidTenantId=...
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl() + "news?id=7&androidTenantId="));
    }

    @Test
    public void job2_getTokenAnswersAndSetTokenStores() throws Exception {
        startWithSession();
        js.getToken("cb");
        // getToken answers cb with `0`, the stored token and its expiry; setToken's expiry string
        // "1111" must be stored as the number 1111.
        assertEquals("cb(`0`,`" + LoginUtils.getUserToken(app) + "`,`" + LoginUtils.getExpireTime(app) + "`)", evaluated());
        js.setToken("page-token", "1111", "2222");
        idle();
        assertEquals("page-token", LoginUtils.getUserToken(app));
        assertEquals(1111, LoginUtils.getExpireTime(app));
    }

    @Test
    public void job3_logoutUnregistersDestroysAndOpensLogin() throws Exception {
        String device = deviceToken();
        startWithSession();
        Screens.waitUntil(() -> server.isDeviceRegistered(device));
        String token = LoginUtils.getUserToken(app);
        // Logout must unregister the device, clear the stored token, finish the shell and open
        // login; putting the old token back and refreshing it must then get code "20006" from the
        // server.
        js.logout();
        Screens.waitUntil(() -> activity.isFinishing());
        assertEquals(Uri.parse("yangnong://login"), Screens.nextIntent().getData());
        assertFalse(server.isDeviceRegistered(device));
        assertNull(LoginUtils.getUserToken(app));
        LoginUtils.setUserTokenInfo(app, token, 0, 0);
        assertEquals("20006", App.getInstance().getHttpApi().refreshToken(LoginUtils.getHttpToken(app)).execute().body().getCode());
    }

    @Test
    public void job3_failingServerShowsRetry() throws Exception {
        deviceToken(); // so logout unregisters the device first
        startWithSession();
        for (String failing : new String[]{"open/user/devices", "open/auth/destroy"}) {
            // Clearing before each round leaves exactly one failing endpoint, so each logout step
            // is checked on its own.
            server.clearFailures();
            server.fail(failing, 0);
            js.logout();
            Screens.waitUntil(() -> {
                // Each poll advances 20 ms so the dialog can show; the retry message must be among
                // its texts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Dialog hud = ShadowDialog.getLatestDialog();
                return hud.isShowing() && Screens.texts(hud.getWindow().getDecorView()).contains("退出失败, 请重试");
            });
        }
        // After both failed logouts the shell stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void job4_versionUserInfoCacheAndImei() throws Exception {
        startWithSession();
        js.getVersion("v");
        // Version name 0.0.15 and version code 2.
        assertEquals("v(`0.0.15`,`2`)", evaluated());
        js.getUserInfoAll("u");
        assertEquals("u(`" + WebShell.USER_INFO + "`)", evaluated());

        // The first clearCache empties the cache dir, so the size measured next counts only
        // page.bin.
        js.clearCache("c");
        assertEquals("c(`0`,`success`)", evaluated());
        File file = new File(app.getCacheDir(), "page.bin");
        java.nio.file.Files.write(file.toPath(), new byte[2048]);
        js.getCacheSize("s");
        // 2048 bytes are reported as 2KB: 2048 / 1024 = 2.
        assertEquals("s(`2KB`)", evaluated());
        js.clearCache("c");
        idle();
        assertFalse(file.exists());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000017");
        js.getIMEI("i");
        assertEquals("i(`860000000000017`)", evaluated());

        // a value with a backslash, backtick or ${ reaches the page as the same text
        web.evaluateJavascript("f", Arrays.asList("C:\\a `b` ${c}"), null);
        // Inside the template literal, \ becomes \\, ` becomes \` and the $ of ${ becomes \$, so
        // "C:\a `b` ${c}" arrives as C:\\a \`b\` \${c}.
        assertEquals("f(`C:\\\\a \\`b\\` \\${c}`)", evaluated());
    }

    @Test
    public void job5_getLocationAnswersLastFixOrNone() throws Exception {
        startWithSession();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        js.getLocation("loc");
        // GPS is enabled but has no fix yet, so longitude and latitude are empty and the status is
        // 0.
        assertEquals("loc(``,``,`0`)", evaluated());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        js.getLocation("loc");
        String answer = evaluated();
        // With a fix the answer is "longitude,latitude", here 114.25,30.5, then a number, then
        // status 1.
        assertTrue(answer, answer.matches("loc\\(`114\\.25,30\\.5`,`\\d+`,`1`\\)"));

        // background location alone is no location access: the shell asks, and a refusal answers none
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        js.getLocation("loc");
        // The results are written for fine, coarse and background location in that order, matching
        // the request; only background is granted.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("loc(``,``,`0`)", evaluated());
    }

    @Test
    public void job6_downLoadFileEnqueuesWithAuthorizationAndToastsOnCompletion() throws Exception {
        startWithSession();
        js.downLoadFile(server.getBaseUrl() + "files/report.pdf", "report.pdf");
        idle();
        // The toast names the file, and the queued request must carry the session's Authorization
        // header.
        assertEquals("report.pdf正在下载...", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0; // Robolectric numbers the downloads from 0
        List<Pair<String, String>> headers = shadowOf(shadowOf(dm).getRequest(id)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Authorization", LoginUtils.getHttpToken(app))));

        // Robolectric's download cursor lacks the media type column the receiver reads, so the
        // finished download is handed over without its record.
        dm.remove(id);
        js.downLoadFile(server.getBaseUrl() + "files/plan.pdf", "plan.pdf");
        idle();
        // The second request gets id 1; both records are removed, yet each call must register its
        // own completion receiver, two in all.
        dm.remove(1);
        assertEquals(2, downloadReceivers());
        // each finished download is handled once, by its own receiver, which then lets go
        for (String name : new String[]{"report.pdf", "plan.pdf"}) {
            // id++ sends 0 and then 1, matching report.pdf and then plan.pdf; afterwards no
            // completion receiver may remain.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id++));
            idle();
            assertEquals(name + "下载完成!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, downloadReceivers());
    }

    private long downloadReceivers() {
        // Counts the registered receivers whose filter handles ACTION_DOWNLOAD_COMPLETE.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    @Test
    public void job7_playMediaDownloadsHttpAndPlaysLocalPaths() throws Exception {
        startWithSession();
        // Any server path with a non-empty body serves as media; an http source must be downloaded
        // to a local file, and VideoPlayerActivity must get its type and path.
        js.playMedia("video/*", server.getBaseUrl() + "config/monitoring/list/module-option-items");
        Intent[] next = new Intent[1];
        Screens.waitUntil(() -> (next[0] = Screens.nextIntent()) != null);
        assertEquals(VideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("video/*", next[0].getStringExtra("media_type"));
        assertTrue(new File(next[0].getStringExtra("media_path")).length() > 0);
        assertFalse(Screens.launch(next[0]).isFinishing());

        // A local path must be passed on as it is, with no download.
        js.playMedia("audio/*", "/storage/emulated/0/Music/song.mp3");
        assertEquals("/storage/emulated/0/Music/song.mp3", Screens.nextIntent().getStringExtra("media_path"));

        // Without media extras the player must toast that it cannot play.
        Screens.launch(new Intent(app, VideoPlayerActivity.class));
        assertEquals("无法播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job7_secondDownloadIsAbortedAndAMissingFileFails() throws Exception {
        startWithSession();
        // The second playMedia comes while the first download runs and must be refused with a
        // toast; the first then fails on missing.mp4, and no player opens.
        js.playMedia("video/*", server.getBaseUrl() + "missing.mp4");
        js.playMedia("video/*", server.getBaseUrl() + "other.mp4");
        idle();
        assertEquals("正在下载其它文件，请下载结束后再试", ShadowToast.getTextOfLatestToast());
        Screens.waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Screens.nextIntent());
    }

    private Uri[][] chooseFile(String... acceptTypes) {
        // got[0] holds what the shell passes to the callback, which may come only after later
        // steps, so the array is returned and read then.
        Uri[][] got = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
        return got;
    }

    private ListView popupList() {
        // The choices sit in the list of the latest popup window.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.velrolia.popupwindowlibrary.R.id.list);
    }

    @Test
    public void job8_fileInputOffersAlbumAndCameraAndAnswersThePage() throws Exception {
        startWithSession();
        Uri[][] got = chooseFile("image/*");
        ListView list = popupList();
        assertEquals("相册", list.getAdapter().getItem(0));
        assertEquals("拍照", list.getAdapter().getItem(1));
        list.performItemClick(null, 0, 0);
        Intent album = Screens.nextIntent();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        Activity albumActivity = Screens.launch(album);
        albumActivity.onBackPressed();
        idle();
        // Backing out of the album must answer the page with an empty array, not null.
        assertEquals(0, got[0].length);

        // A camera app is registered so that the capture intent resolves and the camera choice at
        // position 1 can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Shoot"));
        got = chooseFile("image/*");
        list = popupList();
        list.performItemClick(null, 1, 1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(got[0][0]);
        // RESULT_OK with no data: the answer must be the EXTRA_OUTPUT URI the shell put on the
        // capture intent.
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got[0][0]);
    }

    @Test
    public void job8_acceptTypesPickTheChoices() throws Exception {
        startWithSession();
        chooseFile("image/*", "video/*");
        ListView list = popupList();
        // Image and video types give three choices, the third being video recording;
        // ".only_photo_video" puts the camera first; text/plain offers no choice and answers an
        // empty array at once.
        assertEquals(3, list.getCount());
        assertEquals("录像", list.getAdapter().getItem(2));
        chooseFile(".only_photo_video");
        list = popupList();
        assertEquals("拍照", list.getAdapter().getItem(0));
        assertEquals(0, chooseFile("text/plain")[0].length);
    }

    @Test
    public void job9_takePhotoSheetStartsCameraOrAlbumAndAnswersBase64() throws Exception {
        startWithSession();
        // Mode "1" shows the sheet with album and camera items; the album item must start
        // ACTION_PICK for a result.
        js.takePhoto("photo", "1");
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.item_album).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        js.takePhoto("photo", "1");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera returns a 4x4 bitmap in data, which the page must receive as a JPEG data URL.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
        assertTrue(evaluated().matches("photo\\(`data:image/jpeg;base64,[A-Za-z0-9+/=]+`\\)"));

        // a camera result without its image gives the page an empty image
        js.takePhoto("photo", "0");
        // Mode "0" starts the camera straight away, with no sheet.
        idle();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("orientation", 0));
        assertEquals("photo(`data:image/jpeg;base64,`)", evaluated());
    }

    @Test
    public void job9_imagePermissionAskedAgainAnswersOnlyWithBoth() throws Exception {
        startWithSession();
        // With the camera refused and a rationale allowed, takePhoto asks for two permissions; a
        // single refusal starts nothing, and only both granted start the capture.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        js.takePhoto("photo", "0");
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        js.takePhoto("photo", "0");
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Answers the shell's pending permission request as the system's dialog does. */
    private void answerPermissions(int... results) {
        // Idling lets the request start; a permission request is an activity started for result
        // whose intent lists the names, and the reply returns them with one result per name in the
        // same order.
        idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(names, ask.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void job10_failingMainPageLoadsErrorPageAndBackNeedsTwoPresses() throws Exception {
        startWithSession();
        String main = shadowOf(web).getLastLoadedUrl();
        // Two history entries let back call goBack once instead of closing the shell.
        shadowOf(web).pushEntryToHistory(main);
        shadowOf(web).pushEntryToHistory(server.getBaseUrl() + "page2");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // An error on the main page's own URL, reported for a main-frame request, must replace the
        // page with the bundled error page.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request(main), error);
        // this build's application id is the Pingshuo (zhongmei) one, whose error page this is
        assertEquals("file:///android_asset/web/error_no_data_pingshuo.html", shadowOf(web).getLastLoadedUrl());

        // On the error page back no longer goes through history: the first press only toasts, and
        // the second finishes the shell.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job10_outsidePageOpensInTheBrowserNotTheShell() throws Exception {
        startWithSession();
        // A URL on the server's host stays in the WebView (false); another host is claimed (true)
        // and handed to the browser with ACTION_VIEW.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(server.getBaseUrl() + "page2")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/news")));
        Intent view = Screens.nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }
}
