/*
 * Wraps android.util.Log behind a compile-time RELEASE switch. While RELEASE is true, nearly every
 * method returns 0 and writes nothing. The two error overloads that take a Throwable and println
 * always reach the system log. One-argument forms use the fixed tag. Forms that take a tag wrap it
 * in square brackets, except the three-argument error form, which passes the tag through as given.
 */
package com.weldabex.glst.maplestamp;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Log Library
 */
public class ESLog {
    /**
     * A constant, so every gated branch below is settled when compiled, and switching logging on
     * means changing this value.
     */
    private static final boolean RELEASE = true;
    private static final String TAG = "MapleStamp";
    private ESLog(){}

    /**
     * These match android.util.Log's priority numbers, so they can be passed straight to println.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    public static int v(String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.v(TAG, msg);
    }

    /**
     * The caller's tag is bracketed before logging, for example "Net" becomes "[Net]".
     */
    public static int v(String tag, String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.v("[" + tag + "]", msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (RELEASE)
            return 0;
        else
            return Log.v("[" + tag + "]", msg, tr);
    }

    public static int d(String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.d(TAG, msg);
    }

    public static int d(String tag, String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.d("[" + tag + "]", msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (RELEASE)
            return 0;
        else
            return Log.d("[" + tag + "]", msg, tr);
    }

    public static int i(String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.i(TAG, msg);
    }

    public static int i(String tag, String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.i("[" + tag + "]", msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (RELEASE)
            return 0;
        else
            return Log.i("[" + tag + "]", msg, tr);
    }

    public static int w(String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.w(TAG, msg);
    }

    public static int w(String tag, String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.w("[" + tag + "]", msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (RELEASE)
            return 0;
        else
            return Log.w("[" + tag + "]", msg, tr);
    }

    public static int w(String msg, Throwable tr) {
        if (RELEASE)
            return 0;
        else
            return Log.w(TAG, msg, tr);
    }

    /**
     * Not gated by RELEASE, so exceptions reported through this overload are logged in every
     * build, under the fixed tag.
     */
    public static int e(String msg, Throwable tr) {
        return Log.e(TAG, msg, tr);
    }

    public static int e(String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.e(TAG, msg);
    }

    public static int e(String tag, String msg) {
        if (RELEASE)
            return 0;
        else
            return Log.e("[" + tag + "]", msg);
    }

    /**
     * Also not gated by RELEASE. Unlike the other tag forms, the tag is passed through without
     * brackets.
     */
    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    /**
     * Returns an empty string for null rather than throwing. Otherwise it prints the full trace
     * into a StringWriter and returns the text.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Passes straight to Log.println with no RELEASE check and no tag bracketing.
     */
    public static int println(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }
}
