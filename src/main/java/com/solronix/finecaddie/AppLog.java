package com.solronix.finecaddie;

import android.os.Binder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link #debug} {@link #error} {@link #info}
 * <p>
 * 각 우선순위별로 로그를 출력하고, 설정에 따라 파일로 기록한다.
 */

public class AppLog {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
    private static final Date date = new Date();

    public static boolean fileLogging = false;
    public static boolean enabled = false;

    private static Logger logger;

    public static void debug(String tag, String msg) {
        if(enabled) {
            Log.d(tag, msg);
            if (logger != null && fileLogging) {
                logger.log(Level.INFO, String.format("D/(%5d:%5d)%s: %s\n", Binder.getCallingPid(),
                        android.os.Process.myTid(), tag, msg));
            }
        }
    }

    public static void verbose(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
            if (logger != null && fileLogging) {
                logger.log(Level.SEVERE, String.format(Locale.getDefault(), "E/(%5d:%5d)%s: %s\n", Binder.getCallingPid(),
                        android.os.Process.myTid(), tag, msg));
            }
        }
    }

    public static void info(String tag, String msg) {
        if(enabled) {
            Log.i(tag, msg);
            if (logger != null && fileLogging) {
                logger.log(Level.INFO, String.format("I/(%5d:%5d)%s: %s\n", Binder.getCallingPid(),
                        android.os.Process.myTid(), tag, msg));
            }
        }
    }
}
