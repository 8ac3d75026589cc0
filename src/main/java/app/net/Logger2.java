/*
 * Routes every logging call through one private write method. That method drops the message when
 * the static switch is off and otherwise prints it to logcat at the chosen priority. The many
 * public names differ only in priority and tag.
 */
package app.net;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under the tag given, or "CarDVR", and only while
 * debug output is on (CCKit.init turns it on). The several names are the forms the screens call.
 */
public class Logger2 {
    private static final String TAG = "CarDVR";
    /**
     * Static, so one switch governs every caller. It starts true, so messages are logged even
     * before setDebug is first called.
     */
    private static boolean debug = true;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Every public method ends here, so the switch and the null handling live in one place.
     */
    private static void write(int priority, String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" instead of passing null on
            // to Log.println.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    /**
     * log, debug, debugTagged, logWithTag, logDebug, logMessage and print all write at DEBUG. Only
     * verbose and trace use VERBOSE.
     */
    public static void log(String msg) { write(Log.DEBUG, TAG, msg); }
    public static void log(String tag, String msg) { write(Log.DEBUG, tag, msg); }
    public static void debug(String msg) { write(Log.DEBUG, TAG, msg); }
    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg); }
    public static void info(String msg) { write(Log.INFO, TAG, msg); }
    public static void info(String tag, String msg) { write(Log.INFO, tag, msg); }
    public static void warn(String msg) { write(Log.WARN, TAG, msg); }
    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg); }
    public static void error(String msg) { write(Log.ERROR, TAG, msg); }
    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg); }
    public static void verbose(String msg) { write(Log.VERBOSE, TAG, msg); }
    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg); }
    public static void trace(String tag, String msg) { write(Log.VERBOSE, tag, msg); }
    public static void debugTagged(String tag, String msg) { write(Log.DEBUG, tag, msg); }
    public static void infoTagged(String tag, String msg) { write(Log.INFO, tag, msg); }
    public static void warnTagged(String tag, String msg) { write(Log.WARN, tag, msg); }
    public static void logWithTag(String tag, String msg) { write(Log.DEBUG, tag, msg); }
    public static void logInfo(String msg) { write(Log.INFO, TAG, msg); }
    public static void logDebug(String msg) { write(Log.DEBUG, TAG, msg); }
    public static void logError(String msg) { write(Log.ERROR, TAG, msg); }
    public static void logMessage(String msg) { write(Log.DEBUG, TAG, msg); }
    public static void print(String msg) { write(Log.DEBUG, TAG, msg); }
}
