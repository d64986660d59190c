// Stand-in for Crashlytics, which no registry here serves.
// Crash reporting is not available: start only logs that fact.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/** Crash reporting entry point. */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Logs that crash reporting is not available in this build. */
    public static void start(Context context) {
        Log.i(TAG, "Crash reporting is not available here; nothing will be reported.");
    }
}
