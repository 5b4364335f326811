/*
 * Sets up app-wide services when the process starts: crash reporting, push messaging, dialogs,
 * logging, an update check and a delayed location-permission prompt. Activity lifecycle callbacks
 * keep three pieces of shared state: a started-activity count used as the foreground test, the
 * last started activity, and the current resumed activity held by ActivityManager. The push
 * handlers, token refresh and update dialog use that state to decide where to start intents. A
 * lazily built Retrofit HttpApi serves token refresh and device register/unregister calls. Device
 * registration reads the token that push registration stored, so it sends nothing until push
 * registration has succeeded.
 */
package com.velrolia.yangnong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;
import com.velrolia.yangnong.activity.LoginActivity;
import com.velrolia.yangnong.activity.PushNotifyClickActivity;
import com.velrolia.yangnong.api.HttpApi;
import com.velrolia.yangnong.bean.AuthorizeBean;
import com.velrolia.yangnong.bean.HttpBaseResponse;
import com.velrolia.yangnong.utils.ActivityManager;
import com.velrolia.yangnong.utils.AppUtils;
import com.velrolia.yangnong.utils.BundleUtils;
import com.velrolia.yangnong.utils.CrashHandler;
import com.velrolia.yangnong.utils.DialogUtils;
import com.velrolia.yangnong.utils.IntentUtils;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.utils.OSUtils;
import com.velrolia.yangnong.utils.SystemUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends Application {
    private static String TAG = App.class.getName();
    /**
     * Assigned in onCreate, so getInstance returns null for anything that runs before onCreate,
     * including attachBaseContext.
     */
    private static App instance = null;
    /**
     * Assigned only in onActivityStarted and never cleared, so it keeps pointing at the last
     * activity to start even after that activity stops or is destroyed.
     */
    private static Activity sActivity;
    /**
     * Goes up on every activity start and down on every stop. During a switch from A to B it reads
     * 1, then 2 when B starts, then 1 when A stops, so it stays above zero while any activity is
     * visible.
     */
    private int mActivityCount;

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Created with no Looper argument while the Application is being built, so it posts to the
     * thread that constructed it.
     */
    Handler handler = new Handler();
    /**
     * Keeps the permission prompt so the destroy callback and dismissSysAlertDialog can close it
     * later.
     */
    AlertDialog sysAlertDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        CrashHandler.getInstance(getApplicationContext());

        // Registered before anything that reads the activity count or the current activity, so the
        // count starts from zero with the first activity.
        registerActivityLifecycle();

        // 初始化友盟sdk
        initUmengSDK();

        DialogUtils.init(this);

        // 初始化Logger
        Logger.addLogAdapter(new AndroidLogAdapter());

        // 更新提示
        Log.d(TAG, "onCreate: ");
        // The update dialog is shown only if an AppCompatActivity is current when the result
        // arrives (see checkUpdate).
        checkUpdate();

        // The prompt is hosted on App.getActivity(), which stays null until some activity has
        // started. The 2000 ms delay gives the first activity time to start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationPermission();
            }
        }, 2000);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so crash reporting is registered before any of
        // the onCreate setup.
        super.attachBaseContext(base);
        // 初始化蒲公英SDK
        initPgyerSDK(this);
    }

    private static void initPgyerSDK(App context) {
        Config.GetCurConfig().getFrontJsToken();
        Config.GetCurConfig().getPgyApiKey();

        // The crash manager is registered only when the current Config enables exception catching;
        // otherwise only the flag is logged.
        boolean enableExceptionCatch = Config.GetCurConfig().isEnableExceptionCatch();
        Log.d(TAG, "initPgyerSDK: " + enableExceptionCatch);
        if (enableExceptionCatch) {
            Log.d(TAG, "initPgyerSDK: 开启了异常捕获");
            PgyCrashManager.register();
        }
    }

    private void checkLocationPermission() {
        // The prompt appears only when both fine and coarse location are denied. If either one is
        // granted, no dialog is shown and sysAlertDialog keeps its previous value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            sysAlertDialog = SystemUtils.IsToSet(App.getActivity(), "", "位置信息权限未开启", "位置信息权限未开启, 部分功能受限", true);

        }
    }

    public static App getInstance() {
        return instance;
    }

    private void initUmengSDK() {
        // The common SDK is initialised on the calling thread before push setup starts, because
        // initPush reads the PushAgent that depends on it.
        UMConfigure.init(getApplicationContext(), getString(R.string.umeng_app_key), getString(R.string.umeng_channel), UMConfigure.DEVICE_TYPE_PHONE, getString(R.string.umeng_message_secret));
        // 主进程在子线程中初始化Push
        if (UMUtils.isMainProgress(this)) {
            // In the main process push setup runs on a new thread, so notificationClickHandler
            // stays null for a short time after onCreate returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initPush();
                }
            }).start();
        } else {
            // 其他进程直接初始化Push
            initPush();
        }
    }

    private void initPush() {
        PushAgent pushAgent = PushAgent.getInstance(this);

        // 推送到前台显示
        pushAgent.setNotificationOnForeground(true);
        // The resource package is fixed to this source package because the application id can
        // differ per flavor. The build config shows com.velrolia.zhongmei, for example.
        pushAgent.setResourcePackageName("com.velrolia.yangnong");

        // Notifications are displayed by the SDK default first. When the app is in the foreground
        // and the message opens with "go_custom", the custom action is also run at once, without
        // waiting for a tap.
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                super.dealWithNotificationMessage(context, uMessage);

                // If the app is in the background, mActivityCount is 0, so the notification is
                // only displayed and the action waits for a click (dealWithCustomAction).
                if ( isForeground() && TextUtils.equals("go_custom", uMessage.after_open)) {// "go_custom" 是消息的open方式打开自定义的action
                    dealWithCustomPushAction(context, uMessage, true); // 手动走一遍自定义action的响应流程
                }
                Log.i(TAG, "dealWithNotificationMessage:" + uMessage.custom);


            }

            @Override
            public void dealWithCustomMessage(final Context context, final UMessage uMessage) {
                super.dealWithCustomMessage(context, uMessage);
            }

            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                return super.getNotification(context, uMessage);
            }
        });
        // 默认的消息处理者. 用于响应消息, 如跳转
        notificationClickHandler = new UmengNotificationClickHandler() {

            @Override
            public void launchApp(Context context, UMessage msg) {

                // When the push bridge page is on top, the click opens the main scheme URI instead
                // of the SDK's default launch. The scheme comes from Config.getResValue with the
                // string resource as the fallback, and the message travels along as a bundle under
                // the push_message_extra key.
                if (AppUtils.getActivity(context) instanceof PushNotifyClickActivity) { // 如果最上面的是推送桥接页面, 就另开一个页面
                    String scheme = Config.getResValue(App.getInstance(), "scheme_main", getString(R.string.scheme_main));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                    Bundle bundle = BundleUtils.getBundleWithUMessage(getString(R.string.push_message_extra), msg);
                    intent.putExtras(bundle);
                    AppUtils.getActivity(context).startActivity(intent);
                } else {
                    super.launchApp(context, msg);

                }

            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                // Unlike launchApp, this branch attaches no message bundle, so the target only
                // receives the main scheme URI and not the message's URL.
                if (AppUtils.getActivity(context) instanceof PushNotifyClickActivity) {
                    String scheme = Config.getResValue(App.getInstance(), "scheme_main", getString(R.string.scheme_main));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                    AppUtils.getActivity(context).startActivity(intent);
                } else {
                    super.openUrl(context, msg);
                }

            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                // A message with no activity name, or a blank one, is dropped here: neither the
                // bridge path nor the SDK default runs.
                if (msg.activity == null
                        || TextUtils.isEmpty(msg.activity.trim())) {

                } else {
                    if (AppUtils.getActivity(context) instanceof PushNotifyClickActivity) {
                        // 截留消息点击
                        AppUtils.startActivity(context, msg.activity, BundleUtils.getBundleWithUMessage(getString(R.string.push_message_extra), msg));
                    } else {
                        super.openActivity(context, msg);

                    }
                }
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // A click reaches this point when the app was not handling it in the foreground,
                // so the in-app extra is set to the "false" value.
                dealWithCustomPushAction(context, msg, false);

            }
        };
        pushAgent.setNotificationClickHandler(notificationClickHandler);

        // Registration is asynchronous. Only onSuccess stores the token; a failure is just logged,
        // which leaves no stored token for registerUserDevices to send.
        pushAgent.register(new UPushRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                // 注册成功会返回deviceToken deviceToken是推送消息的唯一标志
                LoginUtils.setDevicesToken(getApplicationContext(), deviceToken);
                Log.i(TAG,"PushAgent --->>> onSuccess, token is " + deviceToken);

            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.i(TAG,"PushAgent --->>> onFailure, token is " + errCode + ", s1 is " + errDesc);

            }
        });

        // 按手机系统注册厂商推送通道
        Log.d(TAG, "initPush: " + OSUtils.getName());
        // The OSUtils checks run in this order and only the first match registers its vendor
        // channel, with IDs and keys taken from string resources. A ROM that matches none of them
        // uses only the default channel.
        if (OSUtils.isEmui()) {
            Log.d(TAG, "initPush: 华为手机");
            HuaWeiRegister.register(this);
        } else if (OSUtils.isMiui()) {
            MiPushRegistar.register(this, getString(R.string.xiaomi_app_id), getString(R.string.xiaomi_app_key));
        } else if (OSUtils.isFlyme()) {
            MeizuRegister.register(this, getString(R.string.meizu_app_id), getString(R.string.meizu_app_key));
        } else if (OSUtils.isOppo()) {
            OppoRegister.register(this, getString(R.string.oppo_app_key), getString(R.string.oppo_app_secret));
        }

        Log.i(TAG, "ROM OS: " +  OSUtils.getName() + "," + OSUtils.getVersion());

    }

    private void dealWithCustomPushAction(Context context, UMessage uMessage, boolean isAppForeground) {
        // Only custom strings that start with the scheme_prefix resource are handled. A null
        // custom string, or one with any other prefix, does nothing.
        if (uMessage.custom != null && uMessage.custom.startsWith(getString(R.string.scheme_prefix))) {

            // The extra map is created when missing so the put below cannot fail on null. Existing
            // entries are kept, and the in-app key is overwritten.
            if (uMessage.extra == null) {
                uMessage.extra = new HashMap<>() ;
            }
            if (isAppForeground) {
                uMessage.extra.put(getString(R.string.push_extra_key_in_app), getString(R.string.push_extra_value_in_app_true)); // 在前台打开的

            } else {
                uMessage.extra.put(getString(R.string.push_extra_key_in_app), getString(R.string.push_extra_value_in_app_false)); // 不是在前台打开的
            }
            // The bundle is built after the in-app flag is written so that it carries that flag.
            Bundle bundle = BundleUtils.getBundleWithUMessage(getString(R.string.push_message_extra), uMessage);
            // With no current activity, the app is cold-started through its launcher intent,
            // carrying the bundle plus the raw custom string. Otherwise the target is started
            // from the current activity at once.
            if (ActivityManager.getInstance().getCurrentActivity() == null) { // 没有当前页面, 启动APP
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // If the package manager has no launch intent for this package, the action is
                // dropped without notice.
                if (launchIntent == null)
                    return;
                launchIntent.putExtras(bundle); // 填充参数
                launchIntent.putExtra(getString(R.string.push_key_custom), uMessage.custom);
                context.startActivity(launchIntent);
            } else {
                // The custom string itself is used as the VIEW URI and is started from the
                // activity ActivityManager last saw resumed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uMessage.custom));
                intent.putExtras(bundle);
                ActivityManager.getInstance().getCurrentActivity().startActivity(intent);

            }

        }


    }

    /**
     * True while at least one activity is between onStart and onStop (see mActivityCount).
     */
    private boolean isForeground(){
        return mActivityCount > 0;
    }

    public void updateToken() {
        HttpApi api = getHttpApi();
        // Sends the stored token to the refresh endpoint asynchronously. The reply is handled on
        // Retrofit's callback.
        Call<HttpBaseResponse<AuthorizeBean>> call = api.refreshToken(LoginUtils.getHttpToken(this));
        call.enqueue(new Callback<HttpBaseResponse<AuthorizeBean>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<AuthorizeBean>> call, Response<HttpBaseResponse<AuthorizeBean>> response) {
                // A null body, for example from a non-2xx response, is ignored without any
                // message.
                if (response.body() == null) return;

                if (response.body().isSuccessful()) {
                    AuthorizeBean authorizeBean = response.body().getData();
                    // On success the new token, refresh time and expire time replace the stored
                    // ones.
                    LoginUtils.setUserTokenInfo(App.this, authorizeBean.getToken(), authorizeBean.getRefreshTime(), authorizeBean.getExpireTime());
                }else {
                    // Codes are compared as strings, so getCode must return exactly one of these
                    // values. Any other failure code is ignored.
                    List<String> msgList = Arrays.asList("20004","20005","20006");
                    if (msgList.contains(response.body().getCode())) {
                        Toast.makeText(App.this, response.body().getMsg(), Toast.LENGTH_LONG).show();
                        if (!(ActivityManager.getInstance().getCurrentActivity() instanceof LoginActivity)) {
                            // The login screen is opened through the login scheme from Config,
                            // with the string resource as the fallback. This is skipped when
                            // LoginActivity is already current, so login is not stacked on itself.
                            String scheme = Config.getResValue(App.getInstance(), "scheme_login", getString(R.string.scheme_login));
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                            ActivityManager.getInstance().getCurrentActivity().startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<HttpBaseResponse<AuthorizeBean>> call, Throwable t) {
                // Network or conversion failures are only logged; the stored token is left
                // unchanged.
                Logger.d(t.toString());
            }
        });
    }

    /** 注册设备 */
    public void registerUserDevices() {

        String deviceToken = LoginUtils.getDevicesToken(this);
        // The token is the one push registration stored. Without it, no request is made.
        if (deviceToken == null) return;

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Both name and description carry the OS name, and type is always 0 in this body.
        hashMap.put("name", OSUtils.getName());
        hashMap.put("description", OSUtils.getName() );
        hashMap.put("type", 0);
        hashMap.put("deviceToken", deviceToken);

        // Fire-and-forget: both the response and any failure are ignored.
        getHttpApi().registerUserDevices(LoginUtils.getHttpToken(this), hashMap).enqueue(new Callback<HttpBaseResponse<Object>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<Object>> call, Response<HttpBaseResponse<Object>> response) {

            }

            @Override
            public void onFailure(Call<HttpBaseResponse<Object>> call, Throwable t) {
            }
        });
    }

    /**
     * Uses a raw Callback. When no device token is stored, callback.onResponse(null, null) runs
     * synchronously on the calling thread, so callers must accept a null call and a null response.
     */
    public void unregisterUserDevices(Callback callback) {
        String deviceToken = LoginUtils.getDevicesToken(this);
        if (deviceToken == null) {
            callback.onResponse(null,null);
            return;
        }
        // Otherwise both outcomes are forwarded unchanged to the caller's callback.
        getHttpApi().unRegisterUserDevices(LoginUtils.getHttpToken(this), deviceToken).enqueue(new Callback<HttpBaseResponse<Object>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<Object>> call, Response<HttpBaseResponse<Object>> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<HttpBaseResponse<Object>> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });

    }




    public void checkUpdate() {
        PgyUpdateManager.Builder builder = new PgyUpdateManager.Builder();
        // Configures an optional update with no retry that keeps earlier downloaded APKs. The
        // listener shows a custom dialog instead of a built-in one.
        builder.setForced(false)
                .setUserCanRetry(false)
                .setDeleteHistroyApk(false)
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        //没有更新是回调此方法
                        Logger.d("onNoUpdateAvailable");
                    }

                    @Override
                    public void onUpdateAvailable(AppBean appBean) {
                        //有更新时回调此方法
                        Logger.d("onUpdateAvailable");
                        String releaseNote = appBean.getReleaseNote();

                        // An empty or null release note is replaced with a fixed default message.
                        if (TextUtils.isEmpty(releaseNote)) {
                            releaseNote = "有新版本发布，请下载升级。";
                        }

                        // If the current activity is missing or is not an AppCompatActivity, the
                        // available update is only logged and no dialog appears.
                        if (ActivityManager.getInstance().getCurrentActivity() instanceof AppCompatActivity) {
                            MessageDialog.show((AppCompatActivity) ActivityManager.getInstance().getCurrentActivity(),
                                    "有新版本发布",
                                    releaseNote,
                                    getString(R.string.button_done),
                                    getString(R.string.button_cancel))
                                    .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                                        @Override
                                        public boolean onClick(BaseDialog baseDialog, View v) {
                                            // 自定义下载网页
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Opens the configured update page as browsable
                                            // text/html. IntentUtils checks first that some app
                                            // can handle the intent; if none can, a toast is shown
                                            // instead of starting it.
                                            intent.setDataAndType(Uri.parse(Config.GetCurConfig().getPgyUpdateUrl()), "text/html");
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);

                                            if (IntentUtils.isIntentValid(getApplicationContext(), intent)) {
                                                ActivityManager.getInstance().getCurrentActivity().startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), "无法打开第三方浏览器，请安装浏览器后重试", Toast.LENGTH_LONG).show();
                                            }
                                            return false;
                                        }
                                    });
                        }
                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        //更新检测失败回调
                        Logger.d("checkUpdateFailed");
                    }
                }).register();
    }

    private UmengNotificationClickHandler notificationClickHandler;

    private void registerActivityLifecycle(){
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivityCreated: ");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Set on start rather than resume, so this can differ briefly from
                // ActivityManager's current activity.
                sActivity = activity;
                mActivityCount++;
                Log.d(TAG, "onActivityStarted: " + mActivityCount);

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed activity is what the push, token and update code use to start
                // intents.
                ActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pairs with the increment in onActivityStarted to keep the foreground count
                // balanced.
                mActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            // Any activity's destruction dismisses the permission prompt, whichever activity
            // hosted it. The field is not reset, so it still refers to the same dialog afterwards.
            @Override
            public void onActivityDestroyed(Activity activity) {
                // 将系统对话框关闭
                if (sysAlertDialog != null) {
                    sysAlertDialog.dismiss();
                }

            }
        });
    }

    /**
     * Lets screens close the permission prompt. It does nothing if the prompt was never created.
     */
    public void dismissSysAlertDialog() {
        if (sysAlertDialog != null) {
            sysAlertDialog.dismiss();
        }
    }

    private HttpApi httpApi;

    /**
     * Built on the first call and cached. Later calls, and setHttpApi, decide which instance every
     * request uses.
     */
    public HttpApi getHttpApi() {
        if (httpApi == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    String name = f.getName();
                    return name.startsWith("_");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            });
            // Connect and read time out after 30 s each, writes after 60 s, and the whole call,
            // retries and redirects included, is capped at 60 s.
            OkHttpClient  client = new OkHttpClient.Builder().
                            connectTimeout(30, TimeUnit.SECONDS).
                            readTimeout(30, TimeUnit.SECONDS).
                            writeTimeout(60, TimeUnit.SECONDS).
                            callTimeout(60, TimeUnit.SECONDS).
                            build();

            // The base URL is read from Config.getHttpPrefix only once, when the client is built.
            // Retrofit rejects a base URL whose path does not end in "/".
            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gsonBuilder.create())).baseUrl(Config.getHttpPrefix(this)).client(client).build();

            httpApi = retrofit.create(HttpApi.class);
        }
        return httpApi;
    }

    /**
     * Replaces the cached client. Passing null makes the next getHttpApi call build a fresh one,
     * which reads the base URL again.
     */
    public void setHttpApi(HttpApi httpApi) {
        this.httpApi = httpApi;
    }

    /**
     * Returns null until initPush has run, which in the main process happens on a background
     * thread.
     */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }


}
