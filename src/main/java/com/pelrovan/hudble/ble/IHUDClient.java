/*
 * Public entry point of the HUD library. It covers scanning, connecting and disconnecting, reading
 * configuration and versions, firmware update, navigation display, device settings, and OBD and
 * GPS exchange. Connection, configuration and search results come back through listeners set with
 * the matching setters. Every member is abstract, so all behaviour comes from a subclass.
 */
package com.pelrovan.hudble.ble;

/**
 * An abstract class with no fields or concrete methods, so a subclass supplies everything.
 */
public abstract class IHUDClient {

    /**
     * 设置连接时的状态和错误监听
     */
    public abstract void setOnHUDConnectListener(OnHUDConnectListener onConnectListener);

    /**
     * HUD配置更新监听
     */
    public abstract void setOnHUDConfigListener(OnHUDConfigListener onConfigListener);

    /**
     * 蓝牙连接成功后获取配置信息
     */
    public abstract void getHUDConfig();

    /**
     * 设置搜索回调的监听
     */
    public abstract void setOnHUDSearchListener(OnHUDSearchListener onDeviceFindListener);

    /**
     * 开始搜索设备
     */
    public abstract void startScanLe(int time);

    /**
     * 停止搜索设备
     */
    public abstract void stopScanle();




    /**
     * 连接到设备
     */
    public abstract void connectDevice(String mac, int timeOut, int reConnCount);

    /**
     * 断开蓝牙连接
     */
    public abstract void disconnectDevice();

    /**
     * Overload of disconnectDevice() that also takes the device's MAC.
     */
    public abstract void disconnectDevice(String mac);


    /**
     * 检查设备是否出厂
     */
    public abstract void checkDevice(String time, int freeScan);

    /**
     * 获取连接的状态
     */
    public abstract boolean getConnectStatus();

    /**
     * 重启设备
     */
    public abstract void reboot();

    /**
     * 获取设备版本
     */
    public abstract void getDeviceVersion();

    /**
     * 检查固件是否需要更新
     */
    public abstract void checkUpdateCode();

    /**
     * 获取设备版本，检查是否需要更新
     */
    public abstract void checkUpdata();

    /**
     * 修复发送固件到设备上
     */
    public abstract void restartUpdate(String filePath);

    /**
     * Overload of restartUpdate that takes the firmware bytes directly instead of a file path.
     */
    public abstract void restartUpdate(byte[] data);


    /**
     * 停止升级
     */
    public abstract void stopUpdate();

    /**
     * 设置自动亮度
     */
    public abstract void setAutoLight(boolean isAuto);

    /**
     * 设置设备角度
     */
    public abstract void setDeviceAngle(int angle);

    /**
     * 设置亮度
     */
    public abstract void setLight(int light);

    /**
     * 设置音量
     */
    public abstract void setVolume(int volume);

    /**
     * 设置配置
     */
    public abstract void setDeviceSetting(int light, int volume, int theme, int code);

    /**
     * 是否有来电
     */
    public abstract void haveCall(boolean isCall, String number);

    /**
     * 发送剩余时间和距离
     */
    public abstract void actionTimeAndDistance(int hour, int min, int totalRemainDistance);

    /**
     * 转向信息
     *
     * @param currentImage 方向
     * @param distance     距离
     */
    @Deprecated
    public abstract void actionTurn(int currentImage, int afterImage, int distance, boolean isAnimate);

    /**
     * Non-deprecated form of actionTurn, which takes a string in place of the second image code.
     */
    public abstract void actionTurn(int currentImage, String name, int distance, boolean isAnimate);

    /**
     * 获取文字的图标
     *
     * @param trafficInfo 路况信息
     */
    public abstract int getTrafficIconWithString(String trafficInfo);

    /**
     * 摄像头
     */
    public abstract void actionCamera(int distance, boolean isOpen);

    /**
     * 车道线
     */
    public abstract void actoinLane(int[] lanes);

    /**
     * 路名
     */
    public abstract void actionRoudName(String name);

    /**
     * 路况条
     */
    public abstract void actionRoadCondition(int distance, int length);

    /**
     * 限速
     */
    public abstract void actionSpeedLimit(int speed);

    /**
     * 闪烁
     */
    public abstract void actionTwinkle(int times, int space);

    public abstract void actionShopNavi();

    public abstract void actionStartNavi();


    /**
     * 设置设备时间
     */
    public abstract void setDeviceTime(int hour, int minute);

    /**
     * 发送短消息
     */
    public abstract void setShortMessage(String message);

    /**
     * 显示消息
     */
    public abstract void showMessage(String message);

    /**
     * 显示速度提醒
     *
     * @param time           距离前方测速点距离（米）
     * @param limitSpeed     限速多少
     * @param speedDistance  仅限速距离 （米）
     * @param isReminderLoop 超标后是否连续提醒：0- 不连续，1 - 连续
     */
    public abstract void showSpeedRemind(int time, int limitSpeed, int speedDistance, int isReminderLoop);

    /**
     * 设置是否向OBD发送数据
     */
    public abstract void setODBUpload(int isUpload);

    /**
     * 设置显示模式
     */
    public abstract void setShowModelToDevice(int roadName, int remainTime, int clock);

    /**
     * 设置是否显示OBD
     * (0x00 - 屏蔽OBD消息，0x01- 收到OBD消息后显示到屏幕)
     */
    public abstract void setObdModel(int isShow);

    /**
     * 重置HUD设备
     */
    public abstract void resetHUD();

    /**
     * 校正限速
     */
    public abstract void setSpeedCorrection(int correction);

    /**
     * 是否需要显示水温或者油耗
     */
    public abstract void setWaterAndInstantOil(int instantOil, int waterTemp);

    /**
     * 发送固件到设备上
     */
    public abstract void startUpdate(String filePath);

    /**
     * 发送固件到设备上
     */
    public abstract void startUpdate(byte[] data);

    /**
     * Public method with no arguments; any result has to come back through a listener, since the
     * return type is void.
     */
    public abstract void getODBInfo();

    /**
     * 恢复固件
     */
    @Deprecated
    public abstract void startUpdata();

    /**
     * 恢复固件
     */
    @Deprecated
    public abstract void restartUpdata();

    /**
     * 蓝牙是否打开
     */
    public abstract boolean bleIsEnabled();

    /**
     * 打开蓝牙
     */
    public abstract void openBle();

    /**
     * 蓝牙是否连接
     */
    public abstract boolean isConnected(String mac);

    /**
     * 参数说明:
     * 纬度
     * 经度
     * 海拔高度
     * 速度:行驶速度（千米／小时）
     */
    public abstract void sendGPSMessageWithDate(double latitude, double longitude, int altitude, float speed);

    public abstract void changeStatus();
}
