/*
 * Drives the login flow end to end under Robolectric against a local backend that is started fresh
 * for each test on the default port, so the app's default base URL reaches it. Helpers build
 * LoginActivity and wait for its first request, type into fields with a short looper idle so text
 * watchers run, and submit by clicking login. Submitting solves the slider captcha through
 * reflection, then polls the latest dialog until the loading HUD gives way to a result or the
 * activity finishes. Outcomes are read from stored login state, the next started intent and its
 * custom URL extra. Tests that turn on SaaS mode rely on tearDown to turn it off again.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.luozm.captcha.Captcha;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.BackendServer;

/** The jobs of issue 4 (start and login) against the backend stand-in on the app's default URL. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Root URL the app is expected to use by default; loaded and custom URLs are compared against
     * it, so the server must listen on DEFAULT_PORT.
     */
    private static final String BASE = "http://localhost:" + BackendServer.DEFAULT_PORT + "/";

    private BackendServer server;
    /**
     * Set by openLogin and replaced on each call, so every helper acts on the most recently built
     * login screen.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port is fixed, so a server left running would clash with the next start; tearDown
        // stops each one.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
        // SaaS mode lives in global config and would otherwise carry over into the next test.
        Config.GetCurConfig().setSaas(false);
    }

    /**
     * Advances the main looper's clock by millis, running posted and delayed tasks that fall due
     * in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void openLogin() {
        // The request count is taken before building so the wait below only passes on a request
        // made by the new screen, which matters when openLogin is called twice in one test.
        int before = server.requests.size();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.waitUntil(() -> server.requests.size() > before);
        // A brief idle lets the response callback update the views.
        idle(100);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // The 300 ms idle lets text-change handling run, such as the SaaS tenant lookup fired by
        // the phone field.
        idle(300);
    }

    /** Types the account and password, then logs in. */
    private void login(String account, String password) {
        type(R.id.edit_text_phone_number, account);
        type(R.id.edit_text_password, password);
        submit();
    }

    /** Presses login, passes the captcha and waits for the answer. */
    private void submit() {
        activity.findViewById(R.id.button_login).performClick();
        // Pressing login opens the captcha dialog; child 1 of the captcha view is taken as its
        // slider.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Captcha captcha = dialog.findViewById(R.id.captcha);
        SeekBar bar = (SeekBar) captcha.getChildAt(1);
        // Setting progress to the captcha's private gapProgress puts the slider exactly on the
        // gap, and onStopTrackingTouch is called by hand because setProgress alone does not count
        // as releasing the slider.
        bar.setProgress(ReflectionHelpers.<Integer>getField(captcha, "gapProgress"));
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener")
                .onStopTrackingTouch(bar);
        // Gives the captcha's success handling a second to close and send the login request.
        idle(1000);
        String loading = activity.getString(R.string.hud_login);
        // Finishing means success; otherwise any HUD text other than empty or the loading message,
        // such as a server error, counts as the answer.
        Screens.waitUntil(() -> {
            String text = hudText();
            return activity.isFinishing() || !(text.isEmpty() || text.equals(loading));
        });
    }

    /** The text of the dialog shown last (a HUD after its grace time), "" when it is closed. */
    private static String hudText() {
        // The short idle lets a HUD whose grace time has just passed actually show before it is
        // read.
        idle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All texts under the decor view are joined, so a dialog with several text views yields
        // one string.
        return dialog == null || !dialog.isShowing() ? "" : String.join("", Screens.texts(dialog.getWindow().getDecorView()));
    }

    private String customUrl() {
        // Each redirect in these tests goes to the main deep link, with the page to open carried
        // in the custom URL extra, which is null for the plain main page.
        Intent intent = Screens.nextIntent();
        assertEquals("yangnong://main", intent.getDataString());
        return intent.getStringExtra(activity.getString(R.string.extra_key_custom_url));
    }

    @Test
    public void startWithoutSessionEndsOnLogin() {
        // Without a stored session the splash forwards to the hybrid screen, which forwards on to
        // login, and each step finishes the screen before it.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Activity hybrid = Screens.next();
        assertTrue(hybrid instanceof HybridActivity && hybrid.isFinishing());
        Activity login = Screens.next();
        assertTrue(login instanceof LoginActivity && !login.isFinishing());
    }

    @Test
    public void loginStoresSessionAndOpensMainPage() {
        openLogin();
        Button button = activity.findViewById(R.id.button_login);
        type(R.id.edit_text_phone_number, "admin");
        // The button stays disabled until both fields have text.
        assertFalse(button.isEnabled());
        type(R.id.edit_text_password, "123456");
        assertTrue(button.isEnabled());
        submit();
        assertTrue(activity.isFinishing());
        assertEquals("admin", LoginUtils.getUserName(activity));
        assertTrue(LoginUtils.isAuthorized(activity) && !LoginUtils.isUserTokenExpired(activity));
        assertTrue(LoginUtils.getUserInfo(activity).contains("\"mobile\":\"13800000001\""));
        Intent main = Screens.nextIntent();
        // A plain login carries no custom URL, so the hybrid screen loads the base page with
        // tenant 0 and a v query parameter.
        assertNull(main.getStringExtra(activity.getString(R.string.extra_key_custom_url)));
        Activity hybrid = Screens.launch(main);
        String url = shadowOf((android.webkit.WebView) hybrid.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BASE + "?androidTenantId=0&v="));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        openLogin();
        login("admin", "wrong");
        assertEquals("用户名或密码错误", hudText());
        assertFalse(activity.isFinishing() || LoginUtils.isAuthorized(activity));
    }

    @Test
    public void notActivatedOpensActivationPage() {
        openLogin();
        login("inactive", "123456");
        assertEquals("账号未激活, 请先激活", hudText());
        // The activation redirect comes after the message; two seconds of idle lets it fire.
        idle(2000);
        assertEquals(BASE + "user/activated", customUrl());
    }

    @Test
    public void defaultPasswordOpensPhoneCheckOrPasswordEdit() {
        openLogin();
        login("13800000002", "123456");
        // With the module options as the server starts them, a default password first sends the
        // user to verify the phone, and no session is stored.
        assertEquals(BASE + "user/validphone?mobile=13800000002", customUrl());
        assertFalse(LoginUtils.isAuthorized(activity));

        // Setting the second option item to "0" switches the outcome to the password edit page
        // with a session stored; the wait on isNeedLoginAuth confirms the new screen has read the
        // changed option before logging in.
        server.data.moduleOptionItems.get(1).itemValue = "0";
        openLogin();
        Screens.waitUntil(() -> !activity.isNeedLoginAuth);
        login("13800000002", "123456");
        assertEquals(BASE + "user/password/edit", customUrl());
        assertTrue(LoginUtils.isAuthorized(activity));
    }

    @Test
    public void saasPhoneWithSeveralTenantsChoosesProject() {
        Config.GetCurConfig().setSaas(true);
        openLogin();
        type(R.id.edit_text_phone_number, "13900000002");
        // In SaaS mode the phone number triggers a project lookup; with several matching tenants a
        // sheet with a spinner and a select button appears.
        Screens.waitUntil(() -> server.requests.toString().contains("projects-info"));
        Screens.waitUntil(() -> hudText().contains(activity.getString(R.string.button_select)));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) sheet.findViewById(R.id.spinner)).setSelection(1);
        idle(100);
        sheet.findViewById(R.id.select_btn).performClick();
        assertEquals("阳农二号项目", ((TextView) activity.findViewById(R.id.tenantName)).getText().toString());
        assertEquals("1002", LoginUtils.getTenantId(activity));
        assertTrue(activity.findViewById(R.id.edit_text_password).isEnabled());
        type(R.id.edit_text_password, "654321");
        submit();
        Screens.waitUntil(() -> LoginUtils.isAuthorized(activity));
    }

    @Test
    public void saasPhoneWithOneTenantEnablesPassword() {
        Config.GetCurConfig().setSaas(true);
        openLogin();
        // In SaaS mode the password stays disabled until the phone resolves to a tenant; a single
        // match is taken without asking.
        assertFalse(activity.findViewById(R.id.edit_text_password).isEnabled());
        type(R.id.edit_text_phone_number, "13900000001");
        Screens.waitUntil(() -> activity.findViewById(R.id.edit_text_password).isEnabled());
        assertEquals("1001", LoginUtils.getTenantId(activity));
    }

    @Test
    public void saasUnknownPhoneSaysSo() {
        Config.GetCurConfig().setSaas(true);
        openLogin();
        type(R.id.edit_text_phone_number, "13700000000");
        Screens.waitUntil(() -> hudText().equals("手机号不存在"));
        // An unknown phone leaves the stored tenant id empty.
        assertEquals("", LoginUtils.getTenantId(activity));
    }

    @Test
    public void saasTenantLookupErrorShowsServerMessage() {
        Config.GetCurConfig().setSaas(true);
        // Makes the tenant lookup endpoint answer with this code and message so the error path is
        // shown.
        server.answerError("list/users/tenant", "50000", "服务繁忙");
        openLogin();
        type(R.id.edit_text_phone_number, "13900000001");
        Screens.waitUntil(() -> hudText().equals("服务繁忙"));
    }

    @Test
    public void saasMalformedPhoneIsRefusedAtLogin() {
        Config.GetCurConfig().setSaas(true);
        openLogin();
        // Seven digits is too short; the check runs on login before the captcha, so no alert
        // dialog is ever created.
        type(R.id.edit_text_phone_number, "1390000");
        type(R.id.edit_text_password, "123456");
        activity.findViewById(R.id.button_login).performClick();
        assertEquals(activity.getString(R.string.error_phone_number_incorrect), hudText());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void moduleOptionShowsOrHidesActivationButtons() {
        openLogin();
        // With default options the activation button shows and forget-password opens the reset
        // page through the main deep link.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_activated).getVisibility());
        activity.findViewById(R.id.button_forget_password).performClick();
        assertEquals(BASE + "user/password/", customUrl());

        // Item 1 set to "0" hides both buttons; the wait is needed because the options arrive
        // asynchronously.
        server.data.moduleOptionItems.get(1).itemValue = "0";
        openLogin();
        Screens.waitUntil(() -> activity.findViewById(R.id.button_activated).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.button_forget_password).getVisibility());
    }

    @Test
    public void devConfigPointsLoginRequestsAtChosenServer() throws Exception {
        // Port 0 lets the system choose a free port, so this server is distinct from the default
        // one.
        BackendServer other = BackendServer.start(0);
        try {
            Activity dev = Robolectric.buildActivity(DevConfigActivity.class).setup().get();
            ((RadioGroup) dev.findViewById(R.id.radio_group_env)).check(R.id.radio_button_local);
            ((EditText) dev.findViewById(R.id.edit_text_url)).setText(other.getBaseUrl());
            dev.findViewById(R.id.button_done).performClick();
            assertEquals(5, Config.getEnvType(dev));
            assertEquals(other.getBaseUrl(), Config.getHttpPrefix(dev));
            assertTrue(Screens.next() instanceof LoginActivity);
            Screens.waitUntil(() -> other.requests.toString().contains("module-option-items"));
            assertTrue(server.requests.isEmpty());

            // Done without a change keeps the stored environment.
            Robolectric.buildActivity(DevConfigActivity.class).setup().get().findViewById(R.id.button_done).performClick();
            assertEquals(5, Config.getEnvType(dev));
        } finally {
            other.stop();
        }
    }

    @Test
    public void productionIgnoresStoredDevUrl() {
        App app = App.getInstance();
        // Storing a dev main URL, and then env 4, must both leave the prefix at BASE.
        DevConfigUtils.setMainUrl(app, "http://localhost:1/");
        assertEquals(BASE, Config.getHttpPrefix(app));
        DevConfigUtils.setEnv(app, 4);
        assertEquals(BASE, Config.getHttpPrefix(app));
    }
}
