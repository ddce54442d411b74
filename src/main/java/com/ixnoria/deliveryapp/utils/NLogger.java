/*
 * Appends timestamped lines to a text file in a folder under the external storage root. The
 * storage path and mount state are read once, when the class loads, and addRecordToLog uses them
 * on every call. Each call opens, writes and closes the file itself, so no stream stays open
 * between calls.
 */
package com.ixnoria.deliveryapp.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;

public class NLogger {
    private static final String PROJECT_NAME = "VIVA";
    private static final String TAG = "NLogger." + PROJECT_NAME;
    private static final String DIR_STRING = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String FILE_NAME = "log";
    private static boolean sIsExternalStorageAvailable = false;
    private static boolean sIsExternalStorageWriteable = false;
    public static FileHandler logger = null;
    /**
     * Captured at class load, so a card that is mounted or removed later is not seen by
     * addRecordToLog until the process restarts.
     */
    private static String sState = Environment.getExternalStorageState();

    public static void LOG_I(String str, String msg) {
    }

    public static void LOG(String str, String msg) {
    }


    public static void addRecordToLog(String message) {
        if (Environment.MEDIA_MOUNTED.equals(sState)) {
            sIsExternalStorageWriteable = true;
            sIsExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sState)) {
            sIsExternalStorageAvailable = true;
            sIsExternalStorageWriteable = false;
        } else {
            sIsExternalStorageWriteable = false;
            sIsExternalStorageAvailable = false;
        }

        File dir = new File(DIR_STRING + "/" + PROJECT_NAME);

        // Nothing is written unless storage was mounted read-write; with a read-only or absent
        // card the call does nothing, and I/O errors below are printed and dropped.
        if (Environment.MEDIA_MOUNTED.equals(sState)) {
            // Do something for external storage only
            if (!dir.exists()) {
                Log.d(TAG, "Dir created ");
                dir.mkdirs();
            }
            File logFile = new File(DIR_STRING + "/" + PROJECT_NAME + "/" + FILE_NAME + ".txt");
            if (!logFile.exists()) {
                try {
                    Log.d(TAG, "File created ");
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            BufferedWriter buf;
            try {
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.ENGLISH).format(new Date());
                // The true flag opens the file in append mode, so each record lands after the
                // earlier ones; the timestamp has minute precision plus a zone offset such as
                // +0530.
                buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(timeStamp).append(" ").append(message);
                buf.newLine();
                buf.flush();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
