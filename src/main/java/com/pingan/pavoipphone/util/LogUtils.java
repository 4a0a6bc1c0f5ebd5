/*
 * Logging helpers: both log overloads print to standard output, while logToFile appends one INFO
 * record to a file through java.util.logging. logToDefaultFile picks the app's external "Log"
 * directory when external storage is mounted and the internal files directory otherwise, then
 * calls logToFile. The file methods report success as a boolean and log failures to logcat instead
 * of throwing.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogUtils {
    public static final String TAG = "LogUtils";

    /**
     * One shared logger; each logToFile call attaches its own handler only for the duration of
     * that call.
     */
    private static Logger logger = Logger.getLogger("com.pingan.pavoipphone");

    public static boolean logToFile(String filename, String msg) {
        logger.setLevel(Level.INFO);
        try {
            // Limit 256 KB, a count of 1 and append mode; "%g" in a pattern is the generation
            // number, which stays 0 with a single file.
            FileHandler fh = new FileHandler(filename, 256 * 1024, 1, true);
            fh.setLevel(Level.INFO);
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
            logger.info(msg);
            // Removing the handler before closing it keeps later records from reaching a closed
            // handler.
            logger.removeHandler(fh);
            fh.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        return false;
    }

    public static boolean logToDefaultFile(Context context, String msg) {
        File logFile = null;
        if (isExternalStorageAvailable()) {
            try {
                File dir = context.getExternalFilesDir("Log");

                if (!dir.exists())
                    dir.mkdirs();

                logFile = new File(dir, "DefaultLog_G%g.txt");

                if (logToFile(logFile.getAbsolutePath(), msg))
                    return true;
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
        } else {
            logFile = new File(context.getFilesDir(), "DefaultLog_G%g.txt");

            if (LogUtils.logToFile(logFile.getAbsolutePath(), msg))
                return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable() {
        return (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED));
    }

    public static void log(String tag, String msg) {
        System.out.println(String.format("%s: %s", tag, msg));
    }

    public static void log(String msg) {
        System.out.println(msg);
    }
}
