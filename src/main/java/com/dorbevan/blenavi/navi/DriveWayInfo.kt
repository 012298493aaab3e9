/*
 * Maps a lane icon code to 1 for 15–48 or 56 and above, otherwise 255.
 */
package com.dorbevan.blenavi.navi

fun parseDriveWay(driveWay:Int):Int{
    //0-14 及 49-55 不显示
    //15-48有带行驶方向
    //>=56直道
    when{
        driveWay in 0..14->{
            return 255
        }
        driveWay in 15..48->{
            return 1
        }
        driveWay in 49..55->{
            return 255
        }
        driveWay >=56->{
            return 1
        }
    }
    // Negative codes fall through here.
    return 255
}
