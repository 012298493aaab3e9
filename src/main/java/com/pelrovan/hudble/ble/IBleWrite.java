/*
 * Declares the commands sent to the HUD, covering navigation display, device settings, firmware
 * upgrade, OBD forwarding and GPS. Most members are package-private, so only this package can call
 * them. The OBD sending and request methods, the GPS sender and the upload toggle are public. All
 * members are abstract, so the wire format of each command comes from a subclass.
 */
package com.pelrovan.hudble.ble;

/**
 * 写数据到蓝牙
 */
public abstract class IBleWrite {

    //停止写入数据
    abstract void stopWirte();

    //请求缓存
    abstract void checkUpdata();

    //开始升级
    abstract void startUpdata(String versionName, int firmwareSize);

    //复位设备
    abstract void resetDevice();

    //设置设备时间
    /**
     * @param hour   小时
     * @param minute 分钟
     */
    abstract void setDeviceTime(int hour, int minute);

    //升级包传输
    abstract void updataPack(byte[] firmwareData, int packageNO);

    //开启导航箭头
    abstract void startNavi();

    //关闭导航箭头
    abstract void stopNavi();

    //设置摄像头
    abstract void camera(boolean open, int distance);

    //设置设备配置
    abstract void setDeviceSetting(int light, int volume, int skin, int close);

    //设置设备的角度（误差校正）
    abstract void setDeviceAngle(int angle);

    //设置亮度
    abstract void setLight(int light);

    //设置音量
    abstract void setVolume(int volume);

    //来电提醒
    abstract void haveCall(boolean isCall, String number);

    //心跳
    abstract void heartBeat();

    abstract void getDeviceId();

    //获取设备参数
    abstract void getDeviceParameters();

    //重启设备
    abstract void reboot();

    abstract void getDeviceUpdateVersion();

    //获取版本信息
    abstract void getDeviceVersion();

    //发送短消息
    abstract void setShortMessage(String message);

    //发送消息到设备上
    abstract void showMessage(String message);

    //发送导航转向指令到设备上
    abstract void roadTurnInfo(int roadIcon, int nextIcon, int routeRemain, boolean isAnimate);

    //发送路名
    abstract void roadName(String name);

    //路况条
    abstract void roadCondition(int condition, int trafficTime);

    //发送剩余距离及时间
    abstract void remainingTimeAndDistance(int hour, int minute, int distance);

    //限速信息
    abstract void speedLimit(int speedLimit);

    /**
     * Takes any number of lane values as varargs, including none.
     */
    abstract void lane(int... lanes);

    /**
     * The two OBD send methods share the same parameters, a host string, a port and raw bytes, and
     * differ only in name here.
     */
    public abstract void sendDataToOBDWithHost(String host, int port, byte[] data);

    public abstract void sendDataToOBDWithHost0x07(String host, int port, byte[] data);

    /**
     * 参数说明:
     * 纬度
     * 经度
     * 海拔高度
     * 速度:行驶速度（千米／小时）
     */
    public abstract void sendGPSMessageWithDate(double latitude, double longitude, int altitude, float speed);

    public abstract void requestOBDMessage();

    //超速提醒
    abstract void showSpeedRemind(int distance, int speed, int unit, int changeModel);

    //三角闪烁
    abstract void twinkle(int time, int interval);

    abstract void userMessage(String message);

    abstract void setShowModelToDevice(int roadName, int remainTime, int clock);

    abstract void setObdModel(int model);

    /**
     * Public, unlike most setters in this class, so code outside the package can switch OBD
     * upload.
     */
    public abstract void setODBUpload(int isUpload);

    //设置时间
    abstract void setTime(int hour, int minute);

    //速度校正
    abstract void setSpeedCorrection(int correction);

    //自动亮度设置
    abstract void setAutoLight(boolean isAuto);

    //水温与瞬时油耗显示
    abstract void setWaterTempAndInstantOil(int instantOil, int waterTemp);


}
