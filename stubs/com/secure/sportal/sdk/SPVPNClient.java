// Stand-in for the SecureSportal VPN SDK's com.secure.sportal.sdk.SPVPNClient (not served),
// together with the VPN gateway, which can't be had here. login checks vpn_host, vpn_port,
// auth_username and auth_password and then tries a TCP connection to vpn_host:vpn_port (off the
// main thread): it answers 0 when the gateway there accepts it (the session is then online),
// 256 when it can't be reached, 1 when the user name or password is missing. Answers arrive on
// the main thread. The tunnel itself (a VpnService) is not built: startVPNTunnel only records it.
package com.secure.sportal.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.secure.sportal.entry.SPOnlineInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class SPVPNClient {

    public interface LoginCallback {

        void onLoginMessage(int msgId, String msg);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static volatile SPOnlineInfo onlineInfo;

    public static SPOnlineInfo getOnlineInfo() {
        return onlineInfo;
    }

    /** The gateway's resources are reached through the tunnel, so an online session needs it. */
    public static boolean needsVPNTunnel() {
        return onlineInfo != null;
    }

    public static void startVPNTunnel(Context context, boolean fullRoute, int flags) {
        Log.i("SPVPNClient", "tunnel to " + onlineInfo + " (no VpnService in the stand-in)");
    }

    public static void login(Context context, Properties params, final LoginCallback callback) {
        final String host = params.getProperty("vpn_host");
        final String port = params.getProperty("vpn_port");
        final String user = params.getProperty("auth_username");
        final String password = params.getProperty("auth_password");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int msgId;
                String msg;
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                    msgId = 1;
                    msg = "auth_username and auth_password are required";
                } else {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), CONNECT_TIMEOUT_MS);
                        onlineInfo = new SPOnlineInfo(user, host + ":" + port);
                        msgId = 0;
                        msg = "online at " + host + ":" + port;
                    } catch (Exception e) {
                        msgId = 256;
                        msg = "gateway " + host + ":" + port + " unreachable: " + e;
                    }
                }
                final int id = msgId;
                final String text = msg;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoginMessage(id, text);
                    }
                });
            }
        }).start();
    }
}
