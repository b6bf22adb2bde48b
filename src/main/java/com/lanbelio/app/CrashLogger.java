package com.lanbelio.app;

import android.util.Log;

/**
 * Remembers the screen and the action the user is on, and logs them with any uncaught exception
 * before handing it on to the handler that was installed before.
 */
public final class CrashLogger {
    private static final String TAG = "LanbelioCrash";
    private static volatile String screen = "";
    private static volatile String action = "";
    private static boolean installed;

    private CrashLogger() {
    }

    public static void updateScreen(String value) {
        screen = value;
        install();
    }

    public static void updateAction(String value) {
        action = value;
        install();
    }

    private static synchronized void install() {
        if (installed) return;
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(TAG, "Crash on screen " + screen + " during " + action + " in " + thread.getName(), error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
