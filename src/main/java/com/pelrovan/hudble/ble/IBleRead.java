/*
 * Contract for the reader that turns BLE notification bytes into listener events.
 */
package com.pelrovan.hudble.ble;

/**
 * 读取返回的蓝牙数据
 */
abstract class IBleRead {

    /**
     * 设置回调的监听
     */
    abstract void setOnDeviceReadListener(OnDeviceReadListener onBLENotifyListener);

    /**
     * 添加数据
     */
    abstract void addData(byte[] bytes);

    abstract void stopRead();
}
