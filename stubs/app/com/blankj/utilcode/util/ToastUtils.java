package com.blankj.utilcode.util;

import android.widget.Toast;

/**
 * Stand-in for utilcode's ToastUtils (served only as an AAR that cannot load here): a real toast.
 */
public final class ToastUtils {

    public static void showLong(CharSequence text) {
        Toast.makeText(ActivityUtils.getApp(), text, Toast.LENGTH_LONG).show();
    }
}
