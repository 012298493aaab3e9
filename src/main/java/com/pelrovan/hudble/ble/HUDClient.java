/*
 * Drives a Bluetooth LE head-up display through the FastBle BleManager singleton. It scans by
 * device name, connects, enables notifications, and then forwards navigation, settings, OBD and
 * firmware-update commands to an IBleWrite, while an IBleRead turns notified bytes into calls on
 * mOnDeviceReadListener. Once notifications work, a delayed mHandler message starts a chain: ask
 * for the device ID, register with a CheckDevice network lookup, read the version, request OBD
 * data, and keep a repeating heartbeat timer running. The public methods that write to the device
 * check mIBleWrite first, so they do nothing until onNotifySuccess has built the per-connection
 * objects. Failure and disconnect drop those objects again, and a passive disconnect starts
 * reconnect attempts. Firmware updates run as a request and acknowledge loop between UpdataManager
 * and the read callbacks.
 */
package com.pelrovan.hudble.ble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;
import com.pelrovan.hudble.HUDConfig;
import com.pelrovan.hudble.HUDDevice;
import com.pelrovan.hudble.net.CheckDevice;
import com.pelrovan.hudble.net.ICheckDevice;
import com.pelrovan.hudble.odb.ODBSocket;
import com.pelrovan.hudble.utils.HUDLog;
import com.pelrovan.hudble.utils.HudDeviceData;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HUDClient extends IHUDClient {

    /**
     * Service and characteristic UUIDs of the HUD. onConnectSuccess subscribes to the notify
     * characteristic under this service. They are package-private, so other classes in this
     * package can reach them.
     */
    static final String BLE_NOTIFY_UUID_STRING = "d44bc439-abfd-45a2-b575-925416129601";
    static final String BLE_SERVICE_UUID_STRING = "0000fee9-0000-1000-8000-00805f9b34fb";
    static final String BLE_WRITE_UUID_STRING = "d44bc439-abfd-45a2-b575-925416129600";

    private final String TAG = "HUDClient";

    /**
     * Application context kept for CheckDevice, which onDeviceId creates once a device-ID reply
     * arrives.
     */
    private Context mContext;
    /**
     * Non-null only from onNotifySuccess until a connect failure or disconnect. getConnectStatus
     * tests it, so it acts as the "ready" flag for the handshake and heartbeat code.
     */
    private HUDDevice mHUDDevice;
    /**
     * Created per connection in onNotifySuccess, and stopped and nulled on failure or disconnect.
     * Command methods check it for null before writing.
     */
    private IBleWrite mIBleWrite;
    /**
     * Receives raw notified bytes through addData and reports back through mOnDeviceReadListener,
     * which onNotifySuccess registers on it.
     */
    private IBleRead mIBleRead;
    /**
     * Built on the first device-ID reply. Until then changeStatus, checkDevice and the ID-timeout
     * fallback in mHandler do nothing.
     */
    private ICheckDevice mCheckDevice;
    /**
     * Holds the firmware image of the current update. Each startUpdate or restartUpdate that gets
     * data replaces it, and failure or disconnect stops and drops it.
     */
    private UpdataManager mUpdataManager;

    /**
     * Relays payloads the device asks to forward (onODBDataForward) to network sockets. All its
     * sockets are closed on disconnect.
     */
    private ODBSocket mODBSocket;

    private OnHUDSearchListener mOnHUDSearchListener;
    private OnHUDConnectListener mOnHUDConnectListener;
    private OnHUDConfigListener mOnHUDConfigListener;

    /**
     * Repeating 6-second heartbeat timer created by ACTION_HEART_SEND. Disconnect nulls it, so the
     * next connection builds a new one.
     */
    private CountDownTimer heartCountDown = null;
    /**
     * 3-second heartbeat timer created by reHeartBeat. It is cancelled and nulled on disconnect.
     */
    private CountDownTimer reHeartCountDown = null;

    public HUDClient(Application context){
        mContext = context;
        // BleManager is a process-wide singleton set up with the Application. The mHandler field
        // below is created during construction without a looper, so it binds to the constructing
        // thread's looper. Build the client on a thread that has one, such as the main thread.
        BleManager.getInstance().init(context);
    }

    /**
     * Listeners are plain fields read when each callback fires. Setting one to null silences that
     * category of events.
     */
    @Override
    public void setOnHUDSearchListener(OnHUDSearchListener onHUDSearchListener) {
        this.mOnHUDSearchListener = onHUDSearchListener;
    }

    @Override
    public void setOnHUDConnectListener(OnHUDConnectListener onHUDConnectListener) {
        this.mOnHUDConnectListener = onHUDConnectListener;
    }

    @Override
    public void setOnHUDConfigListener(OnHUDConfigListener onHUDConfigListener) {
        this.mOnHUDConfigListener = onHUDConfigListener;
    }

    @Override
    public boolean isConnected(String mac){
        // Asks BleManager directly. During the 500 ms delay and notify setup after a connect, this
        // can already be true while getConnectStatus is still false.
        return BleManager.getInstance().isConnected(mac);
    }

    @Override
    public void startUpdata(){
        // Only asks the device for its cached update version. The update goes on in
        // onUpdataCacheVersion only if an earlier startUpdate or restartUpdate left an
        // UpdataManager behind.
        HUDLog.d(TAG, "开始更新，获取设备缓存版本号！");
        if(mIBleWrite != null) {
            mIBleWrite.getDeviceUpdateVersion();
        }
    }


    @Override
    public void startUpdate(String path) {
        // A null, empty or missing path leaves any previous manager in place and sends nothing.
        if(!TextUtils.isEmpty(path) && new File(path).exists()) {
            // The manager captures the current writer, so this needs a live connection. The
            // device's reply to getDeviceUpdateVersion is expected in onUpdataCacheVersion, which
            // starts sending packs.
            mUpdataManager = new UpdataManager(path, mIBleWrite);
            mUpdataManager.setHUDDevice(mHUDDevice);
            mUpdataManager.setOnUpdataProgressListener(mProgressListener);
            HUDLog.d(TAG, "开始更新，获取设备缓存版本号！");
            if (mIBleWrite != null) {
                mIBleWrite.getDeviceUpdateVersion();
            }
        }
    }

    @Override
    public void startUpdate(byte[] data) {
        // Same steps as the path variant, but the image is already in memory, so there is no file
        // check.
        mUpdataManager = new UpdataManager(data, mIBleWrite);
        mUpdataManager.setHUDDevice(mHUDDevice);
        mUpdataManager.setOnUpdataProgressListener(mProgressListener);
        HUDLog.d(TAG, "开始更新，获取设备缓存版本号！");
        if (mIBleWrite != null) {
            mIBleWrite.getDeviceUpdateVersion();
        }
    }

    @Override
    public void restartUpdata(){
        // Restarts the existing manager, if any, without querying the device's cached version.
        if(mUpdataManager != null){
            mUpdataManager.restartUpdata();
        }
    }

    @Override
    public void restartUpdate(String path) {
        // Builds a fresh manager and restarts it at once, skipping the cached-version query that
        // startUpdate sends.
        mUpdataManager = new UpdataManager(path, mIBleWrite);
        mUpdataManager.setHUDDevice(mHUDDevice);
        mUpdataManager.setOnUpdataProgressListener(mProgressListener);
        mUpdataManager.restartUpdata();
    }

    @Override
    public void restartUpdate(byte[] data) {
        mUpdataManager = new UpdataManager(data, mIBleWrite);
        mUpdataManager.setHUDDevice(mHUDDevice);
        mUpdataManager.setOnUpdataProgressListener(mProgressListener);
        mUpdataManager.restartUpdata();
    }

    @Override
    public void stopUpdate(){
        if(mUpdataManager != null){
            mUpdataManager.stopUpdata();
        }
    }

    @Override
    public void getHUDConfig(){
        // Requests the device parameters. Parsed settings are reported through onDeviceConfig on
        // the read listener.
        if(mIBleWrite != null) {
            mIBleWrite.getDeviceParameters();
        }
    }

    @Override
    public void checkUpdata(){
        if(mIBleWrite != null) {
            mIBleWrite.getDeviceVersion();
        }
    }

    @Override
    public void checkUpdateCode(){
        if(mIBleWrite != null) {
            mIBleWrite.checkUpdata();
        }
    }

    @Override
    public void changeStatus() {
        if (mCheckDevice != null && mHUDDevice != null) {
            // Prefers the serial number stored by onDeviceId and falls back to the MAC when the
            // serial is null or empty. Status 0 is sent either way.
            String id = TextUtils.isEmpty(mHUDDevice.getSn()) ? mHUDDevice.getMac() :
                    mHUDDevice.getSn();
            mCheckDevice.changeDeviceStatus(id, 0);
        }
    }

    @Override
    public void getDeviceVersion() {
        if(mIBleWrite != null) {
            mIBleWrite.getDeviceVersion();
        }
    }

    @Override
    public void actionStartNavi() {
        if(mIBleWrite != null) {
            mIBleWrite.startNavi();
        }

    }

    @Override
    public void actionShopNavi() {
        if(mIBleWrite != null) {
            mIBleWrite.stopNavi();
        }
    }

    @Override
    public void actionRoadCondition(int trafficImage, int distanceToSection) {
        if(mIBleWrite != null) {
            mIBleWrite.roadCondition(trafficImage, distanceToSection);
        }
    }

    @Override
    public void actionTwinkle(int accuracy, int roadId) {
        if(mIBleWrite != null) {
            mIBleWrite.twinkle(accuracy, roadId);
        }
    }

    @Override
    public void actionTurn(int currentImage, int afterImage, int distance, boolean isAnimate) {
        if(mIBleWrite != null) {
            mIBleWrite.roadTurnInfo(currentImage, afterImage, distance, isAnimate);
        }
    }


    @Override
    public void actionTurn(int currentImage, String name, int distance, boolean isAnimate) {
        if(mIBleWrite != null) {

            // Example: currentImage 11 with a name holding the roundabout-left phrase becomes 21
            // in getAround, getSecondImage(21) gives 27 and getFirstImage(21) gives 26, so the
            // device gets (26, 27). An 11 whose name matches no phrase stays 11 and yields (27,
            // 27).
            int aroundImage = getAround(currentImage, name);
            int afterImage = getSecondImage(aroundImage);
            // With keyStr false only the base mapping applies, except for code 12, whose phrase
            // checks run regardless. name must be non-null when currentImage is 11, 12 or 17.
            int firstImage = getFirstImage(aroundImage, name, false);

            mIBleWrite.roadTurnInfo(firstImage, afterImage, distance, isAnimate);
        }
    }

    // 将导航图标（可结合播报文字细分）换算为设备图标编号
    private int getFirstImage(int imageValue, String name, boolean keyStr){
        // The outer chain picks a base device code for each input, and with keyStr true the phrase
        // checks inside may replace it. Example: 2 becomes 26, or 37 when keyStr is true and the
        // name holds a crossroads or traffic-light left-turn phrase.
        if(imageValue == 2) {
            imageValue = 26;
            if(keyStr){
                if (name.contains("丁字路口左转") || name.contains("道路尽头左转")) {
                    imageValue = 5;
                } else if (name.contains("十字路口左转") || name.contains("红绿灯路口左转")) {
                    imageValue = 37;
                } else if (name.contains("三岔路") && name.contains("最左")) {
                    imageValue = 72;
                }
            }
        } else if(imageValue == 3){
            imageValue = 25;
            if(keyStr){
                if (name.contains("丁字路口右转") || name.contains("道路尽头右转")) {
                    imageValue = 4;
                } else if (name.contains("十字路口右转") || name.contains("红绿灯路口右转")) {
                    imageValue = 35;
                } else if (name.contains("入右转专用道")) {
                    imageValue = 40;
                } else if (name.contains("三岔路") && name.contains("走最右")) {
                    imageValue = 70;
                } else if (name.contains("前方路口右转")) {
                    imageValue = 25;
                }
            }
        } else if(imageValue == 4){
            // For inputs 4 and 5 the first two checks are separate ifs, so the else-if chain after
            // them can still overwrite their result. With keyStr true, a name holding both the
            // left-front-drive phrase and the enter-main-road phrase ends as 22, not 47.
            imageValue = 46;
            if(keyStr){
                if (name.contains("靠左行驶")) {
                    imageValue = 13;
                }

                if(name.contains("向左前方行驶")){
                    imageValue = 47;
                }

                if ((name.contains("靠左") || name.contains("左前方"))
                        && (name.contains("入主路") || name.contains("入主道"))) {
                    imageValue = 22;
                } else if (name.contains("三岔路") && name.contains("走最左")) {
                    imageValue = 31;
                } else if (name.contains("三岔路") && name.contains("走中间")) {
                    imageValue = 57;
                } else if ((name.contains("靠左") || name.contains("左前方"))
                        && (name.contains("沿主") || name.contains("沿辅"))) {
                    imageValue = 51;
                } else if ((name.contains("靠左") || name.contains("左前方"))
                        && (name.contains("入匝道") || name.contains("进匝道"))) {
                    imageValue = 47;
                } else if ((name.contains("靠左") || name.contains("左前方"))
                        && (name.contains("入辅道") || name.contains("入辅路"))) {
                    imageValue = 24;
                } else if (name.contains("靠左") && name.contains("向左前方") && name.contains("入匝道")) {
                    imageValue = 47;
                } else if (name.contains("左前方行驶") && name.contains("不是左转")) {
                    imageValue = 57;
                } else if (name.contains("左转专用道")) {
                    imageValue = 41;
                }
            }
        } else if(imageValue == 5){
            // Input 5 defaults to 43. With keyStr true the right-side, ramp, fork and
            // right-turn-lane phrases choose among 12, 44, 53, 19, 1, 29 and 40, again with the
            // first two ifs able to be overwritten.
            imageValue = 43;
            if(keyStr){
                if (name.contains("靠右行驶")) {
                    imageValue = 12;
                }

                if(name.contains("向右前方行驶")){
                    imageValue = 44;
                }

                if ((name.contains("靠右") || name.contains("向右前方"))
                        && (name.contains("沿主路") || name.contains("沿辅路"))) {
                    imageValue = 53;
                } else if ((name.contains("靠右行驶") || name.contains("向右前方"))
                        && (name.contains("驶入") || name.contains("进入")) && name.contains("主路")) {
                    imageValue = 43;
                } else if ((name.contains("靠右行驶") || name.contains("向右前方"))
                        && (name.contains("驶入") || name.contains("进入")) && name.contains("辅路")) {
                    imageValue = 19;
                } else if ((name.contains("向右前方") || name.contains("靠右"))
                        && (name.contains("驶入") || name.contains("进入") || name.contains("驶进") || name.contains("进"))
                        && name.contains("匝道")) {
                    imageValue = 44;
                } else if (name.contains("右前方行驶") && name.contains("不是右转")) {
                    imageValue = 1;
                } else if (name.contains("三岔路") && name.contains("走中间")) {
                    imageValue = 1;
                } else if (name.contains("三岔路") && name.contains("走最右")) {
                    imageValue = 29;
                } else if ((name.contains("驶入") || name.contains("进入")) && name.contains("右转专用道")) {
                    imageValue = 40;
                } else if (name.contains("三岔路") && name.contains("走中间")) {
                    imageValue = 1;
                }
            }
        } else if(imageValue == 6) {
            imageValue = 45;
        } else if(imageValue == 7) {
            imageValue = 42;
        } else if(imageValue == 8) {
            imageValue = 55;
        } else if(imageValue == 9) {
            // Input 9 defaults to 48. With keyStr true, the three-way-fork and main or side road
            // phrases choose among 30, 52, 54, 51 and 53, and the first matching branch wins.
            imageValue = 48;
            if(keyStr){
                if (name.contains("三岔路") && (name.contains("直行") || name.contains("走中间"))) {
                    imageValue = 30;
                } else if (name.contains("三岔路") && name.contains("走最左")) {
                    imageValue = 52;
                } else if (name.contains("三岔路") && name.contains("走最右")) {
                    imageValue = 54;
                } else if (name.contains("直行通过左三岔路")) {
                    imageValue = 54;
                } else if (name.contains("直行通过右三岔路")) {
                    imageValue = 52;
                } else if (name.contains("靠左沿辅路") || name.contains("靠左沿主路")) {
                    imageValue = 51;
                } else if (name.contains("向左前方沿辅") || name.contains("向左前方沿主")) {
                    imageValue = 51;
                } else if (name.contains("向右前方沿辅") || name.contains("向右前方沿主")) {
                    imageValue = 53;
                } else if (name.contains("靠右沿辅路") || name.contains("靠右沿主路")) {
                    imageValue = 53;
                } else if (name.contains("沿道路")) {
                    imageValue = 48;
                }
            }
        } else if(imageValue == 11){
            imageValue = 27;
        } else if(imageValue == 12){
            // Unlike the other inputs, 12 reads name even when keyStr is false, so name must not
            // be null here. Passing the roundabout plus an exit phrase gives 50; every other name
            // gives 38.
            imageValue = 38;
            if (name.contains("驶出环岛")) {
                imageValue = 38;
            } else if (name.contains("经过环岛") && name.contains("出口")) {
                imageValue = 50;
            }
        } else if(imageValue == 13){
            imageValue = 58;
        } else if(imageValue == 14){
            imageValue = 59;
        } else if(imageValue == 15){
            imageValue = 61;
        } else if(imageValue == 16){
            imageValue = 60;
        } else if(imageValue == 17){
            // Inputs 11 and 17 map straight to 27. In actionTurn they only reach this point when
            // getAround matched no roundabout phrase.
            imageValue = 27;
        } else if(imageValue == 18){
            imageValue = 38;
        } else if(imageValue == 19){
            imageValue = 49;
        } else if(imageValue == 20){
            imageValue = 48;
        } else if(imageValue == 21){
            imageValue = 26;
        } else if(imageValue == 22){
            imageValue = 43;
        } else if(imageValue == 23){
            imageValue = 27;
        } else if(imageValue == 24){
            imageValue = 55;
        } else if(imageValue == 25){
            imageValue = 26;
        } else if(imageValue == 26){
            imageValue = 43;
        } else if(imageValue == 27){
            imageValue = 27;
        } else if(imageValue == 28 || imageValue == 33){
            imageValue = 49;
        } else if(imageValue == 62) {
            imageValue = 62;
        } else {
            imageValue = 48;
        }

        return imageValue;
    }

    /**
     * Derives the follow-up image from the adjusted code. 12 or 18 give 38, the roundabout codes
     * 11, 17 and 21 to 28 give 27, and anything else gives 0. Example: 5 gives 0 and 25 gives 27.
     */
    private int getSecondImage(int afterImage){
        if(afterImage == 18
                || afterImage == 12) {
            afterImage = 38;
        } else if(afterImage == 27
                || afterImage == 17
                || afterImage == 24
                || afterImage == 11
                || afterImage == 25
                || afterImage == 21
                || afterImage == 22
                || afterImage == 26
                || afterImage == 23
                || afterImage == 28){
            afterImage = 27;
        } else {
            afterImage = 0;
        }

        return afterImage;
    }

    /**
     * Refines the roundabout codes from the phrase in name. For 11, straight, right, left or
     * U-turn give 23, 22, 21 or 24; for 17 the same phrases give 27, 26, 25 or 28. The first
     * matching phrase wins. Other codes, and 11 or 17 with no matching phrase, come back
     * unchanged. name must be non-null when currentImage is 11 or 17.
     */
    private int getAround(int currentImage, String name){
        if(currentImage == 11){
            if (name.contains("环岛直行")) { //环岛直行
                currentImage = 23;
            } else if (name.contains("环岛右转")) {
                currentImage = 22;
            } else if (name.contains("环岛左转")) { //环岛左转
                currentImage = 21;
            } else if (name.contains("环岛掉头") || name.contains("环岛调头")) { //环岛掉头
                currentImage = 24;
            }
        } else if(currentImage == 17){
            if (name.contains("环岛直行")) { //环岛直行
                currentImage = 27;
            } else if (name.contains("环岛右转")) {
                currentImage = 26;
            } else if (name.contains("环岛左转")) { //环岛左转
                currentImage = 25;
            } else if (name.contains("环岛掉头") || name.contains("环岛调头")) { //环岛掉头
                currentImage = 28;
            }
        }

        return currentImage;
    }


    @Override
    public void actionRoudName(String name) {
        if (mIBleWrite != null) {
            mIBleWrite.roadName(name);
        }
    }

    @Override
    public void actoinLane(int[] lanes) {
        if (mIBleWrite != null) {
            mIBleWrite.lane(lanes);
        }
    }

    @Override
    public void actionCamera(int distance, boolean isOpen) {
        if (mIBleWrite != null) {
            // The writer takes the flag first and the distance second, the reverse of this
            // method's parameter order.
            mIBleWrite.camera(isOpen, distance);
        }
    }

    @Override
    public void actionSpeedLimit(int speed) {
        if (mIBleWrite != null) {
            mIBleWrite.speedLimit(speed);
        }
    }

    @Override
    public void actionTimeAndDistance(int hour, int min, int remainDist) {
        if (mIBleWrite != null) {
            mIBleWrite.remainingTimeAndDistance(hour, min, remainDist);
        }
    }

    @Override
    public int getTrafficIconWithString(String voiceTrafficType) {
        return HudDeviceData.getTrafficIconWithString(voiceTrafficType);
    }

    @Override
    public void resetHUD() {
        // Asks the device to reset. The link is not torn down here; any resulting drop is handled
        // in onDisConnected.
        HUDLog.d(TAG, "重启设备！！！！");
        if(mIBleWrite != null) {
            mIBleWrite.resetDevice();
        }
    }

    @Override
    public void setLight(int light) {
        if (mIBleWrite != null) {
            mIBleWrite.setLight(light);
        }
    }

    @Override
    public void setVolume(int volume) {
        if (mIBleWrite != null) {
            mIBleWrite.setVolume(volume);
        }
    }

    @Override
    public void setAutoLight(boolean open) {
        if (mIBleWrite != null) {
            mIBleWrite.setAutoLight(open);
        }
    }

    @Override
    public void showSpeedRemind(int noZero, int oneHundred, int oneHundredAndSixty, int twoHundredAndSixty) {
        if (mIBleWrite != null) {
            mIBleWrite.showSpeedRemind(noZero, oneHundred, oneHundredAndSixty, twoHundredAndSixty);
        }
    }

    @Override
    public void setSpeedCorrection(int correction) {
        if (mIBleWrite != null) {
            mIBleWrite.setSpeedCorrection(correction);
        }
    }

    @Override
    public void setWaterAndInstantOil(int instantOil, int waterTemp) {
        if (mIBleWrite != null) {
            // instantOil is passed first and waterTemp second. This follows this method's
            // parameter order, not the order in the writer method's name.
            mIBleWrite.setWaterTempAndInstantOil(instantOil, waterTemp);
        }
    }

    @Override
    public void setDeviceAngle(int angle) {
        if (mIBleWrite != null) {
            mIBleWrite.setDeviceAngle(angle);
        }
    }

    @Override
    public void setObdModel(int model) {
        if (mIBleWrite != null) {
            mIBleWrite.setObdModel(model);
        }
    }

    @Override
    public void setShowModelToDevice(int roadName, int remainTime, int clock) {
        if (mIBleWrite != null) {
            mIBleWrite.setShowModelToDevice(roadName, remainTime, clock);
        }
    }

    @Override
    public void haveCall(boolean open, String phoneMsg) {
        if (mIBleWrite != null) {
            mIBleWrite.haveCall(open, phoneMsg);
        }
    }

    @Override
    public void setShortMessage(String message) {
        if (mIBleWrite != null) {
            mIBleWrite.setShortMessage(message);
        }
    }

    @Override
    public void setDeviceSetting(int showSpeed, int eyeProtected, int showImportantMessage, int log) {
        if (mIBleWrite != null) {
            mIBleWrite.setDeviceSetting(showSpeed, eyeProtected, showImportantMessage, log);
        }
    }

    @Override
    public void showMessage(String message) {
        if (mIBleWrite != null) {
            mIBleWrite.showMessage(message);
        }
    }

    @Override
    public void setDeviceTime(int hour, int min) {
        if (mIBleWrite != null) {
            // Uses the writer's setTime, the same call ACTION_HEART_SEND makes. onNotifySuccess
            // uses setDeviceTime instead.
            mIBleWrite.setTime(hour, min);
        }
    }

    @Override
    public void checkDevice(String id, int softType) {
        if(mCheckDevice != null) {
            // Sends the lookup with type 0, the type onDeviceId uses when the device reports a
            // non-empty serial. Results arrive in mOnNetConnectListener.
            mCheckDevice.checkDevice(id, 0);
        }
    }

    @Override
    public void openBle(){
        BleManager.getInstance().enableBluetooth();
    }

    @Override
    public boolean bleIsEnabled() {
        return BleManager.getInstance().isBlueEnable();
    }

    @Override
    public void reboot(){
        if(mIBleWrite != null) {
            mIBleWrite.reboot();
        }
    }

    @Override
    public boolean getConnectStatus() {
        // True only after notifications were enabled and until a failure or disconnect clears
        // mHUDDevice, not merely while the GATT link is up.
        return mHUDDevice != null;
    }

    @Override
    public void startScanLe(int scanTime) {
        // The true first argument to setDeviceName turns on FastBle's fuzzy name matching against
        // the four names. setScanTimeOut takes milliseconds.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "CMTHUD", "HUD", "HUD-DC", "C2-BT1")
                .setAutoConnect(true)
                .setScanTimeOut(scanTime)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {

            @Override
            public void onScanStarted(boolean b) {

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each device the library reports while scanning is wrapped in a new HUDDevice
                // holding its MAC, name and BleDevice, and is passed straight to the search
                // listener.
                HUDDevice hudDevice = new HUDDevice(bleDevice.getMac());
                hudDevice.setName(bleDevice.getName());
                hudDevice.setBleDevice(bleDevice);
                if(mOnHUDSearchListener != null){
                    mOnHUDSearchListener.onSearchResult(hudDevice);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> list) {
                // Fires when the library ends the scan. The found list is ignored; the listener
                // only learns that the search stopped.
                if(mOnHUDSearchListener != null){
                    mOnHUDSearchListener.onSearchStopped();
                }
            }
        });
    }

    @Override
    public void stopScanle() {
        BleManager.getInstance().cancelScan();
    }

    @Override
    public void connectDevice(String mac, int timeOut, int reConnCount) {
        HUDLog.d(TAG,"开始连接：" + mac);
        // Marking the connect as user-initiated makes onConnectFail report the first failure
        // instead of retrying. The retry loop only runs after a passive disconnect sets this to
        // false.
        isUserDisconnect = true;
        // Resets the failure counter that onConnectFail compares against 5.
        connectTime = 0;
        _connectDevice(mac, timeOut, reConnCount);
    }

    private void _connectDevice(String mac, int timeOut, int reConnCount) {
        // Timeout and reconnect count are stored on the singleton, so they stay in force until
        // changed again. That includes the 5000 ms, one-retry reconnects issued from the callbacks
        // below.
        BleManager.getInstance().setConnectOverTime(timeOut);
        BleManager.getInstance().setReConnectCount(reConnCount);
        BleManager.getInstance().connect(mac, mBleGattCallback);
    }

    @Override
    public void disconnectDevice(String mac){
        // Disconnects all devices BleManager holds, including the one mac names. Cleanup and any
        // reconnect happen in onDisConnected.
        BleManager.getInstance().disconnectAllDevice();
    }

    @Override
    public void disconnectDevice(){
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * Counts consecutive failed connects since the last explicit connect or success. onConnectFail
     * stops retrying when it reaches 5.
     */
    private int connectTime = 0;
    /**
     * True after connectDevice, and after an active disconnect. While it is true, a connect
     * failure is reported rather than retried.
     */
    private boolean isUserDisconnect = false;
    private BleGattCallback mBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            try {
                // Example after a passive disconnect: failures with connectTime 1 to 4 each retry
                // with a 5000 ms timeout and one library reconnect. The fifth failure reports
                // -101.
                connectTime ++;
                // Per-connection state is dropped first, so getConnectStatus is false and commands
                // are no-ops while retrying.
                mHUDDevice = null;
                if(mUpdataManager != null) {
                    mUpdataManager.stopUpdata();
                    mUpdataManager = null;
                }

                if(mIBleWrite != null) {
                    mIBleWrite.stopWirte();
                    mIBleWrite = null;
                }

                if(isUserDisconnect || connectTime >= 5) {
                    BleLog.e("onConnectFail:" + exception);
                    if (mOnHUDConnectListener != null) {
                        mOnHUDConnectListener.onConnectError(-101);
                    }
                } else {
                    _connectDevice(bleDevice.getMac(), 5000, 1);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }


        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            try {
                // Resets the failure counter so a later drop gets the full five attempts again.
                connectTime = 0;
                // Waits 500 ms on the main looper before subscribing. The device is not usable
                // until onNotifySuccess, even though the GATT link is already up.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().notify(
                                bleDevice,
                                BLE_SERVICE_UUID_STRING,
                                BLE_NOTIFY_UUID_STRING,
                                new BleNotifyCallback() {

                                    @Override
                                    public void onNotifySuccess() {
                                        // Per-connection objects are created only here, after
                                        // notifications work. Bytes that arrive before mIBleRead
                                        // exists are dropped by the null check in
                                        // onCharacteristicChanged.
                                        mHUDDevice = new HUDDevice(bleDevice.getMac());
                                        mHUDDevice.setBleDevice(bleDevice);
                                        mIBleWrite = new BleWrite(bleDevice);
                                        mIBleRead = new BleRead(mHUDDevice.getMac());
                                        mODBSocket = new ODBSocket(mIBleWrite);
                                        mIBleRead.setOnDeviceReadListener(mOnDeviceReadListener);
                                        // Starts the ID and version handshake and the heartbeat
                                        // 2500 ms from now, through ACTION_HEART_SEND in mHandler.
                                        mHandler.sendEmptyMessageDelayed(ACTION_HEART_SEND, 2500);
                                        // Pushes the phone's current hour and minute to the device
                                        // 1000 ms after notify success, ahead of the handshake. It
                                        // is skipped if the link dropped in the meantime.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(mIBleWrite != null) {
                                                    Calendar calendar = Calendar.getInstance();
                                                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                    int min = calendar.get(Calendar.MINUTE);
                                                    mIBleWrite.setDeviceTime(hour, min);
                                                    mIBleWrite.setDeviceTime(hour, min);
                                                }
                                            }
                                        }, 1000);
                                        // Success is reported before the device ID or version are
                                        // known. Those arrive later through mOnHUDConfigListener.
                                        if (mOnHUDConnectListener != null) {
                                            mOnHUDConnectListener.onConnectSuccess();
                                        }
                                    }

                                    @Override
                                    public void onNotifyFailure(BleException exception) {
                                        // No per-connection objects exist yet, so only a leftover
                                        // heartbeat timer is cancelled and the caller gets -12. No
                                        // reconnect is started here.
                                        if(heartCountDown != null) {
                                            heartCountDown.cancel();
                                        }
                                        if(mOnHUDConnectListener != null){
                                            mOnHUDConnectListener.onConnectError(-12);
                                        }
                                    }

                                    @Override
                                    public void onCharacteristicChanged(byte[] data) {
                                        // Raw notification bytes go to the reader, which reports
                                        // back through the listener set in onNotifySuccess.
                                        if (mIBleRead != null) {
                                            mIBleRead.addData(data);
                                        }
                                    }
                                }
                        );
                    }
                }, 500);

            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            try {
                HUDLog.e(TAG, "isActiveDisConnected=======>>>>" + isActiveDisConnected);
                // Records whether the drop was active, so onConnectFail knows whether to keep
                // retrying the reconnect started below.
                isUserDisconnect = isActiveDisConnected;
                mHUDDevice = null;
                // Teardown order is sockets, update, writer, then both heartbeat timers. The
                // timers are nulled so the next ACTION_HEART_SEND and reHeartBeat create fresh
                // ones.
                if(mODBSocket != null) {
                    mODBSocket.closeAllSocket();
                }
                mODBSocket = null;
                if(mUpdataManager != null) {
                    mUpdataManager.stopUpdata();
                    mUpdataManager = null;
                }

                if(mIBleWrite != null) {
                    mIBleWrite.stopWirte();
                    mIBleWrite = null;
                }

                if(heartCountDown != null){
                    heartCountDown.cancel();
                }

                heartCountDown = null;

                if(reHeartCountDown != null){
                    reHeartCountDown.cancel();
                }

                reHeartCountDown = null;

                // A passive drop starts a reconnect with a 5000 ms timeout and one library retry,
                // and failures continue in onConnectFail. An active drop reports code 0 instead.
                if(!isActiveDisConnected) {
                    _connectDevice(bleDevice.getMac(), 5000, 1);
                } else {
                    if(mOnHUDConnectListener != null){
                        mOnHUDConnectListener.onConnectError(0);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Parsed device replies from BleRead. Together they drive the handshake (ID, then version,
     * then OBD request) and the firmware-update pack loop.
     */
    private OnDeviceReadListener mOnDeviceReadListener = new OnDeviceReadListener() {

        @Override
        public void onDeviceId(String id) {
            // Cancels the pending ID timeout, so the retry chain in mHandler stops once any reply
            // arrives.
            mHandler.removeMessages(ACTION_GET_DEVICE_ID_RESPONSE);
            // Replies that arrive after a failure or disconnect are ignored.
            if (mHUDDevice != null) {
                HUDLog.d(TAG, "获取设备ID："+id);
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onDeviceId(id);
                }

                mHUDDevice.setSn(id);
                // A new CheckDevice is made on every ID reply, bound to this device's MAC, and its
                // results come back to mOnNetConnectListener.
                mCheckDevice = new CheckDevice(mContext, mHUDDevice.getMac());
                ((CheckDevice) mCheckDevice).setOnNetConnectListener(mOnNetConnectListener);
                // An empty ID makes CheckDevice look the device up by MAC with type 1; otherwise
                // it uses the ID with type 0.
                if (TextUtils.isEmpty(id)) {
                    mCheckDevice.checkDevice(mHUDDevice.getMac(), 1);
                } else {
                    mCheckDevice.checkDevice(id, 0);
                }
                if(mIBleWrite != null) {
                    // Requests the version as the next handshake step.
                    mIBleWrite.getDeviceVersion();
                }
            }
        }

        @Override
        public void onDeviceVersion(int version, int id, String deviceVersion) {
            if (mHUDDevice != null) {
                HUDLog.d(TAG, "获取设备版本号===" + version + " versionID:" + id);
                mHUDDevice.setVersion(deviceVersion);
                mHUDDevice.setVersionId(id);
                // Requests OBD data as the last handshake step, once the version fields are stored
                // on the device object.
                mIBleWrite.requestOBDMessage();
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onDeviceVersion(version, deviceVersion);
                }
            }
        }

        @Override
        public void onUpdataCacheVersion(String version, int position) {
            try {
                HUDLog.d(TAG, "获取缓存版本号：" + version + "  缓存位置：" + position);
                // Only continues if a startUpdate or restartUpdate created a manager. Any
                // exception while starting is reported to the config listener as -999.
                if(mUpdataManager != null) {
                    mUpdataManager.startUpdata(version, position);
                }
            } catch (Exception e){
                e.printStackTrace();
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onUpdataError(-999);
                }
            }

        }

        @Override
        public void onStartUpdata() {
            HUDLog.d(TAG, "开始更新！");
            if(mOnHUDConfigListener != null){
                mOnHUDConfigListener.onStartUpdata();
            }
            // The device accepted the update start, so the first pack is sent. Each later pack
            // follows an acknowledgement in onUpdataProgress.
            if(mUpdataManager != null) {
                mUpdataManager.nextPack();
            }
        }

        @Override
        public void onUpdataProgress(int allPack) {
            HUDLog.d(TAG, "发送更新包成功！");
            // Each acknowledgement triggers the next pack, so packs go out one at a time, paced by
            // the device.
            if(mUpdataManager != null) {
                mUpdataManager.nextPack();
            }
        }

        @Override
        public void onUpdataCheck(int code) {
            HUDLog.d(TAG, "更新包发送完成，检查更新内容：" + code);
            // The manager is finished first. Code 1 from the device means the image checked out;
            // any other code reports -10.
            if(mUpdataManager != null) {
                mUpdataManager.updataDone();
            }

            if(code == 1){
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onUpdataSuccess();
                }
            } else {
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onUpdataError(-10);
                }
            }
        }

        @Override
        public void onDeviceConfig(HUDConfig config) {
            HUDLog.d(TAG, "获取设备配置信息："+config.toString());
            if (mOnHUDConfigListener != null) {
                mOnHUDConfigListener.onDeviceConfig(config);
            }
        }

        @Override
        public void onODBInfo(String name, int value) {
            if (mOnHUDConfigListener != null) {
                mOnHUDConfigListener.onODBInfo(name, value);
            }
        }

        @Override
        public void onODBDataForward(String ip, int port, byte[] data) {
            // Relays a payload the device addresses to ip and port through the socket helper. It
            // is dropped if the link is already gone.
            if(mODBSocket != null) {
                mODBSocket.sendSocket(ip, port, data);
            }
        }
    };

    /**
     * Results of CheckDevice network calls, keyed by type. Types 5 and 6 carry the soft type as
     * text in msg, 7 and -7 report a status change result, and 8, -8 and 9 only log.
     */
    private CheckDevice.OnNetConnectListener mOnNetConnectListener = new CheckDevice.OnNetConnectListener() {

        @Override
        public void onConnectSuccess(int type, String msg, Map<String, String> data) {
            try {
                // 5 and 6 are handled alike. A numeric msg sets the soft type; a non-numeric one
                // throws NumberFormatException, which the catch below prints.
                if (type == 5) {
                    if (mHUDDevice != null && !TextUtils.isEmpty(msg)) {
                        mHUDDevice.setSoftType(Integer.parseInt(msg));
                    }
                } else if (type == 6) {
                    if (mHUDDevice != null && !TextUtils.isEmpty(msg)) {
                        mHUDDevice.setSoftType(Integer.parseInt(msg));
                    }
                } else if (type == -5) {

                } else if (type == 7) {
                    if (mHUDDevice != null) {
                        // Flips the soft type locally: 1 becomes 0 and any other value becomes 1.
                        // The new value is then reported.
                        mHUDDevice.setSoftType(mHUDDevice.getSoftType() == 1 ? 0 : 1);
                        HUDLog.d(TAG, "修改设备状态成功！当前设备状态：" + mHUDDevice.getSoftType());
                        if (mOnHUDConfigListener != null) {
                            mOnHUDConfigListener.onUpdataDeviceTypeSuccess(mHUDDevice.getSoftType());
                        }
                    }
                } else if (type == -7) {
                    if (mOnHUDConfigListener != null) {
                        mOnHUDConfigListener.onUpdataDeviceTypeError();
                    }
                } else if (type == 8) {
                    HUDLog.d(TAG, "下载文件成功：" + msg);
                } else if (type == -8) {
                    HUDLog.e(TAG, "下载升级文件失败！");
                } else if(type == 9){
                    HUDLog.d(TAG, "没有合适的更新");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectError(int type, String msg, Map<String, String> data) {
            // Only -5 is forwarded: device type 2, msg parsed as an int, and the errorCode and
            // errorMsg entries from data.
            if (type == -5) {
                if(mOnHUDConfigListener != null){
                    mOnHUDConfigListener.onDeviceType(2,
                            Integer.parseInt(msg), data.get("errorCode"), data.get("errorMsg"));
                }
            }
        }
    };

    /**
     * Relays UpdataManager progress, completion and errors to mOnHUDConfigListener unchanged.
     */
    private OnUpdataProgressListener mProgressListener = new OnUpdataProgressListener() {
        @Override
        public void onProgress(float progress) {
            if(mOnHUDConfigListener != null){
                mOnHUDConfigListener.onUpdataProgress(progress);
            }
        }

        @Override
        public void onUpdataDone() {
            if(mOnHUDConfigListener != null){
                mOnHUDConfigListener.onUpdataSuccess();
            }
        }

        @Override
        public void onUpdataError(int errorCode) {
            if(mOnHUDConfigListener != null){
                mOnHUDConfigListener.onUpdataError(errorCode);
            }
        }
    };

    /**
     * mHandler message codes. 1 starts the handshake and the 6-second heartbeat; 2 hands
     * heartbeats to the 3-second timer.
     */
    private static final int ACTION_HEART_SEND = 1;
    private static final int ACTION_RE_HEART_SEND = 2;
    /**
     * Counts ID-request timeouts. From the third one on, the device is checked by MAC instead.
     */
    private int idTimeNumber = 0;
    /**
     * Starts, at most once until disconnect nulls it, a 3-second timer. While connected and
     * heartCount is above zero, each tick cancels the 6-second timer and sends a heartbeat itself.
     */
    private void reHeartBeat(){
        if(reHeartCountDown == null) {
            // Long.MAX_VALUE as the total keeps the countdown from ending in practice, so it acts
            // as a repeating 3000 ms tick.
            reHeartCountDown = new CountDownTimer(Long.MAX_VALUE, 3 * 1000) {

                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long arg0) {
                    if (getConnectStatus()) {
                        if(heartCount > 0) {
                            cancelHeartTimer();
                            if(mIBleWrite != null) {
                                mIBleWrite.heartBeat();
                            }
                        }
                    }
                }
            };
            reHeartCountDown.start();
        }
    }



    /**
     * Gates the switch to the 3-second heartbeat. ACTION_RE_HEART_SEND and the reHeartBeat ticks
     * act only when it is above zero.
     */
    private int heartCount = 0;
    /**
     * Cancels and forgets the 6-second timer, so a later ACTION_HEART_SEND would create a new one.
     */
    private void cancelHeartTimer(){
        if(heartCountDown != null) {
            heartCountDown.cancel();
            heartCountDown = null;
        }
    }

    /**
     * Message code for the 2000 ms device-ID timeout, armed by ACTION_HEART_SEND and removed by
     * onDeviceId.
     */
    public final int ACTION_GET_DEVICE_ID_RESPONSE = 103;
    /**
     * Exceptions in any case are caught and printed. Returning false lets the Handler's own
     * handleMessage run afterwards, which this instance does not override.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                switch (message.what) {
                    case ACTION_HEART_SEND:
                        HUDLog.e(TAG, "发送获取设备Id命令");
                        // Sends the ID request, arms a 2000 ms timeout, syncs the clock, and
                        // starts the 6-second heartbeat unless one is already running.
                        Calendar calendar = Calendar.getInstance();
                        mIBleWrite.getDeviceId();
                        mHandler.sendEmptyMessageDelayed(ACTION_GET_DEVICE_ID_RESPONSE, 2000);
                        mIBleWrite.setTime(calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE));
                        if (heartCountDown == null) {
                            // Long.MAX_VALUE as the total turns the countdown into a repeating
                            // 6000 ms tick. Each tick sends a heartbeat only while connected.
                            heartCountDown = new CountDownTimer(Long.MAX_VALUE,
                                    6000L) {

                                @Override
                                public void onFinish() {
                                }

                                @Override
                                public void onTick(long arg0) {
                                    if (getConnectStatus() && mIBleWrite != null) {
                                        mIBleWrite.heartBeat();
                                    }
                                }
                            };
                            heartCountDown.start();
                        }
                        break;
                    case ACTION_GET_DEVICE_ID_RESPONSE:
                        // Starting from 0, the first and second timeouts resend the ID request and
                        // rearm 2000 ms. The third (count 3) falls back to a MAC lookup with type
                        // 1, which runs only if a CheckDevice already exists.
                        idTimeNumber = idTimeNumber + 1;
                        if (getConnectStatus() && mHUDDevice != null) {
                            if (idTimeNumber >= 3) {
                                if (mCheckDevice != null && mHUDDevice != null) {
                                    mCheckDevice.checkDevice(mHUDDevice.getMac(), 1);
                                }
                            } else {
                                mIBleWrite.getDeviceId();
                                mHandler.sendEmptyMessageDelayed(ACTION_GET_DEVICE_ID_RESPONSE, 2000);
                            }
                        } else {
                            // After a failure or disconnect the pending timeout is cleared and the
                            // chain ends.
                            mHandler.removeMessages(ACTION_GET_DEVICE_ID_RESPONSE);
                        }
                        break;
                    case ACTION_RE_HEART_SEND:
                        // Stops the 6-second timer before starting the 3-second one, so the two
                        // timers do not both send heartbeats.
                        if (getConnectStatus() && heartCount > 0) {
                            cancelHeartTimer();
                            reHeartBeat();
                        }

                        break;

                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    });

    @Override
    public void getODBInfo() {
        if (mIBleWrite != null) {
            // Same OBD request the handshake sends after onDeviceVersion. Readings come back
            // through onODBInfo.
            mIBleWrite.requestOBDMessage();
        }
    }

    @Override
    public void sendGPSMessageWithDate(double latitude, double longitude, int altitude, float speed) {
        if (mIBleWrite != null) {
            mIBleWrite.sendGPSMessageWithDate(latitude, longitude, altitude, speed);
        }
    }

    @Override
    public void setODBUpload(int time) {
        if (mIBleWrite != null) {
            mIBleWrite.setODBUpload(time);
        }
    }
}
