/*
 * Sends each log call to Android's log when that level's switch is on, and hands every call to one
 * shared DebugLogger. The DebugLogger appends a timestamped line to its file only between start
 * and stop, and only while fileEnabled is set. Errors reach Android's log with no switch; the
 * other levels are gated.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each level has its switch, and while the DebugLogger runs with fileEnabled set,
 * every line is also written to its file.
 */
public class Logger {

    /** Debug output. */
    public static boolean enabled = false;
    public static boolean infoEnabled = false;
    public static boolean warnEnabled = true;
    public static boolean traceEnabled = false;
    public static boolean fileEnabled = false;
    public static boolean dbEnabled = false;

    /**
     * The single file sink that every level method writes through; its writer is the only file
     * state.
     */
    private static final DebugLogger debugLogger = new DebugLogger();

    public static DebugLogger getDebugLogger() {
        return debugLogger;
    }

    public static void log(String tag, String message) {
        // log and debug share the enabled switch; the file write below runs regardless, subject
        // only to the DebugLogger's own checks.
        if (enabled)
            Log.v(tag, String.valueOf(message));
        debugLogger.write("V", tag, message, null);
    }

    public static void debug(String tag, String message) {
        if (enabled)
            Log.d(tag, String.valueOf(message));
        debugLogger.write("D", tag, message, null);
    }

    public static void info(String tag, String message) {
        if (infoEnabled)
            Log.i(tag, String.valueOf(message));
        debugLogger.write("I", tag, message, null);
    }

    public static void warn(String tag, String message) {
        if (warnEnabled)
            Log.w(tag, String.valueOf(message));
        debugLogger.write("W", tag, message, null);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable error) {
        // Error has no switch, so it always reaches Android's log, with the stack trace when error
        // is non-null.
        Log.e(tag, String.valueOf(message), error);
        debugLogger.write("E", tag, message, error);
    }

    /** Writes the log to thingthingtalk_debug.log in its folder while it runs. */
    public static class DebugLogger {

        private Writer writer;

        public synchronized boolean isRunning() {
            return writer != null;
        }

        public File getLogDir(Context context) {
            File dir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and internal
            // storage is used then.
            return dir != null ? dir : context.getFilesDir();
        }

        public synchronized void start(Context context) {
            // A second start keeps the open writer instead of opening another one.
            if (writer != null)
                return;
            try {
                // The true opens in append mode, so each run adds to the earlier log; on failure
                // writer stays null and isRunning reports false.
                writer = new FileWriter(new File(getLogDir(context), "thingthingtalk_debug.log"), true);
            } catch (IOException e) {
                Log.e("Logger", "start - " + e.getMessage());
            }
        }

        public synchronized void stop() {
            if (writer == null)
                return;
            try {
                writer.close();
            } catch (IOException e) {
                Log.e("Logger", "stop - " + e.getMessage());
            }
            // Cleared even when close fails, so a later start opens a fresh writer.
            writer = null;
        }

        synchronized void write(String level, String tag, String message, Throwable error) {
            // Both conditions must hold; otherwise the line is dropped, not buffered for later.
            if (writer == null || !fileEnabled)
                return;
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // Line layout: time, level letter, slash, tag, colon, message, then the stack
                // trace on following lines when error is set.
                writer.write(time + " " + level + "/" + tag + ": " + message
                        + (error != null ? "\n" + Log.getStackTraceString(error) : "") + "\n");
                // Flushed per line so the file holds every line written up to a crash.
                writer.flush();
            } catch (IOException e) {
                Log.e("Logger", "write - " + e.getMessage());
            }
        }
    }
}
