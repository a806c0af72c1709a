/*
 * Writes SDK messages to the Android log under one fixed tag and forwards internal errors to the
 * shared container. Only the e methods and publicLog write anything; the v, d and logTime methods
 * have empty bodies, and enabled returns false.
 */
package com.normezo.sdk;

import android.util.Log;

/*
 * Logging class.
 * 
 * Wraps Android Log class.
 * TAG name is const.
 */

public final class NormeZoLogger {

    private static final String TAG = "NormeZoLogger";
    public static final char LOG_MSG_SEPARATOR = '-';

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    private static void v(String msg) {
    }

    private static void v(String msg, Throwable t) {
    }

    public static void d(String msg) {
    }

    public static void d(Throwable t) {
    }

    public static void d(String msg, Throwable t) {
    }

    public static void innerErrorLog(Throwable e) {
        innerErrorLog((String) null, e);
    }

    public static void innerErrorLog(String msg) {
        innerErrorLog(msg, (Throwable) null);
    }

    /**
     * Wraps the message and throwable in an error entry and passes it to the container's report
     * whether or not a throwable is given; the v calls before it produce no output.
     */
    public static void innerErrorLog(String msg, Throwable e) {

        final NormeZoErrorEntry error = new NormeZoErrorEntry(msg, e);

        if (e == null) {
            v(msg);
        } else {
            v(msg, e);
        }

        NormeZoContainer.getInstance().report(error);
    }

    /**
     * Writes only when the container's settings enable logging. Any throwable from reaching the
     * container or its settings is swallowed, so a log call never fails its caller.
     */
    static void publicLog(final String msg) {
        try {
            if (NormeZoContainer.getInstance().getSettings().isLoggingEnabled()) {
                Log.v(TAG, msg);
            }
        } catch (Throwable ignore) {
        }
    }

    static void logTime(String tag, long startTime) {
    }

    public static boolean enabled() {
        return false;
    }
}
