/*
 * Turns navigation broadcasts into calls on the shared BleHudNaviManager. onReceive first checks
 * the action, then reads the integer KEY_TYPE to pick one message kind. It pulls that kind's
 * extras from the same Intent and forwards either a single value or a parsed NaviInfo. A type that
 * matches none of the constants is logged and dropped.
 */
package com.dorbevan.blenavi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dorbevan.blenavi.navi.BleHudNaviManager
import com.dorbevan.blenavi.navi.NaviInfo

/**
 * 接收高德地图（AutoNavi）标准广播并转发给 BleHudNaviManager 的 Broadcast Receiver
 */
class AutoNaviReceiver : BroadcastReceiver() {
    /**
     * Only intents whose action equals this string are handled; any other action is ignored
     * without logging.
     */
    private val AUTONAVI_ACTION = "AUTONAVI_STANDARD_BROADCAST_SEND"
    private val MAP_GUIDE_INFO = 10001 //导航引导信息
    private val MAP_NAVIGATION_STATE = 10019 //导航状态
    private val MAP_LANE_STATE = 13012 //车道信息
    private val MAP_TTS = 12002 //语音信息
    private val MAP_GPS_STATUS = 12205 //GPS信号
    private val MAP_SAFE_DRIVE = 13019 //电子眼


    override fun onReceive(context: Context, intent: Intent) {
        if (AUTONAVI_ACTION == intent.action) {
            // A missing KEY_TYPE defaults to 0, which matches none of the constants, so such a
            // broadcast is only logged.
            val extra: Int = intent.getIntExtra("KEY_TYPE", 0)
            Log.d("NaviInfo", "onNaviEvent=$extra")
            if (extra == MAP_GUIDE_INFO) {
                val naviInfo = NaviInfo()
                // A new NaviInfo is built for every guidance broadcast, so this receiver carries
                // no guidance state from one message to the next.
                naviInfo.parseNaviInfo(intent)
                BleHudNaviManager.instance.onNaviInfoUpdate(naviInfo)
            } else if (extra == MAP_NAVIGATION_STATE) {
                val state: Int = intent.getIntExtra("EXTRA_STATE", 0)
                BleHudNaviManager.instance.onNaviState(state)
            } else if (extra == MAP_LANE_STATE) {
                // getStringExtra yields null when the extra is absent, and that null is passed on
                // unchanged.
                val lane = intent.getStringExtra("EXTRA_DRIVE_WAY")
                Log.d("NaviInfo", "lane=$lane")
                BleHudNaviManager.instance.onLaneInfo(lane)
            } else if (extra == MAP_TTS) {
                val tts = intent.getStringExtra("EXTRA_TTS_DATA")
                Log.d("NaviInfo", "tts=$tts")
                BleHudNaviManager.instance.onNaviTTS(tts)
            } else if (extra == MAP_GPS_STATUS) {
                val gpsStatus: Int = intent.getIntExtra("EXTRA_GEOLOCATION", 0)
                BleHudNaviManager.instance.onGpsState(gpsStatus)
            } else if (extra == MAP_SAFE_DRIVE) {
                val isSafe: Boolean = intent.getBooleanExtra("EXTRA_SAFEDRIVING_DISPLAY", false)
                // The camera type is forwarded only when the display flag is true; with a false or
                // absent flag nothing is sent to the manager.
                if (isSafe) {
                    val safeDrivingType: Int = intent.getIntExtra("EXTRA_SAFEDRIVING_TYPE", 0)
                    BleHudNaviManager.instance.onSafeDriving(safeDrivingType)
                }
            }
        }
    }
}
