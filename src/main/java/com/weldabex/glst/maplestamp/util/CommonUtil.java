/*
 * Small helpers: two one-shot delayed runners, one on a timer thread and one on the main looper,
 * and a stream-to-file copy that downloadFromUrl and AppDataManager's asset copy both use.
 */
package com.weldabex.glst.maplestamp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.weldabex.glst.maplestamp.ESLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/** Common utilities.
 */
public class CommonUtil {
    private CommonUtil(){}

    /** Runs once off the UI thread after delay ms. */
    public static void timer_once(final Runnable runnable, long delay) {
        // A daemon timer, so its thread doesn't keep the JVM alive; cancelling it inside run ends
        // that thread after the single run.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runnable.run();
            }
        }, delay);
    }

    /** Runs once on the activity's UI thread after delay ms. */
    public static void timer_once_uithread(Activity activity, Runnable runnable, long delay) {
        new Handler(activity.getMainLooper()).postDelayed(runnable, delay);
    }

    /** Writes in into file, making its folders, and closes in. */
    public static void saveFile(InputStream in, File file) throws IOException {
        // Creates any missing folders first; the mkdirs result isn't checked, so a folder that
        // can't be made shows up as FileOutputStream throwing.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            // read gives -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write throws, and the exception still
            // reaches the caller.
            out.close();
            in.close();
        }
    }

    /** Downloads url into fileName; false on any failure. */
    public static boolean downloadFromUrl(Context context, String url, String fileName) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Reading the code sends the request; any status but 200 returns false without
            // creating the file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            saveFile(conn.getInputStream(), new File(fileName));
            return true;
        } catch (Exception e) {
            ESLog.e("downloadFromUrl : " + url, e);
            return false;
        } finally {
            // Runs on every path, including the early false and the exception.
            if (conn != null) conn.disconnect();
        }
    }
}
