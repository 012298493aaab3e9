/*
 * Callbacks that BleHudManager forwards for connect results and for scans that stop or fail.
 */
package com.dorbevan.blenavi.hud

interface BleHudStatusListener {
    fun onConnectSuccess(config: BleHudConfig)
    fun onConnectError(code: Int)
    fun onSearchStopped()
    fun onSearchError(code: Int)
}
