package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash reporter: writes what it is given to the log.
 */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        // This stub only logs the exception, while Crashlytics records it as a non-fatal issue.
        Log.w("Crashlytics", "exception", throwable);
    }
}
