/*
 * Forwards navigation callbacks to a Bluetooth HUD through the HUDBluetoothSDK singleton. Every
 * callback except onNaviState first checks BleHudManager's connectStatus. When disconnected, those
 * callbacks only log and reset isNaviStart, so the first onNaviInfoUpdate after reconnecting calls
 * startNavi again. onNaviTTS stores the latest voice text, and each later onNaviInfoUpdate resends
 * it with the turn data. Lane JSON is turned into a per-lane int array through parseDriveWay.
 */
package com.dorbevan.blenavi.navi

import android.util.Log
import com.dorbevan.blenavi.hud.BleHudManager
import com.pelrovan.hudble.HUDBluetoothSDK
import org.json.JSONArray
import org.json.JSONObject

/**
 * 将导航数据转发给蓝牙HUD
 */
class BleHudNaviManager private constructor() {

    private val TAG = "BleHudNaviManager"

    /**
     * Whether startNavi has been sent. It is cleared by any callback that finds the connection
     * down, or by an end state in onNaviState, so the next update restarts navigation on the
     * device.
     */
    var isNaviStart=false

    /**
     * Last prompt saved by onNaviTTS, possibly null. It is passed with every actionTurn call until
     * a new prompt replaces it.
     */
    var naviTTS: String? = ""

    companion object {
        /**
         * Single shared instance, created on first access under a lock; the private constructor
         * blocks other instances.
         */
        val instance: BleHudNaviManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BleHudNaviManager() }
    }

    /**
     * 导航数据更新
     */
    fun onNaviInfoUpdate(naviInfo: NaviInfo){
        if(BleHudManager.instance.connectStatus){
            // True for the first update after navigation starts or after a reconnect.
            if(!isNaviStart){//开启了导航
                isNaviStart=true
                HUDBluetoothSDK.getInstance().startNavi()
            }
            //剩余时间和距离

            val formatedTime =formatSecond(naviInfo.totalRemainTime)
            HUDBluetoothSDK.getInstance().actionTimeAndDistance(formatedTime[0],formatedTime[1],naviInfo.totalRemainDist)

            //距离下一路口小于50米
            if(naviInfo.nextStepDist<50){
                HUDBluetoothSDK.getInstance().actionTurn(naviInfo.iconID,naviTTS,naviInfo.nextStepDist,true)
            }else{
                HUDBluetoothSDK.getInstance().actionTurn(naviInfo.iconID,naviTTS,naviInfo.nextStepDist,false)
            }

            //道路名字
            HUDBluetoothSDK.getInstance().actionRoudName(naviInfo.nextRoadName)

            //摄像头类型 和 距离
            if(naviInfo.cameraType>0&&naviInfo.cameraDist>0){
                HUDBluetoothSDK.getInstance().actionCamera(naviInfo.cameraDist,true)
            }else{
                HUDBluetoothSDK.getInstance().actionCamera(naviInfo.cameraDist,false)

            }


            //限速
            HUDBluetoothSDK.getInstance().actionSpeedLimit(naviInfo.cameraSpeed)

            // Flashing (1) is sent only with a positive limit that the current speed exceeds:
            // limit 60 and speed 65 give 1, speed 60 gives 0, limit 0 always gives 0.
            if(naviInfo.cameraSpeed>0){
                //超速时报警
                if(naviInfo.currentSpeed>naviInfo.cameraSpeed){
                    HUDBluetoothSDK.getInstance().actionTwinkle(1,0)
                }else{
                    HUDBluetoothSDK.getInstance().actionTwinkle(0,0)
                }
            }else{
                HUDBluetoothSDK.getInstance().actionTwinkle(0,0)
            }

        }else{
            Log.d(TAG,"connect lost")
            isNaviStart=false
        }
    }

    /**
     * Runs without a connection check. States 8 and 10 start navigation and send fixed GPS
     * constants, states 9, 12 and 39 stop it, and any other state does nothing.
     */
    fun onNaviState(naviState:Int) {

        when (naviState) {
            8, 10 -> {
                //开始导航，并传假的GPS数据
                isNaviStart=true
                HUDBluetoothSDK.getInstance().startNavi()
                HUDBluetoothSDK.getInstance().sendGPSMessageWithDate(39.9,116.4,40,50.0f)
            }

            9, 12, 39 -> {
                //导航结束
                isNaviStart=false
                HUDBluetoothSDK.getInstance().stopNavi()
            }

        }

    }

    fun onNaviTTS(tts:String?) {
            //保存当前的语音，便于后续的数据更新
            naviTTS=tts
            if(BleHudManager.instance.connectStatus){
                // The SDK maps the prompt text to an icon id. Only id 22 is shown, with flag 1;
                // any other id is sent with flag 0.
                var trafficIconWithString=HUDBluetoothSDK.getInstance().getTrafficIconWithString(naviTTS)
                if(trafficIconWithString== 22){
                    //触发安全驾驶提示 一直显示
                    HUDBluetoothSDK.getInstance().actionRoadCondition(trafficIconWithString,1)
                    HUDBluetoothSDK.getInstance().actionRoadCondition(trafficIconWithString,1)
                    HUDBluetoothSDK.getInstance().actionRoadCondition(trafficIconWithString,1)
                }else{
                    //隐藏提示，不然会一直显示
                    HUDBluetoothSDK.getInstance().actionRoadCondition(trafficIconWithString,0)
                }
            }else{
                Log.d(TAG,"connect lost")
                isNaviStart=false
            }


    }

    fun onGpsState(state:Int){
            if(BleHudManager.instance.connectStatus) {
                // GPS state 0 shows road condition icon 0 with flag 1; any other state hides it
                // with flag 0.
                if(state==0){
                    HUDBluetoothSDK.getInstance().actionRoadCondition(0, 1)
                    HUDBluetoothSDK.getInstance().actionRoadCondition(0,1)
                    HUDBluetoothSDK.getInstance().actionRoadCondition(0,1)
                }else{
                    HUDBluetoothSDK.getInstance().actionRoadCondition(0, 0)
                }
            }else{
                Log.d(TAG,"connect lost")
                isNaviStart=false
            }
    }

    fun onLaneInfo(lane:String?){
            if(BleHudManager.instance.connectStatus){
                val json= JSONObject(lane)
                var driveWayEnable=json.optString("drive_way_enabled")
                // The flag is compared as the string "true". When it is anything else, or the size
                // is zero or less, lanes are cleared by sending null.
                if("true"==driveWayEnable){
                    var driveWayNum=json.optInt("drive_way_size")
                    if(driveWayNum<=0){
                        HUDBluetoothSDK.getInstance().actionLane(null)
                    }else{
                        // The array length comes from drive_way_size. drive_way_number is 1-based,
                        // so lane 1 fills index 0, and unlisted lanes stay 0.
                        var array= IntArray(driveWayNum)
                        var laneArray:JSONArray=json.optJSONArray("drive_way_info")
                        for (i in 0 until laneArray.length()){
                            var laneObject= laneArray.get(i) as JSONObject
                            var driveWay=laneObject.optString("drive_way_number").toInt()
                            //可行驶车道线，有箭头方向的显示标志位A（亮起）。
                            //标志位B（车道线对应的箭头方向）
                            var icon=laneObject.optString("drive_way_lane_Back_icon").toInt()
                            // For example, lane number 2 with icon 20 sets array[1] to 1.
                            array[driveWay-1]=parseDriveWay(icon)
                        }
                        HUDBluetoothSDK.getInstance().actionLane(array)
                    }
                }else{
                    HUDBluetoothSDK.getInstance().actionLane(null)
                }
            }else{
                Log.d(TAG,"connect lost")
                isNaviStart=false
            }

        }


        /**
         * Unlike onNaviTTS and onGpsState, a non-positive icon sends nothing, so a condition
         * already shown is not hidden here.
         */
        fun onSafeDriving(type:Int){
            if(BleHudManager.instance.connectStatus) {
                var icon=parseSafeDrivingIcon(type)
                Log.d(TAG,"safe drive type = $type, icon=$icon")
                if(icon>0){
                    // Only icons above 0 are sent, with flag 1 as in the other show calls.
                    HUDBluetoothSDK.getInstance().actionRoadCondition(icon,1)
                }
            }else{
                Log.d(TAG,"connect lost")
                isNaviStart=false
            }
        }
    }
