/*
 * Hands each Bluetooth state broadcast to the shared BleHudManager, and starts a search or connect
 * only when the new state is STATE_ON.
 */
package com.dorbevan.blenavi

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorbevan.blenavi.hud.BleHudManager

/**
 * Starts the HUD search when the Bluetooth adapter turns on.
 */
class BlueTurnOnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra reads as ERROR and is ignored.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            BleHudManager.instance.startSearchOrConnect()
        }
    }
}
