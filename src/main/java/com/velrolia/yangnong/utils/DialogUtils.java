package com.velrolia.yangnong.utils;

import android.app.Application;

/**
 * Dialog set-up at application start. The app's dialogs (Kongzue MessageDialog, AlertDialog) are
 * shown on activities and need no set-up, so init does nothing.
 */
public class DialogUtils {

    public static void init(Application application) {
    }
}
