package com.velrolia.yangnong.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velrolia.yangnong.R;

public class SystemUtils {

    /**
     * Shows a dialog that offers to open a settings page: this app's details page (its
     * permissions) when isAppSettings is true, otherwise the page of settingsAction. Returns the
     * dialog shown, or null when there is no activity to show it on.
     */
    public static AlertDialog IsToSet(Activity activity, String settingsAction, String title, String message,
                                      boolean isAppSettings) {
        if (activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (isAppSettings) {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                        } else {
                            intent = new Intent(settingsAction);
                        }
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
