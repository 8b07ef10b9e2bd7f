/*
 * Sends messages to Android's log under one tag, and each Logger method writes only when the
 * shared logLevel reaches its threshold. Static helpers add warning or error marks to a message
 * and build box-drawn headers and rows. Every call reads logLevel afresh, so setLogLevel changes
 * the output for all callers at once.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

public class TSLog {

    private static final String TAG = "TSLog";
    private static final String RULE = "════════════════════════════════════════════════";

    // 0 logs nothing, 1 errors, 2 warnings, 3 info, 4 debug, 5 everything
    private static int logLevel = 5;
    private static int maxHistory;

    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String message) {
            if (logLevel >= 4) Log.d(TAG, message);
        }

        public void info(String message) {
            if (logLevel >= 3) Log.i(TAG, message);
        }

        public void warn(String message) {
            if (logLevel >= 2) Log.w(TAG, message);
        }

        public void error(String message) {
            if (logLevel >= 1) Log.e(TAG, message);
        }

        public void error(String message, Throwable error) {
            if (logLevel >= 1) Log.e(TAG, message, error);
        }
    }

    /**
     * There is no range check: levels above 5 act like 5, and 0 or below silences everything.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    /**
     * The leading newline starts the box on its own line, and boxRow lines continue it.
     */
    public static String header(String title) {
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }
}
