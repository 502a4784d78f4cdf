package app.location.report;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the location library: each line goes to logcat and to the in-memory log that a
 * transaction sends with its error report (getLogs); while file logging is on, also to the file
 * geocomplylog_<transaction id> in the app's files folder. Levels: 0 verbose, 1 info, 2 warning,
 * 3 error. Messages with arguments are MessageFormat patterns ({0}, {1}, ...).
 */
public final class GeoLogger {
    private static final String TAG = "GeoLogger";
    private static final GeoLogger instance = new GeoLogger();
    private static final String[] LEVELS = {"V", "I", "W", "E"};

    private final StringBuilder logs = new StringBuilder();
    private File logFile;

    public static GeoLogger getInstance() {
        return instance;
    }

    public static void logInfo(String message) {
        instance.log(1, false, message);
    }

    public static void logWarn(String message) {
        instance.log(2, false, message);
    }

    public static void logError(String message) {
        instance.log(3, false, message);
    }

    public static void logInfoWithTag(String tag, String message) {
        instance.log(1, false, tag + ": " + message);
    }

    public static void logInfoFormatted(String pattern, Object... args) {
        instance.log(1, true, pattern, args);
    }

    public static void logWarnFormatted(String pattern, Object... args) {
        instance.log(2, true, pattern, args);
    }

    public static void logThrowable(Throwable t, String pattern, Object... args) {
        instance.log(3, true, pattern, args);
        if (t != null) {
            instance.log(3, false, Log.getStackTraceString(t));
        }
    }

    public static String markEmpty(String value) {
        return value == null || value.isEmpty() ? "<empty>" : value;
    }

    // Starts (on) or ends (off) the log file of a transaction.
    public static void setFileLogging(boolean on, String transactionId) {
        synchronized (instance) {
            Context context = AppContext.get();
            instance.logFile = on && context != null ? new File(context.getFilesDir(), "geocomplylog_" + transactionId) : null;
        }
    }

    public static String getLogs() {
        synchronized (instance) {
            return instance.logs.toString();
        }
    }

    public static void reset() {
        synchronized (instance) {
            instance.logs.setLength(0);
        }
    }

    public void log(int level, boolean format, String message, Object... args) {
        String text = format && args != null ? MessageFormat.format(message, args) : message;
        int lvl = Math.max(0, Math.min(3, level));
        Log.println(new int[]{Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR}[lvl], TAG, text);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + LEVELS[lvl] + " " + text + "\n";
        synchronized (this) {
            logs.append(line);
            if (logFile != null) {
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.write(line);
                } catch (IOException e) {
                    Log.w(TAG, "Can not write the log file " + logFile.getName(), e);
                }
            }
        }
    }
}
