/*
 * Logs into a VPN through SPVPNClient using a host, port, username and password. These four values
 * are obtained by decrypting a fixed string with Encryption.decryptDES and splitting the result. A
 * static timestamp drops repeat calls made within one second, and the SDK result handler clears it
 * so the next call can proceed. Results reach the caller through OnLoginCallback. showTryAgain
 * shows a dialog whose only button calls back into the same interface.
 */
package com.velrolia.yangnong.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.secure.sportal.sdk.SPVPNClient;

import java.util.Date;
import java.util.Properties;

public class PingshuoVpnUtils {

    private static final String TAG = "PintshuoVpnUtils";
    /**
     * Time in milliseconds of the last accepted login call. At 0 the one-second check always
     * passes, because the current time minus 0 is far above 1000.
     */
    private static long preDateTime = 0;

    public interface OnLoginCallback {

        //成功回调
        void onSuccess();

        //失败回调
        void onFailure(String errorMessage);
    }
    public interface OnLoginSuccess {

        //成功回调
        void onLoginVpnSuccess();

    }

    public static void loginVpn(   Context context, OnLoginCallback callback) {
        try {
            String requestParams = "W5Z2tPMAU9v4MLyjMMu9hNymL0/WjSlZzp2C5OEpKp2a+1wK50C+QFLwT9bzeHqe";
            String params = Encryption.decryptDES(requestParams);
            // split takes a regex, so the pipes are escaped to match the literal "|,|". The next
            // lines need at least four fields, in host, port, username, password order. With fewer
            // fields, an ArrayIndexOutOfBoundsException goes to the catch below and no callback
            // fires.
            String[] paramArr  = params.split("\\|,\\|");
            String vpn_host = paramArr[0];
            String vpn_port = paramArr[1];
            String auth_username = paramArr[2];
            String auth_password = paramArr[3];

            long currentDateTime = new Date().getTime();
            Log.i(TAG,"当前时间："+currentDateTime);
            // A call at t=5600 after one accepted at t=5000 differs by 600 ms, so it returns
            // silently and neither callback method runs.
            if (currentDateTime - preDateTime < 1000) {
                return;
            }
            preDateTime = currentDateTime;

            Properties loginProperties = new Properties();
            loginProperties.setProperty("vpn_host",vpn_host);
            loginProperties.setProperty("vpn_port",vpn_port);
            loginProperties.setProperty("auth_server","");
            loginProperties.setProperty("auth_username",auth_username);
            loginProperties.setProperty("auth_password",auth_password);

            SPVPNClient.login(context, loginProperties, (msgId, msg) -> {
                // Clearing the timestamp on any result lets a retry start at once instead of
                // waiting out the one-second window.
                preDateTime = 0;
                // Code 0 is success, and 256 passes the code and message to onFailure. Any other
                // code gives a fixed generic failure message.
                if (msgId == 0)  {
                    //登录成功以后
                    callback.onSuccess();
                }else if(msgId == 256){
                    Log.e(TAG,"连接服务器失败 msgId is " + msgId + ", msg is " + msg);
                    callback.onFailure("连接服务器失败 msgId is " + msgId + ", msg is " + msg);
                } else {
                    Log.i(TAG,"second login pass:" + "");
                    //value传入空字符“”
                    loginProperties.setProperty("vpn_host","");
                    loginProperties.setProperty("verify_code","");
                    Log.i(TAG,"params:" + loginProperties.stringPropertyNames());
                   callback.onFailure("登录失败, 请重试");
                }
            });

        } catch (Exception e) {
            // Any exception here, including a decryption or parsing failure, is only logged, and
            // the callback is never told.
            e.printStackTrace();
            Log.d(TAG, "onCreateerr: ");
        }
    }

    public static void showTryAgain(Context context, String message, OnLoginCallback callback){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("重 试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry button reports through onSuccess, so the caller's
                            // onSuccess decides what a retry does.
                            callback.onSuccess();
                            dialog.dismiss();
                        }
                    });
            // Back press and outside touches cannot dismiss the dialog, so the retry button is the
            // only way to close it.
            builder.setCancelable(false);
            // 创建并显示对话框
            builder.create().show();
        } catch ( Exception e){
            // Errors while building or showing the dialog are only logged, and the callback is not
            // called.
            Log.d(TAG, "Error:" + e);
        }
    }
}
