/*
 * Sends log messages to the Android log and appends text to a file on external storage. Only
 * logError and logErrorWithThrowable reach Log.e, both building their text with joinMessage; the
 * debug, info and throwable-only methods have empty bodies and drop their arguments.
 * appendToLogFile works apart from the others and handles its own failures.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Array;

import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class Logger {

    private static final boolean DEBUG_ENABLED = false;
    private static final String LOG_SEPARATOR = " ";

    private Logger() {
    }

    public static void logThrowable(String tag, Throwable throwable, Object... args) {
    }

    public static void logDebug(String tag, Object... args) {
    }

    public static void logInfoWithThrowable(String tag, Throwable throwable, Object... args) {
    }


    public static void logErrorWithThrowable(String tag, Throwable throwable, Object... args) {
        Log.e(tag, joinMessage(args), throwable);
    }

    public static void logError(String tag, Object... args) {
        Log.e(tag, joinMessage(args));
    }

    /**
     * Each non-null part is followed by one space; null parts add nothing, and an array part has
     * its elements appended with no separator between them, so ("a", new int[]{1, 2}, null, 3)
     * gives "a 12 3 ".
     */
    private static String joinMessage(Object... parts) {
        StringBuilder builder = new StringBuilder();
        int count = parts.length;

        for (int index = 0; index < count; ++index) {
            Object part = parts[index];
            if (part != null) {
                if (part.getClass().isArray()) {
                    int length = Array.getLength(part);

                    for (int element = 0; element < length; ++element) {
                        Object value = Array.get(part, element);
                        builder.append(value);
                    }
                } else {
                    builder.append(String.valueOf(part));
                }

                builder.append(" ");
            }
        }

        return builder.toString();
    }

    public static void logInfo(String tag, Object... args) {
    }

    public static void appendToLogFile(String message) {
        try {
            // When the file is missing, the /SND/0001 directory is created under
            // getExternalStorageDirectory() before opening; FileWriter in append mode creates the
            // file if absent and otherwise adds to its end.
            StringBuilder storagePath = new StringBuilder(ExternalStorage.getStorageDir(1).getAbsolutePath()).append("/SND/0001/log.txt");
            File logFile = new File(storagePath.toString());
            if (!logFile.exists()) {
                storagePath = new StringBuilder(ExternalStorage.getExternalStorageDirectory().getAbsolutePath() + "/SND/0001");
                File logDir = new File(storagePath.toString());
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
            }

            Writer writer = new FileWriter(logFile, true);
            writer.append(message);
            writer.close();
        } catch (Exception e) {
            Log.v("Logger", "Exception msg = ", e);
        }
    }
}
