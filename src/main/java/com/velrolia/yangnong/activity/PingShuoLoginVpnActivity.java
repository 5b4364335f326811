/*
 * Logs into a VPN through SPVPNClient using a host, port, username and password taken from
 * Encryption.decryptDES of a fixed string. onCreate splits those defaults into fields, binds the
 * retry button, creates the main-looper handler and the preferences, and schedules loginVpn one
 * second later. The retry button calls loginVpn again. loginVpn clears the handler's pending work,
 * saves the defaults to SharedPreferences, ignores repeat calls within 1000 ms, and goes through
 * checkHostAndPort into SPVPNClient.login. On msgId 0 it starts a repeating whoami display, sets
 * result 30010 and finishes, and onDestroy removes the handler's callbacks.
 */
package com.velrolia.yangnong.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.secure.sportal.jni.SPLibBridge;
import com.secure.sportal.sdk.SPVPNClient;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.utils.Encryption;

import io.sentry.Sentry;

import java.util.Date;
import java.util.Objects;
import java.util.Properties;

public class PingShuoLoginVpnActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * onActivityResult starts the VPN tunnel only for results carrying this request code.
     */
    private static final int REQUEST_NC_CODE = 1234;

    /**
     * The four defaults start as "", so any value not reached by the split in onCreate stays
     * empty.
     */
    private String DEFAULT_HOST = "";
    private String DEFAULT_PORT = "";
    private String DEFAULT_USERNAME = "";
    private String DEFAULT_PASS = "";

    private SharedPreferences sp;

    /**
     * Time in milliseconds of the last login attempt that got past the throttle. It starts at 0,
     * so the first attempt always gets past.
     */
    private long preDateTime = 0;
    /**
     * The result code handed back to the caller when login succeeds.
     */
    private final int LOGIN_VPN_CODE = 30010;

    private TextView tvErrMsg;
    private Button tryAgain;

    final String TAG = "PingShuoLoginVpnActivity BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_shuo_login_vpn);
        try {
            // If decryption or the split fails, the fields assigned before the failure keep their
            // values and the rest stay "". An empty host or port later stops the login in
            // checkHostAndPort.
            String defaultData = Encryption.decryptDES("W5Z2tPMAU9v4MLyjMMu9hNymL0/WjSlZzp2C5OEpKp2a+1wK50C+QFLwT9bzeHqe");
            // The regex matches the literal delimiter "|,|", so "a|,|b|,|c|,|d" gives four parts.
            // Fewer than four parts throws ArrayIndexOutOfBoundsException, which the catch below
            // swallows.
            String[] data = defaultData.split("\\|,\\|");
            DEFAULT_HOST = data[0];
            DEFAULT_PORT = data[1];
            DEFAULT_USERNAME = data[2];
            DEFAULT_PASS = data[3];
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "onCreateerr: ");
        }

        bindView();
        // initData must run before loginVpn, because loginVpn calls methods on handler, which
        // initData creates.
        initData();
        Log.d(TAG, "onCreate: 登录");
        // This delay is posted on its own Handler, so handler.removeCallbacksAndMessages does not
        // remove it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginVpn();
            }
        }, 1000);
    }

    private void bindView() {
        tvErrMsg = findViewById(R.id.tvErrMsg);
        tryAgain = findViewById(R.id.tryAgain);
        tryAgain.setOnClickListener(this);
    }

    private void initData() {
        //create handler to update ui
        handler = new Handler(getMainLooper());

        //account info init
        sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        load();
    }

    /**
     * Overwrites the four keys on every login attempt. apply() writes in the background, and
     * requireNonNull throws if a field is null.
     */
    void save() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("vpn_host", Objects.requireNonNull(DEFAULT_HOST));
        editor.putString("vpn_port", Objects.requireNonNull(DEFAULT_PORT));
        editor.putString("username", Objects.requireNonNull(DEFAULT_USERNAME));
        editor.putString("password", Objects.requireNonNull(DEFAULT_PASS));

        editor.apply();
    }

    void load() {

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tryAgain) {
            loginVpn();
        }
    }

    private void loginVpn() {
        Log.i(TAG, "正在登录.......");
        // Removes the repeating whoami runnable and anything else pending on handler before a new
        // attempt.
        handler.removeCallbacksAndMessages(null);
        save();
        load();
        // The status text is set even when the throttle below returns early.
        tvErrMsg.setText("正在登录...");
        final long curTime = (new Date()).getTime();
        Log.i(TAG, "当前时间：" + curTime);
        // For example, with preDateTime at 5000 a call at 5600 (600 ms later) returns, while a
        // call at 6200 proceeds and becomes the new preDateTime.
        if (curTime - preDateTime < 1000) {
            return;
        }
        preDateTime = curTime;
        // The empty string goes in as auth_server.
        connectVpn(
                Objects.requireNonNull(DEFAULT_HOST).toString(),
                Objects.requireNonNull(DEFAULT_PORT).toString(),
                "",
                Objects.requireNonNull(DEFAULT_USERNAME).toString(),
                Objects.requireNonNull(DEFAULT_PASS).toString()
        );
    }

    private void connectVpn(String host, String port, String serverName, String username, String password) {
        if (!checkHostAndPort(host, port)) {
            return;
        }

        final Properties properties = new Properties();
        properties.setProperty("vpn_host", host);
        properties.setProperty("vpn_port", port);
        properties.setProperty("auth_server", serverName);
        properties.setProperty("auth_username", username);
        properties.setProperty("auth_password", password);

        loginStep(host, port, properties);
    }

    private void loginStep(String host, String port, Properties properties) {
        // The retry button stays hidden while an attempt runs and is shown again when the login
        // fails.
        tryAgain.setVisibility(View.GONE);

        Log.d(TAG, "loginStep: 开始登录");

        final String hostUrl = "";
        Sentry.captureMessage("vpn login");
        // msgId 0 means success and 256 means the server connection failed. Any other id shows the
        // retry button, sets an empty vpn_host and verify_code, and logs only the key names; the
        // updated properties are not passed to another login from inside this callback.
        SPVPNClient.login(this, properties, (msgId, msg) -> {
            Sentry.captureMessage("vpn login 结果 " + msgId);
            Log.i(TAG, "login callback:" + msg);
            if (msgId == 0) {
                tryAgain.setVisibility(View.GONE);
                Log.d(TAG, "loginStep: Success");

                // The runnable reposts itself every 1000 ms until removeCallbacksAndMessages
                // clears it, at the latest in onDestroy.
                handler.post(runnable);
                // setResult must come before finish() for the caller to receive LOGIN_VPN_CODE.
                setResult(LOGIN_VPN_CODE);
                finish();

            } else if (msgId == 256) {
                Log.e(TAG, "连接服务器失败 msgId is " + msgId + ", msg is " + msg);
                tvErrMsg.setText(String.format("连接服务器失败 msgId is %s, msg is %s", msgId, msg));
                tryAgain.setVisibility(View.VISIBLE);
            } else {
                tryAgain.setVisibility(View.VISIBLE);
                final String pass = "";
                Log.i(TAG, "second login pass:" + pass);

                properties.setProperty("vpn_host", hostUrl);
                properties.setProperty("verify_code", pass);
                Log.i(TAG, "params:" + properties.stringPropertyNames());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NC_CODE) {
            Log.d("TAG", "result is " + resultCode);
            if (resultCode == RESULT_OK) {
                // Runs only when the request with REQUEST_NC_CODE returned RESULT_OK.
                SPVPNClient.startVPNTunnel(this, true, 0);
                Toast.makeText(this, "登录成功，建立NC网卡成功", Toast.LENGTH_SHORT).show();
                Log.d("PingShuoLoginVpnActivity", "建立成功");

            }
        }
    }

    /**
     * Rejects an empty host or port, a port longer than five characters, a non-numeric port
     * (logged only, with no message shown), and any value above 65535. For example, "8443" and
     * "65535" pass and "65536" fails.
     */
    private boolean checkHostAndPort(String host, String port) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            tvErrMsg.setText("IP地址不能为空");
            return false;
        }
        try {
            if (port.length() > 5) {
                tvErrMsg.setText("需要输入正确的IP地址");
                return false;
            }

            int portNumber = Integer.parseInt(port);
            if (portNumber > 65535) {
                tvErrMsg.setText("需要输入正确的端口号");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Stops the whoami runnable, which login success leaves posted as this screen finishes.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Created on the main looper in initData and shared by loginVpn, the success callback,
     * runnable and onDestroy.
     */
    Handler handler;

    /**
     * Shows SPLibBridge.getWhoami() every second by posting itself again after each run.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tvErrMsg.setText(String.format("whoamid %s", SPLibBridge.getWhoami()));
            handler.postDelayed(runnable, 1000);
        }
    };
}
