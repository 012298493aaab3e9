package com.dorbevan.blenavi.navi

/**
 * Splits seconds into whole hours and the minutes left over: 3725 gives [1, 2].
 */
fun formatSecond(seconds: Int): IntArray {
    return intArrayOf(seconds / 3600, seconds % 3600 / 60)
}
