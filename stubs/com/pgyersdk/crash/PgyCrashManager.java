// Stand-in for the Pgyer SDK's com.pgyersdk.crash.PgyCrashManager (not served). The Pgyer crash
// service is not here: register installs an uncaught-exception handler that logs the crash and
// then passes it on to the handler that was there before.
package com.pgyersdk.crash;

import android.util.Log;

public class PgyCrashManager {

    public static void register() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("PgyCrashManager", "crash in " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
