/*
 * Maps a safe-driving type code to an icon code, returning -1 for any type not listed.
 */
package com.dorbevan.blenavi.navi

/**
 *解析安全驾驶信息
 */
fun parseSafeDrivingIcon(type: Int): Int {
    // Stays -1 when no branch matches, so type 15 gives -1; several types share one icon, and 22
    // to 25 all give 11.
    var result = -1
    when (type) {
        13 -> result = 18

        42 -> result = 18

        21 -> result = 12

        22 -> result = 11

        23 -> result = 11

        24 -> result = 11

        25 -> result = 11

        26 -> result = 16

        27 -> result = 17

        14 -> result = 20

        52 -> result = 20

        36 -> result = 15

        48 -> result = 21

        37 -> result = 14

        38 -> result = 12

        53 -> result = 20
    }
    return result
}
