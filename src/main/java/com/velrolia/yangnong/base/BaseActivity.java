/*
 * Base activity that either gates the entry screens on a VPN session or starts Umeng push,
 * depending on the configured application id checked in onCreate. On the VPN path,
 * checkPingshuoVPNIsConnect logs in through PingshuoVpnUtils when no session exists, then calls
 * itself again. Once a session is online, it asks for Android VPN permission and starts the
 * tunnel. If permission was needed, onActivityResult starts the tunnel after the user grants it.
 * It also holds one shared progress HUD, since each new HUD dismisses the previous one, plus
 * status bar helpers and a double-press exit on the login and hybrid screens.
 */
package com.velrolia.yangnong.base;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.secure.sportal.entry.SPOnlineInfo;
import com.secure.sportal.sdk.SPVPNClient;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.activity.HybridActivity;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.utils.PingshuoVpnUtils;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础的 Activity
 * 实现了消息推送和VPN适配
 */
public class BaseActivity extends AppCompatActivity implements PingshuoVpnUtils.OnLoginSuccess {

    private final String TAG = "BaseActivity";

    /**
     * Links the VPN permission request made in checkPingshuoVPNIsConnect to the branch in
     * onActivityResult, so both must use this same value.
     */
    private static final int REQUEST_NC_CODE = 1234; // 授权登录vpn确认码

    private final int PINGSHUO_VPN_CODE = 30009;

    /**
     * Static, so it is shared by every activity instance. While one VPN login is pending, a newly
     * created screen will not start a second one. Both login callbacks reset it.
     */
    static boolean isLogining = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //如果是VPN相关的包名，那么会处理vpn
        if (Config.EnterpriseApplicationId.APPLICATIONID_PINGSHUO.getApplicationId() == "com.velrolia.zhongmei") {
            checkPingshuoVPNIsConnect();
        } else {
            //否则启用友盟推送
            PushAgent.getInstance(this).onAppStart();
        }
    }

    /**
     * Counts as logged in only when an authorization is stored and its token has not expired.
     */
    private boolean checkUserLogin() {
        return LoginUtils.isAuthorized(this) && !LoginUtils.isUserTokenExpired(this);
    }

    /**
     * 指定的Activity会先检查vpn是否连接，然后做出响应
     */
    void checkPingshuoVPNIsConnect() {
        // Only one screen handles the VPN check: HybridActivity when logged in, LoginActivity
        // otherwise. Every other activity skips it, because its simple class name will not match.
        String activityName = this.getClass().getSimpleName();
        String processActivityName;

        if (checkUserLogin()) {
            processActivityName = "HybridActivity";
        } else {
            processActivityName = "LoginActivity";
        }

        if (processActivityName.equals(activityName)) {
            SPOnlineInfo spOnlineInfo = SPVPNClient.getOnlineInfo();
            Log.d(TAG, "spOnlineInfo: " + spOnlineInfo);
            // A null online info means there is no VPN session yet, so a login is needed first.
            if (spOnlineInfo == null) {
                if(!isLogining){
                    isLogining = true;
                    startHudAnimatedWithStr("正在登录...");
                    Log.d(TAG, "checkPingshuoVPNIsConnect: " + isLogining);

                    // On success the check runs again, now finds a session, and moves on to the
                    // tunnel step. On failure a retry dialog appears on the foreground activity,
                    // and a successful retry runs the check again.
                    PingshuoVpnUtils.loginVpn(BaseActivity.this, new PingshuoVpnUtils.OnLoginCallback() {
                        @Override
                        public void onSuccess() {
                            stopHudAnimated();
                            Log.d(TAG, "onSuccess: ");
                            isLogining = false;
                            checkPingshuoVPNIsConnect();
                        }

                        @Override
                        public void onFailure(String failReason) {
                            stopHudAnimated();
                            Log.d(TAG, "onFailure: " + failReason);
                            isLogining = false;
                            PingshuoVpnUtils.showTryAgain(App.getActivity(), failReason, new PingshuoVpnUtils.OnLoginCallback() {
                                @Override
                                public void onSuccess() {
                                    checkPingshuoVPNIsConnect();
                                }

                                @Override
                                public void onFailure(String failReason) {
                                }
                            });
                        }
                    });
                }



            } else {
                String TAG = "TAG";
                // When the SDK reports that no tunnel is needed, nothing further happens here.
                boolean hasNC = SPVPNClient.needsVPNTunnel();
                Log.d(TAG, "hasNC: " + hasNC);
                if (hasNC) {
                    // 权限验证
                    Intent intent = VpnService.prepare(getApplicationContext());
                    Log.i(TAG, "startTunnel: ");
                    if (intent != null) {
                        Log.e("PingShuoLoginVpnActivity", "用户未授权NC权限,启动失败");
                        Toast.makeText(this, "用户未授权NC权限", Toast.LENGTH_SHORT).show();
                        // The user's answer comes back through onActivityResult with
                        // REQUEST_NC_CODE.
                        startActivityForResult(intent, REQUEST_NC_CODE);
                    } else {
                        // 启动NC隧道
                        Log.d("PingShuoLoginVpnActivity", "startVPNTunnel...");
                        SPVPNClient.startVPNTunnel(this, true, 0);
                        Log.d("PingShuoLoginVpnActivity", "startVPNTunnel2...");
                        Log.d("BaseActivity", "activityName: " + activityName + "--" + App.getActivity().getClass().getSimpleName());


                        // Checks the current foreground activity, which may not be this instance,
                        // and notifies it only when it is a HybridActivity.
                        String className = App.getActivity().getClass().getSimpleName();
                        if (className.equals("HybridActivity")) {
                            callChildMethod((HybridActivity)App.getActivity());
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the listener's override; the base onLoginVpnSuccess does nothing, so only subclasses
     * that override it react.
     */
    protected void callChildMethod(PingshuoVpnUtils.OnLoginSuccess listener){
        listener.onLoginVpnSuccess();
    }

    @Override
    public void onLoginVpnSuccess() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ("com.velrolia.zhongmei" != Config.EnterpriseApplicationId.APPLICATIONID_PINGSHUO.getApplicationId()) {
            return;
        }
        // Only the VPN permission request is handled here. RESULT_OK starts the tunnel, and a
        // denial does nothing.
        if (requestCode == REQUEST_NC_CODE) {
            String TAG = "TAG";
            Log.d(TAG, "result is " + resultCode);
            if (resultCode == RESULT_OK) {
                SPVPNClient.startVPNTunnel(this, true, 0);
                Toast.makeText(this, "登录成功，建立NC网卡成功", Toast.LENGTH_SHORT).show();
                Log.d("PingShuoLoginVpnActivity", "建立成功");
            }
        }
    }

    // Hud 相关 ↓↓

    private KProgressHUD mProgressHUD;

    /**
     * Dismisses and drops any current HUD so at most one is held, which is why every show method
     * calls this first.
     */
    protected void checkProgressHud() {
        //取消动画效果
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
    }

    /**
     * 创建 Loading 动画
     */
    public void startHudAnimatedWithLoading() {
        startHudAnimatedWithStr(getString(R.string.hud_loading));
    }

    /**
     * 创建带文字的动画
     */
    public void startHudAnimatedWithStr(String msg) {
        checkProgressHud();
        // With a 10 ms grace time, a HUD that is dismissed within 10 ms of being shown never
        // appears on screen.
        mProgressHUD = new KProgressHUD(this) //初始化HUD
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE) // 设置样式
                .setLabel(msg) //提示文字
                .setDimAmount(0.1f) // 背景透明度
                .setGraceTime(10) // 执行时长，超过这个时间后才显示动画
                .setCancellable(true) // 是否能取消，默认是
                .setAnimationSpeed(1)// 设置速度
                .show();
    }

    /**
     * 创建带文字的动画，并在指定时长后关闭
     */
    public void startHudAnimatedWithStr(String msg, long delayMil) {
        startHudAnimatedWithStr(msg);
        dismissHubWithDelay(delayMil);
    }

    public void stopHudAnimated() {
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
    }

    /**
     * 延时关闭
     */
    public void dismissHubWithDelay(long milliSeconds) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread. The delayed stop closes whichever HUD is current
        // when it fires. For example, if a prompt is shown at 0 ms with a 3000 ms delay and a
        // loading HUD starts at 1000 ms, the loading HUD is closed at 3000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopHudAnimated();
            }
        }, milliSeconds);
    }

    /**
     * Auto-dismiss delay for the prompt HUDs (success, info, failure and text).
     */
    private long kHudDismissDelayMillis = 3000L;

    /**
     * 成功提示
     */
    public void showHudSucceedWithStr(String msg) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.hud_success);
        showHud(msg, iv);
    }

    /**
     * 信息提示
     */
    public void showHudInfoWithStr(String msg) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.hud_info);
        showHud(msg, iv);
    }

    /**
     * 失败提示
     */
    public void showHudFailedWithStr(String msg) {
        // Failure uses the plain text prompt, with no icon.
        showHudText(msg);
    }

    /**
     * 普通提示
     */
    public void showHudText(String msg) {
        checkProgressHud();
        // A blank ImageView as the custom view replaces the spinner, so only the label shows, over
        // the background color taken from resources.
        mProgressHUD = new KProgressHUD(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setDimAmount(0.1f)
                .setGraceTime(10)
                .setCancellable(true)
                .setCustomView(new ImageView(this))
                .setBackgroundColor(getResources().getColor(R.color.hudBackground))
                .show();
        dismissHubWithDelay(kHudDismissDelayMillis);
    }

    protected void showHud(final String msg, View customView) {

        checkProgressHud();

        // The custom view replaces the spinner, and the HUD closes itself after
        // kHudDismissDelayMillis.
        mProgressHUD = new KProgressHUD(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setDimAmount(0.1f)
                .setGraceTime(10)
                .setCancellable(true)
                .setCustomView(customView)
                .show();

        dismissHubWithDelay(kHudDismissDelayMillis);
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        // The window must not be translucent and must draw the system bar backgrounds, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * 设置状态栏字体颜色
     */
    public void setStatusBarTextColor(boolean isWhite) {
        // 低于 Android 6.0 不支持
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        View decor = getWindow().getDecorView();
        int ui = decor.getSystemUiVisibility();
        // true sets the light-status-bar flag, which asks for dark status bar icons suited to a
        // light background; false clears it. The OR and AND-NOT keep every other visibility bit
        // unchanged.
        if (isWhite) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(ui);
    }

    // 处理返回的一些逻辑

    /**
     * 是否只剩当前一个页面，是的话，双击两次关闭
     * 默认是 true
     */
    public boolean isLastTask() {
        // Returning true sends every back press through the double-press check below; subclasses
        // return false to use onBackTask instead.
        return true;
    }

    /**
     * 获取当前运行的activity
     *
     * @return ClassName
     */
    private String getRunningActivityName() {
        // Relies on the default toString form "package.ClassName@hash". For example,
        // "com.velrolia.yangnong.activity.LoginActivity@1a2b" gives "LoginActivity".
        String contextString = this.toString();
        return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
    }

    /**
     * Starts at 0, so the first press is always far from it and shows the tip instead of closing.
     */
    private long mLastBackPressedTime = 0;
    private static final long BACK_PRESS_INTERVAL = 2000;

    /**
     * 如果只剩当前页面的话，双击两次关闭，否则，可以被定制的逻辑方法
     */
    @Override
    public void onBackPressed() {
        if (isLastTask()) {
            String curActivityName = getRunningActivityName();
            List<String> processActivityNames = new ArrayList<>();
            processActivityNames.add("LoginActivity");
            processActivityNames.add("HybridActivity");
            long now = System.currentTimeMillis();
            // Screens outside the list close on the first press. On the listed screens, a press at
            // 10000 ms shows the tip and is recorded. A press at 11500 ms then finishes, since
            // 1500 < 2000, while a press at 12500 ms would show the tip again.
            if (now - mLastBackPressedTime < BACK_PRESS_INTERVAL || !processActivityNames.contains(curActivityName)) {
                finish();
            } else {
                Toast.makeText(this, getString(R.string.app_back_press_tip), Toast.LENGTH_SHORT).show();
                mLastBackPressedTime = now;
            }
        } else {
            // The base onBackTask is empty, so a subclass that returns false from isLastTask must
            // override it, or back does nothing.
            onBackTask();
        }
    }

    /**
     * 用户点击后退 (多个activity情况下)
     */
    public void onBackTask() {

    }
}
