/*
 * Starts BleNaviService on any broadcast it receives, but only while the auto-start preference,
 * which defaults to true, is set.
 */
package com.dorbevan.blenavi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootCompleteReceiver : BroadcastReceiver() {
    val TAG = "BootCompleteReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        val intentService = Intent(context, BleNaviService::class.java)

        Log.d(TAG, "BootCompleteReceiver onReceive" + PrefProvider.getAutoStart(context))
        //判断服务是否设为开机启动
        if (PrefProvider.getAutoStart(context)) {
            // From Android O on, a service started while the app is in the background has to be
            // started this way and must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService)
            } else {
                context.startService(intentService)
            }
        }

    }
}
