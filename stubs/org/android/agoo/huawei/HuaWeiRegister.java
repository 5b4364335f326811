// Stand-in for the Umeng/Agoo Huawei push channel, org.android.agoo.huawei.HuaWeiRegister (not
// served). There is no vendor push service here: messages come through the default channel
// (PushAgent), so register only logs.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {

    public static void register(Application application) {
        Log.i("HuaWeiRegister", "vendor channel not available, default channel used for " + application.getPackageName());
    }
}
