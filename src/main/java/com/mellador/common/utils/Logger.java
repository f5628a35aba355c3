/*
 * Debug logging behind one global switch, on by default; setEnabled(false) silences later log
 * calls.
 */
package com.mellador.common.utils;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
