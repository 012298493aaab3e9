/*
 * Application entry point that keeps a static reference to itself and registers BlueTurnOnReceiver
 * for Bluetooth adapter state changes. It also initialises BleHudManager and starts TCAgent with
 * uncaught-exception reporting.
 */
package com.dorbevan.blenavi

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter
import android.util.Log
import com.dorbevan.blenavi.hud.BleHudManager
import com.tendcloud.tenddata.TCAgent

class MainApp : Application() {

    companion object {
        var instance: MainApp? = null
    }

    private val blueTurnOnReceiver = BlueTurnOnReceiver()
    override fun onCreate() {
        super.onCreate()
        // Set before the other steps so that code reached from them can read MainApp.instance; it
        // stays null until onCreate runs.
        instance = this
        registerReceiver(blueTurnOnReceiver, genFilter())
        Log.d("maptrix", "on app start")
        initBleDevice(this)


        TCAgent.LOG_ON = true
        TCAgent.init(this, "YOUR_TALKINGDATA_APP_ID", "C0012")
        TCAgent.setReportUncaughtExceptions(true)
    }

    private fun initBleDevice(application: Application) {
        BleHudManager.instance.init(application)
    }

    /**
     * The filter holds only the adapter state-change action, so the receiver gets no other
     * broadcasts through this registration.
     */
    private fun genFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        return intentFilter
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(blueTurnOnReceiver)
    }
}
