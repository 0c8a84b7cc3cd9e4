// Stand-in for the Crashlytics crash-reporting service, which no registry here serves:
// it only writes each non-fatal report to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
