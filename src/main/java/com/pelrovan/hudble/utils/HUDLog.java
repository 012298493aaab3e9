/*
 * Forwards each call to the android.util.Log method of the same level, but only while the static
 * IS_DEBUG flag is true. The flag is public, can be changed, and applies to every caller at once.
 */
package com.pelrovan.hudble.utils;

import android.util.Log;

/**
 * The SDK's log; silent unless IS_DEBUG is set (HUDBluetoothSDK.setDebug).
 */
public class HUDLog {
    public static boolean IS_DEBUG = false;

    public static void d(String tag, String msg) {
        if (IS_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (IS_DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IS_DEBUG) {
            Log.e(tag, msg);
        }
    }
}
