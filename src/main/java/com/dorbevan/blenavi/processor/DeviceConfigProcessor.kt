/*
 * Takes a configuration reported by the HUD and copies it into a HudDevice. Brightness and speed
 * correction are then checked against stored preferences: stored values win and are sent back to
 * the device through BleHudManager. The result is saved to preferences and posted on the EventBus.
 * Call init on the singleton before process, since every preference access force-unwraps the
 * stored context.
 */
package com.dorbevan.blenavi.processor

import android.app.Application
import android.util.Log

import com.dorbevan.blenavi.PrefProvider
import com.dorbevan.blenavi.hud.BleHudManager
import com.dorbevan.blenavi.hud.HudDevice
import com.dorbevan.blenavi.utils.convertToDeviceSpeed
import com.dorbevan.blenavi.utils.convertToShowSpeed
import com.pelrovan.hudble.HUDConfig

import org.greenrobot.eventbus.EventBus

/**
 * HUD设备配置上报处理
 */
class DeviceConfigProcessor private constructor() {

    /**
     * Null until init runs, so calling process first throws at the first preference read.
     */
    private var context: Application?=null

    fun init(context: Application){
        this.context = context
    }


    fun process(hudConfig: HUDConfig){
        Log.e(TAG, "onDeviceConfig hudConfig:${hudConfig}")
        // 获取hud各个配置
        val light = hudConfig.light //亮度
        val speed = hudConfig.adjustSpeed //速度校准
        val obdMode = hudConfig.odb//OBD模式
        val instantOil = hudConfig.instantOil //显示瞬时油耗
        val waterTemp = hudConfig.waterTemp  //显示水温

        val devConfig = HudDevice()
        devConfig.light = light
        devConfig.deviceSpeed = speed
        // The display value is derived from the device step; for example, step 2 becomes -4.
        devConfig.showSpeed = speed.convertToShowSpeed()
        devConfig.odb = obdMode
        devConfig.isShowInstantOil = instantOil
        devConfig.isShowWaterTemp = waterTemp
        // 与本地数据对比
        diffConfigWithLocal(devConfig)
        // 更新本地数据
        storeConfig(devConfig)
        // Posted after reconciling and storing, so subscribers get the values the device was told
        // to use.
        EventBus.getDefault().post(devConfig)
    }

    /**
     * 与本地配置对比亮度和速度校准,以本地为准
     */
    private fun diffConfigWithLocal(hudDevice: HudDevice) {
        val localLight = PrefProvider.getBleHudLight(context?.applicationContext!!)
        val localSpeed = PrefProvider.getBleHudSpeed(context?.applicationContext!!)
        hudDevice.apply {
            if(this.light != localLight){
                // 以本地为准
                this.light = localLight
                BleHudManager.instance.setLight(this.light)
            }
            // Compared in device steps: a stored display value of -4 converts to 2, so a reported
            // 2 matches and nothing is sent.
            if(this.deviceSpeed != localSpeed.convertToDeviceSpeed()){
                // 以本地为准
                this.deviceSpeed = localSpeed.convertToDeviceSpeed()
                BleHudManager.instance.setSpeedCorrection(this.deviceSpeed)
                // Keeps the stored display value so storeConfig writes it back unchanged.
                this.showSpeed = localSpeed
            }
        }
    }

    /**
     * 更新本地数据
     */
    private fun storeConfig(hudDevice: HudDevice) {
        PrefProvider.setBleHudLight(context?.applicationContext!!, hudDevice.light)
        // 本地的是显示的速度,显示速度与Hud设备有对应的关系,这里直接存储界面显示的数据
        PrefProvider.setBleHudSpeed(context?.applicationContext!!, hudDevice.showSpeed)
        // OBD mode 2 is saved as the minimalist-style flag; any other mode saves false.
        PrefProvider.setMinimalistStyle(context?.applicationContext!!, (hudDevice.odb == 2))
        PrefProvider.setInstantOil(context?.applicationContext!!, hudDevice.isShowInstantOil == 1)
        PrefProvider.setWaterTemp(context?.applicationContext!!, hudDevice.isShowWaterTemp == 1)

    }

    companion object {
        private var TAG = "DeviceConfigProcessor"
        val instance = DeviceConfigProcessor()
    }

}
