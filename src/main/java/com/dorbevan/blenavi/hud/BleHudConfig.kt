package com.dorbevan.blenavi.hud

/**
 * The HUD that is connected or about to be connected: its advertised name and its MAC.
 */
class BleHudConfig {
    var name: String = ""
    var mac: String = ""
}
