// Stand-in for xUtils 2 (com.lidroid.xutils): logging through android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    /**
     * The tag is fixed here, where xUtils builds it from the calling class, method and line.
     */
    private static final String TAG = "LogUtils";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
