package com.velrolia.yangnong.utils;

import android.app.Application;

/**
 * Dialog set-up at application start. The app's dialogs (Kongzue MessageDialog, AlertDialog) are
 * shown on activities, so this keeps only the application.
 */
public class DialogUtils {

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }
}
