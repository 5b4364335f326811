// Stand-in for the Umeng/Agoo Xiaomi push channel, org.android.agoo.xiaomi.MiPushRegistar (not
// served). There is no vendor push service here: messages come through the default channel
// (PushAgent), so register only logs.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "vendor channel not available, default channel used for " + context.getPackageName() + " (" + appId + ")");
    }
}
