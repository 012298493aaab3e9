/*
 * Keeps the latest navigation guidance state and refreshes it from the extras of an Intent.
 * parseNaviInfo copies each extra the intent carries into its matching field and leaves the other
 * fields alone, so the state builds up across successive intents. It then logs the combined result
 * through toString.
 */
package com.dorbevan.blenavi.navi

import android.content.Intent
import android.util.Log

class NaviInfo {
    val TAG = "NaviInfo"

    var currentSpeed: Int = 0  //当前车速
    var totalRemainDist:Int = 0 //剩余距离
    var totalRemainTime: Int = 0  //剩余时间
    var curRoadName:String? = null //当前路名
    var nextRoadName: String? = null
    var nextStepDist: Int = 0 //下个路口距离
    var iconID: Int = 0  //图标
    var cameraType: Int = 0 //摄像头类型
    var cameraDist: Int = 0 //摄像头距离
    var cameraSpeed: Int = 0 //摄像头限速

    /**
     * A key absent from this intent keeps the field's earlier value rather than resetting it: an
     * intent carrying only the speed extra changes currentSpeed and leaves the remaining distance
     * as it was. The 0 defaults of getIntExtra apply only when a key is present with a non-Int
     * value.
     */
    fun parseNaviInfo(intent: Intent){
        if (intent.hasExtra(GuideInfoExtra.ROUTE_REMAIN_DIS)) {
            totalRemainDist = intent.getIntExtra(GuideInfoExtra.ROUTE_REMAIN_DIS, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.ROUTE_REMAIN_TIME)) {
            totalRemainTime = intent.getIntExtra(GuideInfoExtra.ROUTE_REMAIN_TIME, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.CUR_ROAD_NAME)) {
            // This can still store null if the extra exists but is not a String.
            curRoadName = intent.getStringExtra(GuideInfoExtra.CUR_ROAD_NAME)
        }
        if (intent.hasExtra(GuideInfoExtra.NEXT_ROAD_NAME)) {
            nextRoadName = intent.getStringExtra(GuideInfoExtra.NEXT_ROAD_NAME)
        }
        if (intent.hasExtra(GuideInfoExtra.SEG_REMAIN_DIS)) {
            nextStepDist = intent.getIntExtra(GuideInfoExtra.SEG_REMAIN_DIS, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.ICON)) {
            iconID = intent.getIntExtra(GuideInfoExtra.ICON, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.CAMERA_TYPE)) {
            cameraType = intent.getIntExtra(GuideInfoExtra.CAMERA_TYPE, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.CAMERA_DIST)) {
            cameraDist = intent.getIntExtra(GuideInfoExtra.CAMERA_DIST, 0)
        }
        if (intent.hasExtra(GuideInfoExtra.CAMERA_SPEED)) {
            cameraSpeed = intent.getIntExtra(GuideInfoExtra.CAMERA_SPEED, 0)
        }

        //车速
        if (intent.hasExtra(GuideInfoExtra.CUR_SPEED)) {
            currentSpeed = intent.getIntExtra(GuideInfoExtra.CUR_SPEED, 0)
        }

        Log.d(TAG, toString())
    }

    /**
     * Writes one labelled line per field, each ending in a newline, with the next road name last;
     * a null road name prints as null.
     */
    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("当前车速：" + currentSpeed).append("\n")
        builder.append("剩余距离：" + totalRemainDist).append("\n")
        builder.append("剩余时间：" + totalRemainTime).append("\n")
        builder.append("当前路名：" + curRoadName).append("\n")
        builder.append("下个路口距离：" + nextStepDist).append("\n")
        builder.append("图标：" + iconID).append("\n")
        builder.append("摄像头类型：" + cameraType).append("\n")
        builder.append("摄像头距离：" + cameraDist).append("\n")
        builder.append("摄像头限速：" + cameraSpeed).append("\n")
        builder.append("下条路名：" + nextRoadName).append("\n")
        return builder.toString()
    }
}
