package com.dorbevan.blenavi.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager

object StatusBarUtils {
    /**
     * Lets the window draw the status bar background itself, so the colour set on it shows.
     */
    fun compatStatsusBar(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }
}
