/*
 * Logs every message at Android's info level under its tag.
 */
package com.quadarix.middleware.log;

import android.util.Log;

public class MLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
