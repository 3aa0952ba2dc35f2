/*
 * Wrappers over android.util.Log that write verbose, debug and error lines under the single tag
 * LyLog.
 */
package com.brirator.core.log;

import android.util.Log;

public class LyLog {

    private static final String TAG = "LyLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
