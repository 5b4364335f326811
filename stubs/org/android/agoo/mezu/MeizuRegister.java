// Stand-in for the Umeng/Agoo Meizu push channel, org.android.agoo.mezu.MeizuRegister (not
// served). There is no vendor push service here: messages come through the default channel
// (PushAgent), so register only logs.
package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
        Log.i("MeizuRegister", "vendor channel not available, default channel used for " + context.getPackageName() + " (" + appId + ")");
    }
}
