package com.dorbevan.blenavi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import com.dorbevan.blenavi.hud.BleHudManager

/**
 * Keeps the phone linked to the HUD and relays the map app's navigation broadcasts while it runs.
 */
class BleNaviService : Service() {
    private val TAG = "BleNaviService"
    private val autoNaviReceiver = AutoNaviReceiver()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Started with startForegroundService from boot, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, TAG).setSmallIcon(R.drawable.ic_hud_connected)
                    .setContentTitle(getString(R.string.app_name)).build())
        }
        registerReceiver(autoNaviReceiver, IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"))
        BleHudManager.instance.startSearchOrConnect()
    }

    override fun onDestroy() {
        unregisterReceiver(autoNaviReceiver)
        BleHudManager.instance.stop()
        super.onDestroy()
    }
}
