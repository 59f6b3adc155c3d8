// Stand-in for the OneSignal push SDK, which is not served here: it keeps its settings and
// reaches no network.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum LOG_LEVEL { NONE, VERBOSE }

    private static LOG_LEVEL logLevel = LOG_LEVEL.NONE;
    private static LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;
    private static Context context;
    private static String appId;

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
        // Only stored here; the SDK applies these levels to its logging output.
        OneSignal.logLevel = logLevel;
        OneSignal.visualLogLevel = visualLogLevel;
    }

    /** Initialises the SDK with the application's context. */
    public static void k(Context context) {
        OneSignal.context = context.getApplicationContext();
    }

    /** Sets the app id that pushes would be addressed to. */
    public static void g(String appId) {
        OneSignal.appId = appId;
    }
}
