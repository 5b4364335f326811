// Stand-in for the Umeng push SDK's com.umeng.message.PushAgent (not served), together with the
// push service it talks to. register answers with a device token kept for the install (made once,
// stored in the app's preferences). deliver stands for the push server: it hands a message, given
// as the JSON that UMessage parses, to the registered message handler.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private volatile UmengMessageHandler messageHandler = new UmengMessageHandler();

    private PushAgent(Context context) {
        this.context = context;
    }

    /** One agent per application. */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    /** Notifications are always posted here, in the foreground too: nothing to set. */
    public void setNotificationOnForeground(boolean show) {
    }

    /** The stand-in builds its notification in code and looks up no resources: nothing to set. */
    public void setResourcePackageName(String packageName) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * The stand-in's notification opens the app's click activity, which dispatches the tap itself,
     * so this handler is not kept.
     */
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }

    public void register(UPushRegisterCallback callback) {
        SharedPreferences sp = context.getSharedPreferences("upush_standin", Context.MODE_PRIVATE);
        String token = sp.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_token", token).apply();
        }
        callback.onSuccess(token);
    }

    /** App-start statistics go to the Umeng service, which is not here: nothing to do. */
    public void onAppStart() {
    }

    /** The push server's entry point: a "custom" message goes to dealWithCustomMessage, any other to dealWithNotificationMessage. */
    public void deliver(String messageJson) throws JSONException {
        UMessage msg = new UMessage(new JSONObject(messageJson));
        if ("custom".equals(msg.display_type)) {
            messageHandler.dealWithCustomMessage(context, msg);
        } else {
            messageHandler.dealWithNotificationMessage(context, msg);
        }
    }
}
