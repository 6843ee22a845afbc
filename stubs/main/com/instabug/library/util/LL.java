// Stand-in for the Instabug SDK's LL: its log lines, through android.util.Log.
package com.instabug.library.util;

import android.util.Log;

public class LL {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
