/*
 * Static logging helpers that write to Logcat only while enabled is true. They also write to
 * rotating files once startFileLogging has created the file logger and fileLogging is true. Each
 * file line carries a level letter, the calling process id and thread id, the tag and the message,
 * and is prefixed by the record's time.
 */
package com.solronix.finecaddie;

import android.os.Binder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * {@link #debug} {@link #error} {@link #info}
 * <p>
 * 각 우선순위별로 로그를 출력하고, 설정에 따라 파일로 기록한다.
 */

public class AppLog {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
    /**
     * Shared by every formatted record. The formatter locks on this object because
     * SimpleDateFormat and the reused Date are not safe for concurrent use.
     */
    private static final Date date = new Date();

    public static boolean fileLogging = false;
    public static boolean enabled = false;

    private static Logger logger;

    /** From now on the lines also go to files in dir (finelog0.txt, ...), each after its time. */
    public static void startFileLogging(String dir) {
        try {
            new File(dir).mkdirs();
            // %g is the generation number: up to five files of about 1 MB each, with finelog0.txt
            // holding the newest. Append mode keeps earlier contents across restarts.
            FileHandler handler = new FileHandler(dir + File.separator + "finelog%g.txt", 1024 * 1024, 5, true);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    synchronized (date) {
                        date.setTime(record.getMillis());
                        return dateFormat.format(date) + record.getMessage();
                    }
                }
            });
            logger = Logger.getAnonymousLogger();
            // Without parent handlers, records go only to the file and not also to the root
            // logger's console handler.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
        } catch (IOException e) {
            Log.e("AppLog", "no file logging: " + e);
        }
    }

    public static void debug(String tag, String msg) {
        if(enabled) {
            Log.d(tag, msg);
            if (logger != null && fileLogging) {
                // Binder.getCallingPid returns the process's own id when not inside an incoming
                // binder call. %5d pads both ids to width five, so pid 812 prints as '  812'.
                logger.log(Level.INFO, String.format("D/(%5d:%5d)%s: %s\n", Binder.getCallingPid(),
                        android.os.Process.myTid(), tag, msg));
            }
        }
    }

    public static void verbose(String tag, String msg) {
        // Verbose messages go through debug, so they appear at debug level.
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
