// Stand-in for the Umeng/Agoo Oppo push channel, org.android.agoo.oppo.OppoRegister (not
// served). There is no vendor push service here: messages come through the default channel
// (PushAgent), so register only logs.
package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "vendor channel not available, default channel used for " + context.getPackageName() + " (" + appKey + ")");
    }
}
