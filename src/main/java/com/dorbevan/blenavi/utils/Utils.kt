/*
 * A call throttler plus the two mappings between displayed speed-correction values and device
 * correction steps.
 */
package com.dorbevan.blenavi.utils

fun limitedFunction(limit: Long): (()->Unit)->Unit {
    var lastMs = 0L
    return {
        val curMs = System.currentTimeMillis()
        // Calls arriving within limit milliseconds of the last executed call are dropped, not
        // deferred.
        if(curMs - lastMs > limit){
            it()
            lastMs = curMs
        }
    }
}

fun Int.convertToDeviceSpeed(): Int {
    return when (this) {
        -6 -> 1
        -4 -> 2
        -2 -> 3
        0 -> 4
        2 -> 5
        4 -> 6
        else -> {
            0
        }
    }
}

fun Int.convertToShowSpeed(): Int {
    return when (this) {
        0 -> -8
        1 -> -6
        2 -> -4
        3 -> -2
        5 -> 2
        6 -> 4
        else -> {
            0//默认0档
        }
    }
}
