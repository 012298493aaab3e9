package com.dorbevan.blenavi.navi

/**
 * Extra keys of the map app's guide-info broadcast (KEY_TYPE 10001) that NaviInfo reads.
 */
object GuideInfoExtra {
    const val ROUTE_REMAIN_DIS = "ROUTE_REMAIN_DIS"
    const val ROUTE_REMAIN_TIME = "ROUTE_REMAIN_TIME"
    const val CUR_ROAD_NAME = "CUR_ROAD_NAME"
    const val NEXT_ROAD_NAME = "NEXT_ROAD_NAME"
    const val SEG_REMAIN_DIS = "SEG_REMAIN_DIS"
    const val ICON = "ICON"
    const val CAMERA_TYPE = "CAMERA_TYPE"
    const val CAMERA_DIST = "CAMERA_DIST"
    const val CAMERA_SPEED = "CAMERA_SPEED"
    const val CUR_SPEED = "CUR_SPEED"
}
