package com.pelrovan.hudble.ble;

import com.pelrovan.hudble.HUDConfig;

/**
 * 读取返回消息的回调
 */
interface OnDeviceReadListener {

    /**
     * 获取到设备ID回调
     *
     * @param deviceId 设备ID的十六进制字符串
     */
    void onDeviceId(String deviceId);

    /**
     * 获取到OBD模块的信息回调
     *
     * @param id      设备ID
     * @param version 固件版本
     */
    void onODBInfo(String id, int version);

    /**
     * 获取到OBD转发的数据回调
     *
     * @param ip      OBD的IP地址
     * @param port    OBD的端口号
     * @param content OBD的回传数据
     */
    void onODBDataForward(String ip, int port, byte[] content);

    /**
     * 设备版本信息回调
     *
     * @param version    MCU版本
     * @param deviceType 设备所使用型号：0x01- V1.0 0x02- V2.0
     * @param fm15       版本字符串
     */
    void onDeviceVersion(int version, int deviceType, String fm15);

    /**
     * 设备配置信息回调
     *
     * @param config HUD配置信息
     */
    void onDeviceConfig(HUDConfig config);

    /**
     * 请求获取的升级缓存固件版本信息
     *
     * @param versionPre 缓存固件版本
     * @param offset     偏移量
     */
    void onUpdataCacheVersion(String versionPre, int offset);


    /**
     * 开始升级
     */
    void onStartUpdata();

    /**
     * 升级进度回调
     */
    void onUpdataProgress(int progress);

    /**
     * 验证结果
     */
    void onUpdataCheck(int code);
}
