/*
 * Keeps a Bluetooth LE link to a HUD alive by scanning, connecting, retrying and pulling the
 * device's config. All delayed steps are messages on one Handler: startSearchOrConnect asks for
 * Bluetooth and polls until it is on, reconnects to the saved MAC, or scans. A scan hit schedules
 * a connect 800 ms later, and connect errors either schedule a reconnect or fall back to a fresh
 * scan. After a success, a Timer asks for the config again until the SDK config listener delivers
 * one. init must run first, because context is lateinit.
 */
package com.dorbevan.blenavi.hud

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.ActivityUtils
import com.dorbevan.blenavi.MainActivity
import com.dorbevan.blenavi.PrefProvider
import com.dorbevan.blenavi.processor.DeviceConfigProcessor
import com.tendcloud.tenddata.TCAgent
import com.pelrovan.hudble.HUDBluetoothSDK
import com.pelrovan.hudble.HUDConfig
import com.pelrovan.hudble.HUDDevice
import com.pelrovan.hudble.ble.OnHUDConnectListener
import com.pelrovan.hudble.ble.OnHUDSearchListener
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode

class BleHudManager private constructor() : Handler.Callback {

    val TAG = "BleHudManager"
    private val CONNECT_TIME = 10000
    private val SEARCH_TIME = 60000
    /**
     * MSG_RECONNECT_DELAY is a message id, while the two _TIME values are delays in ms: 30 s for
     * later retries and 500 ms for the first retry after a success.
     */
    val MSG_RECONNECT_DELAY = 100
    val MSG_RECONNECT_DELAY_TIME = 30000
    val MSG_RECONNECT_DELAY_TIME_2 = 500

    private val MSG_DELAY_CONNECT = 101
    val MSG_SEARCH_DELAY = 102
    private val MSG_CHECK_BLE_OPEN = 103

    private val SEARCH_DELAY_TIME = 10000

    /**
     * Analytics event name that TCAgent gets on each successful connect.
     */
    val ANALYZE_CONNECTED = "HUD连接成功事件"

    internal var currentHudConfig: BleHudConfig? = null
    /**
     * Counts connect errors since the last success or scan start; see onConnectError for how it
     * picks the retry path.
     */
    internal var reconnectAccumulate = 0
    /**
     * True until the first error after a success, which gets the fast 500 ms retry; only
     * onConnectSuccess sets it back.
     */
    internal var firstConnectError = true
    /**
     * Bound to the looper of the thread that first reads instance; that thread must have a Looper
     * or the !! throws, and every delayed step below runs there.
     */
    internal val handler = Handler(Looper.myLooper()!!, this)
    /**
     * Guards connectBluetoothHud so attempts don't overlap; cleared on success, on error and by
     * stopReconnPrev.
     */
    internal var connecting = false
    private val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private var bluetoothHudListener: BleHudStatusListener? = null

    /**
     * Set only in init; pref reads and startActivity throw if they run before init.
     */
    private lateinit var context:Context

    companion object {
        /**
         * The first access builds the singleton, and with it the handler on the caller's looper.
         */
        val instance: BleHudManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { BleHudManager() }
    }

    fun init(application: Application){
        this.context = application
        HUDBluetoothSDK.init(application)
        HUDBluetoothSDK.setDebug(true)//打印Log
        DeviceConfigProcessor.instance.init(application)
        HUDBluetoothSDK.getInstance().setOnHUDConfigListener(devConfigAdapter)
    }

    /**
     * Returns false, so Handler's own handleMessage also runs after each dispatch.
     */
    override fun handleMessage(message: Message): Boolean {
        if (message.what == MSG_RECONNECT_DELAY) {
            reconnectPrevious()
        } else if (message.what == MSG_DELAY_CONNECT) {
            // obj is the BleHudConfig built by the scan callback.
            val dev = message.obj as BleHudConfig
            connectBluetoothHud(dev)
        } else if (message.what == MSG_SEARCH_DELAY) {
            startSearchAndConnect()
        }else if(message.what == MSG_CHECK_BLE_OPEN){
            val enable = mBluetoothAdapter.isEnabled
            Log.d(TAG, "handleMessage, MSG_CHECK_BLE_OPEN:$enable")
            if (enable) {
                startSearchAndConnect()
            } else {
                //没有打开则继续等待
                handler.sendEmptyMessageDelayed(MSG_CHECK_BLE_OPEN, 5000)
            }
        }
        return false
    }

    /**
     * Picks one of three paths: ask for Bluetooth and poll, reconnect to the saved device, or
     * scan.
     */
    fun startSearchOrConnect() {
        val isEnabled = mBluetoothAdapter.isEnabled
        if (!isEnabled) {
            //如果MainActivity已经在界面上，则不弹窗打开蓝牙了
            val topAct = ActivityUtils.getTopActivity()
            // When MainActivity is on top nothing is scheduled, so no scan starts until this is
            // called again.
            if (topAct != null && topAct is MainActivity) {
                //MainActivity已经打开
                Log.d(TAG, "MainActivity is displaying")
            } else {
                //弹窗打开蓝牙
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // NEW_TASK is needed because context is the Application, not an Activity.
                enableBtIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(enableBtIntent)
                // Polls every 5 s, with no limit, until Bluetooth is on, then scans.
                handler.sendEmptyMessageDelayed(MSG_CHECK_BLE_OPEN, 5000)
                Log.d(TAG, "request bluetooth permission")
            }
        } else {
            // An empty saved MAC means no device has connected yet, or the saved one was cleared
            // after repeated errors.
            if (TextUtils.isEmpty(PrefProvider.getDeviceMac(context))) {
                startSearchAndConnect()
            } else {
                reconnectPrevious()
            }
        }
    }

    fun startSearchAndConnect() {
        reconnectAccumulate = 0
        try {
            // Stops any running scan first; a failure here is only printed.
            HUDBluetoothSDK.getInstance().stopScanLe()
        }catch (e:Exception){
            e.printStackTrace()
        }
        Log.d(TAG, "startSearchAndConnect")
        // Scans for SEARCH_TIME (60 s).
        HUDBluetoothSDK.getInstance().startScanLe(SEARCH_TIME, object : OnHUDSearchListener {
            override fun onSearchResult(hudDevice: HUDDevice) {
                Log.d(TAG, "onSearchResult：" + hudDevice.name + "---Mac:" + hudDevice.mac)
                if(!TextUtils.isEmpty(hudDevice.name)){
                    // Only these name prefixes count, and the scan is stopped on the first hit.
                    if(hudDevice.name.startsWith("CMTHUD") || hudDevice.name.startsWith("C2-BT")){
                        Log.d(TAG, "connect device name:" + hudDevice.name+" mac : "+hudDevice.mac)
                        HUDBluetoothSDK.getInstance().stopScanLe()
                        val config = BleHudConfig()
                        config.name = hudDevice.name
                        config.mac = hudDevice.mac
                        val msg = Message.obtain()
                        msg.what = MSG_DELAY_CONNECT
                        msg.obj = config
                        // The connect waits 800 ms after the scan stops; the connecting flag drops
                        // a second hit that slips in.
                        handler.sendMessageDelayed(msg, 800L)
                        Log.d(TAG, "onSearchResult stop search , start connect after 800ms")
                        handler.removeMessages(MSG_SEARCH_DELAY)
                    }
                }
            }

            override fun onSearchStopped() {
                Log.d(TAG, "onSearchStopped")
                bluetoothHudListener?.onSearchStopped()
                // Restarts the scan 10 s after it stops, and keeps doing so until a connect
                // attempt or success removes MSG_SEARCH_DELAY.
                handler.sendEmptyMessageDelayed(MSG_SEARCH_DELAY, SEARCH_DELAY_TIME.toLong())
            }

            override fun onSearchError(code: Int) {
                Log.d(TAG, "onSearchError code：$code")
                bluetoothHudListener?.onSearchError(code)
            }
        })
    }

    /**
     * Connects to config.mac with a CONNECT_TIME (10 s) timeout; the result comes back through the
     * listener below.
     */
    private fun connectBluetoothHud(config: BleHudConfig) {
        Log.d(TAG, "connectBluetoothHud connecting:$connecting")
        if (connecting) {
            return
        }
        connecting = true
        handler.removeMessages(MSG_SEARCH_DELAY)
        HUDBluetoothSDK.getInstance().connectHUD(config.mac, CONNECT_TIME, 3, object : OnHUDConnectListener {
            override fun onConnectSuccess() {
                TCAgent.onEvent(context, ANALYZE_CONNECTED)
                currentHudConfig = config
                connecting = false
                firstConnectError = true
                reconnectAccumulate = 0
                handler.removeMessages(MSG_SEARCH_DELAY)
                handler.removeMessages(MSG_RECONNECT_DELAY)
                Log.d(TAG, "onConnectSuccess")
                bluetoothHudListener?.onConnectSuccess(config)
                PrefProvider.setDeviceName(context, config.name)
                PrefProvider.setDeviceMac(context, config.mac)
                // Asks for the config; the reply arrives through devConfigAdapter, then
                // configFromDevice, then resetTimer.
                HUDBluetoothSDK.getInstance().getHUDConfig()
                pullConfigSuccess = false
                // Drops the timer from an earlier connection before starting a new one.
                if (timerTask != null) {
                    timerTask!!.cancel()
                    timer?.cancel()
                }
                timerTask = object : TimerTask() {
                    override fun run() {
                        if (!pullConfigSuccess) {
                            HUDBluetoothSDK.getInstance().getHUDConfig()
                            Log.d(TAG, "retry pull config from device")
                        }
                    }
                }
                timer = Timer()
                // The first retry comes 3 s after connect, then one every 6 s on the Timer thread
                // until pullConfigSuccess turns true.
                timer?.schedule(timerTask, 3000, 6000)
                HUDBluetoothSDK.getInstance().sendGPSMessageWithDate(39.9, 116.4, 40, 50f)
            }

            override fun onConnectError(code: Int) {
                Log.d(TAG, "onConnectError code：$code")
                connecting = false
                // Stops the config retries, which also sets pullConfigSuccess if a timer was
                // running.
                resetTimer()
                try {
                    HUDBluetoothSDK.getInstance().disconnectHUD()
                }catch (e:Exception){
                    e.printStackTrace()
                }
                bluetoothHudListener?.onConnectError(code)
                // Trace from a fresh start: error 1 retries in 500 ms (count 0→1), errors 2 and 3
                // retry in 30 s (→3), and error 4 clears the saved device and scans.
                // startSearchAndConnect zeroes the count, then the ++ below leaves it at 1.
                if (!TextUtils.isEmpty(PrefProvider.getDeviceMac(context))) {
                    if (firstConnectError) {
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT_DELAY, MSG_RECONNECT_DELAY_TIME_2.toLong())
                        firstConnectError = false
                        Log.d(TAG, "firstConnectError")
                    } else if (reconnectAccumulate >= 3) {
                        // Clearing the saved device makes the next startSearchOrConnect scan.
                        PrefProvider.setDeviceName(context, "")
                        PrefProvider.setDeviceMac(context, "")
                        startSearchAndConnect()
                        Log.d(TAG, "Start searching after reconnecting " + reconnectAccumulate + " times ")
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT_DELAY, MSG_RECONNECT_DELAY_TIME.toLong())
                        Log.d(TAG, "ConnectError again delay 30s")
                    }
                    reconnectAccumulate++
                } else {
                    // With no saved device there is nothing to reconnect to, so it scans.
                    startSearchAndConnect()
                }
            }
        })
    }

    fun disconnect() {
        HUDBluetoothSDK.getInstance().disconnectHUD()
    }

    /**
     * Read live from the SDK each time; it is not cached here.
     */
    val connectStatus: Boolean
        get() = HUDBluetoothSDK.getInstance().connectStatus

    /**
     * The SDK setters below are sent only while connected and are otherwise dropped.
     */
    fun setAutoLight(enabled:Boolean){
       val connectStatus =  HUDBluetoothSDK.getInstance().connectStatus
       if(connectStatus){
           HUDBluetoothSDK.getInstance().setAutoLight(enabled)
       }
    }

    fun setLight(light:Int){
        val connectStatus =  HUDBluetoothSDK.getInstance().connectStatus
        if(connectStatus){
            Log.e(TAG, "setLight=$light")
            HUDBluetoothSDK.getInstance().setLight(light)
        }
    }

    fun setObdModel(obdmodel:Int){
        val connectStatus =  HUDBluetoothSDK.getInstance().connectStatus
        if(connectStatus){
            Log.e(TAG, "setObdModel=$obdmodel")
            HUDBluetoothSDK.getInstance().setObdModel(obdmodel)
        }
    }

    /**
     * The SDK sets both flags in one call, so the other flag comes from preferences; 0x01 is on
     * and 0x00 is off. This method does not save the new value, and unlike the setters above it
     * does not check the connection.
     */
    fun setWaterTemp(waterTemp:Boolean){
        val stateWater = if (waterTemp) 0x01 else 0x00
        val stateOil = if (PrefProvider.isShowInstantOil(context)) 0x01 else 0x00
        HUDBluetoothSDK.getInstance().setWaterAndInstantOil(stateOil, stateWater)
    }

    fun setInstantOil(instantOilOn:Boolean){
        val stateOil = if (instantOilOn) 0x01 else 0x00
        val stateWater = if (PrefProvider.isShowWaterTemp(context)) 0x01 else 0x00
        HUDBluetoothSDK.getInstance().setWaterAndInstantOil(stateOil, stateWater)
    }

    /**
     * Builds the target from the saved name and MAC, then goes through the connecting guard in
     * connectBluetoothHud.
     */
    private fun reconnectPrevious() {
        Log.d(TAG, "reconnectPrevious")
        val config = BleHudConfig()
        config.name = PrefProvider.getDeviceName(context)
        config.mac = PrefProvider.getDeviceMac(context)
        connectBluetoothHud(config)
    }

    fun setSpeedCorrection(correction:Int){
        val connectStatus =  HUDBluetoothSDK.getInstance().connectStatus
        if(connectStatus){
            HUDBluetoothSDK.getInstance().setSpeedCorrection(correction)
            Log.e(TAG, "setSpeedCorrection=$correction")
        }
    }

    /**
     * Clears every pending message, including the Bluetooth poll, scheduled reconnects and search
     * restarts.
     */
    private fun stopReconnPrev() {
        connecting = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Removes every pending message, not only search ones, before stopping the scan.
     */
    private fun stopSearch() {
        try {
            handler.removeCallbacksAndMessages(null)
            HUDBluetoothSDK.getInstance().stopScanLe()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Cancels pending messages only; it leaves the scan, the connection and the config timer
     * alone.
     */
    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    fun restartHUD() {
        HUDBluetoothSDK.getInstance().resetHUD()
    }

    fun pullDevVersion() {
        HUDBluetoothSDK.getInstance().getDeviceVersion()
    }

    /**
     * Written by the Timer thread's checks, by resetTimer and by onConnectSuccess.
     */
    private var pullConfigSuccess = false
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null

    /**
     * Registered with the SDK in init; device configs are passed on, and ODB info is ignored.
     */
    private val devConfigAdapter = object : HudConfigChangeAdapter() {
        override fun onDeviceConfig(hudConfig: HUDConfig) {
            super.onDeviceConfig(hudConfig)
            configFromDevice(hudConfig)
        }

        override fun onODBInfo(odbId: String?, odbVersion: Int) {
        }
    }

    /**
     * Hands the config to DeviceConfigProcessor, then stops the retry timer.
     */
    private fun configFromDevice(hudConfig: HUDConfig) {
        DeviceConfigProcessor.instance.process(hudConfig)
        resetTimer()
    }

    /**
     * Does anything only while a task exists, so pullConfigSuccess becomes true only if a retry
     * timer was running.
     */
    private fun resetTimer() {
        if (timerTask != null) {
            Log.d(TAG, "pull config success cancel timer")
            timer?.cancel()
            timer = null
            timerTask?.cancel()
            timerTask = null
            pullConfigSuccess = true
        }
    }

    /**
     * Holds one listener; adding a new one replaces the old.
     */
    fun addBluetoothHudListener(listener: BleHudStatusListener) {
        bluetoothHudListener = listener
    }

    fun removeBluetoothHudListener() {
        bluetoothHudListener = null
    }

}
