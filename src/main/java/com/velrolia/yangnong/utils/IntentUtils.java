package com.velrolia.yangnong.utils;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /**
     * Whether some activity on the device can handle the intent.
     */
    public static boolean isIntentValid(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
