/*
 * Reads the hardware serial number from Build.SERIAL.
 */
package com.dorbevan.blenavi.utils

import android.annotation.SuppressLint
import android.os.Build

@SuppressLint("HardwareIds")
fun getDeviceSN(): String = Build.SERIAL
