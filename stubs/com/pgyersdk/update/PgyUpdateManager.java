// Stand-in for the Pgyer SDK's com.pgyersdk.update.PgyUpdateManager (not served), together with
// the update service it asks. The newest published version is the stand-in's own setting, the
// Java system properties
//   pgyer.update.versionCode   the newest versionCode (an integer)
//   pgyer.update.releaseNote   its release note (may be absent)
// register() compares it with the running app's versionCode and answers on the main thread, as
// a network answer would arrive: onUpdateAvailable when the setting is newer, onNoUpdateAvailable
// when not, checkUpdateFailed when the setting is absent or not a number.
package com.pgyersdk.update;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.pgyersdk.update.javabean.AppBean;

public class PgyUpdateManager {

    public static class Builder {

        private UpdateManagerListener listener;

        /** The stand-in shows no dialog of its own, so whether it would force is moot. */
        public Builder setForced(boolean forced) {
            return this;
        }

        /** The stand-in shows no dialog of its own, so there is no retry button. */
        public Builder setUserCanRetry(boolean userCanRetry) {
            return this;
        }

        /** The stand-in downloads no APK, so there is none to delete. */
        public Builder setDeleteHistroyApk(boolean deleteHistoryApk) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public void register() {
            final UpdateManagerListener l = listener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int newest;
                    int current;
                    try {
                        newest = Integer.parseInt(System.getProperty("pgyer.update.versionCode"));
                        // The SDK finds the app through the process's application.
                        Application app = (Application) Class.forName("android.app.ActivityThread")
                                .getMethod("currentApplication").invoke(null);
                        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                        current = info.versionCode;
                    } catch (Exception e) {
                        l.checkUpdateFailed(e);
                        return;
                    }
                    if (newest > current) {
                        l.onUpdateAvailable(new AppBean(System.getProperty("pgyer.update.releaseNote")));
                    } else {
                        l.onNoUpdateAvailable();
                    }
                }
            });
        }
    }
}
