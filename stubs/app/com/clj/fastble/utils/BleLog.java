package com.clj.fastble.utils;

import android.util.Log;

/**
 * Stand-in for FastBle's BleLog (FastBle is not served here).
 */
public final class BleLog {

    public static void e(String msg) {
        Log.e("FastBle", msg);
    }
}
