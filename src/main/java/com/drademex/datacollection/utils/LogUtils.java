/*
 * Gates android.util.Log behind one shared static flag: each i, d, e, v and w overload writes only
 * while isDebug is true, and the one-argument forms use the tag "LogUtils". The flag starts false,
 * so nothing is logged until setIsDebug(true) is called or isDebugVersion finds a debuggable
 * build.
 */
package com.drademex.datacollection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * log工具，可根据值控制是否发布
 *
 */
public class LogUtils {
    /**
     * Throwing here also blocks reflective instantiation; the class is used only through its
     * static members.
     */
    private LogUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * One process-wide switch read by every logging method; false until changed.
     */
    private static boolean isDebug = false;

    public static void setIsDebug(boolean isDebug) {
        LogUtils.isDebug = isDebug;
    }

    /**
     * Has a side effect: it overwrites isDebug with whether the FLAG_DEBUGGABLE bit is set in the
     * app's flags, replacing any value set through setIsDebug. Any exception, such as a null
     * context, leaves logging off and returns false.
     */
    public static boolean isDebugVersion(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            isDebug = false;
        }

        return isDebug;
    }

    public static void i(String msg) {
        if (!isDebug)
            return;
        Log.i("LogUtils", msg);
    }

    public static void i(String tag, String msg) {
        if (!isDebug)
            return;
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        if (!isDebug)
            return;
        Log.d("LogUtils", msg);
    }

    public static void d(String tag, String msg) {
        if (!isDebug)
            return;
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        if (!isDebug)
            return;

        Log.e("LogUtils", msg);
    }

    public static void e(String tag, String msg) {
        if (!isDebug)
            return;
        Log.e(tag, msg);
    }

    public static void v(String msg) {
        if (!isDebug)
            return;

        Log.v("LogUtils", msg);
    }

    public static void v(String tag, String msg) {
        if (!isDebug)
            return;
        Log.v(tag, msg);
    }

    public static void w(String msg) {
        if (!isDebug)
            return;

        Log.w("LogUtils", msg);
    }

    public static void w(String tag, String msg) {
        if (!isDebug)
            return;
        Log.w(tag, msg);
    }
}
