package com.kakao.util.helper.log;

import android.util.Log;

/** Stand-in for the Kakao SDK's logger (not served here). */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
