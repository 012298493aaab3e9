/*
 * Packs each device command into a byte frame and queues it for sending to the connected BLE
 * device. A frame starts 0x52 0x64, holds a 16-bit checksum in bytes 2 and 3 that calcChecksum
 * fills in after the payload is set, and then carries a type byte, usually a sub-type byte, and a
 * payload. copyData adds that header with type 0x07 for the short body arrays it is given. Each
 * finished frame is Base64-encoded without line breaks and wrapped in '^' and '$', and write()
 * cuts it into chunks of at most 20 bytes on the shared synchronized queue datas. A main-looper
 * Handler message starts postTime, which drains the queue on a single worker thread with a 70 ms
 * gap per chunk until the queue is empty, the device is null or stopWirte has set isStop.
 */
package com.pelrovan.hudble.ble;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.pelrovan.hudble.utils.HUDLog;
import com.pelrovan.hudble.utils.HudDeviceData;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * describe: 发送数据分类封装类
 */
public class BleWrite extends IBleWrite {

    private final String TAG = BleWrite.class.getSimpleName();

    /**
     * 命令类型
     */
    private final byte COMMAND_TURN_INFO = 0X01; //转向信息
    /**
     * The turn, speed-limit, camera, lane, navigation-mode, road-name, twinkle and time-distance
     * bytes all end up at byte 5 of a frame whose byte 4 is 0x07, either as the first body byte
     * handed to copyData or written there directly.
     */
    private final byte COMMAND_SPEED_LIMIT = 0X02; //道路限速信息
    private final byte COMMAND_CAMERA = 0X03; //摄像头
    private final byte COMMAND_LANE = 0X04; //车道信息
    private final byte COMMAND_SET_NAVI = 0X05; // 修改导航模式
    private final byte COMMAND_ROAD_NAME = 0X06; //道路名
    private final byte COMMAND_CONNECT = 0x07; //连接 连接一个数据
    private final byte COMMAND_TWINKLE = 0x08; //拥堵信息
    private final byte COMMAND_TIME_DISTANCE = 0x09; //行程信息

    private final int NR_COMMANDS = 8;

    /**
     * getDeviceId writes this value as the type byte at index 4 itself, with no sub-type after it.
     */
    private final byte COMMAND_DEVICE_ID = 0x0C; //获取设备id

    /**
     * These four values are sub-types written at byte 5 after the type byte 0x0B, in startUpdata,
     * getDeviceVersion, checkUpdata and updataPack.
     */
    private final byte COMMAND_DEVICE_START_UPDATE = 0x01;//升级指令开始
    private final byte COMMAND_DEVICE_VERSION = 0x03; //获取版本号
    private final byte COMMAND_DEVICE_VERIFICATION_UPDATE = 0x04; //校验是否需要升级
    private final byte COMMAND_DEVICE_UPDATE_DATA = 0x06; //发送升级固件数据

    private final int LANE_HIDE = 0; //隐藏
    private final int LANE_GO_STRAIGHT = 1; //直行
    private final int LANE_TURN_LEFT = 2; //左转
    private final int LANE_TURN_RIGHT = 3; // 右转
    private final int LANE_U_TURN = 4; // 掉头
    private final int LANE_BUS = 5; //公交车道
    private final int LANE_NO_GO_STRAIGHT = 6; //禁止直行
    private final int LANE_NO_TURN_LEFT = 7; //禁止左转
    private final int LANE_NO_TURN_RIGHT = 8; //禁止右转
    private final int LANE_NO_U_TURN = 9; //禁止掉头
    /**
     * lane() sends only values from 1 to LANE_MAX; anything else goes out as 0, which equals
     * LANE_HIDE.
     */
    private final int LANE_MAX = 9;
    /**
     * 蓝牙设备 用于发送数据
     **/
    private BleDevice bleDevice;
    /**
     * 执行线程池
     */
    private ExecutorService mExecutorService;
    /**
     * 消息发送Handler
     **/
    private Handler mHandler;
    /**
     * The only message the Handler acts on; every write() posts it so that postTime runs on the
     * main looper.
     */
    private final int HANDLER_SEND_MESSAGE = 111;
    /**
     * 数据列表
     **/
    private List<byte[]> datas = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * 是否正在发送数据
     **/
    private boolean isRuning = false;
    /**
     * 数据发送间隔时间
     **/
    private final int DATA_INTERVAL_TIME = 70;

    /**
     * 倒计时 发送数据用的
     */
    private CountDownTimer sendTimer;
    /**
     * 停止接受数据
     **/
    private boolean isStop = true;

    /**
     * 构造函数
     *
     * @param bleDevice
     */
    BleWrite(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
        this.mExecutorService = Executors.newSingleThreadExecutor();
        // The drain loop needs isStop to be false, and in this class the constructor is the only
        // code that sets it so.
        this.isStop = false;
        // Binding to the main looper means postTime and its isRuning check always run on the main
        // thread, whatever thread called write().
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case HANDLER_SEND_MESSAGE:
                        postTime();
                        break;
                }
            }
        };

    }

    /**
     * Replacing the device starts no drain by itself; the next write() posts one. Setting null
     * ends a running drain at its next loop check.
     */
    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;

    }

    /**
     * Starts at most one drain from the main thread while isRuning is false; isRuning is only set
     * once the worker thread begins the runnable.
     */
    private void postTime() {
        if (!isRuning) {
            // The executor has one thread, so drains never overlap. A second runnable queued
            // before the first set isRuning runs afterwards and either keeps draining or finds the
            // queue empty and exits.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    isRuning = true;
                    // Each pass sends the head chunk, so chunks go out in the order write() queued
                    // them.
                    while (datas.size() > 0 && bleDevice != null && !isStop) {
                        try {
                            byte[] data = datas.get(0);
                            // Sends one chunk to the service and write characteristic UUIDs from
                            // HUDClient; success is ignored and a failure is only logged.
                            BleManager.getInstance().write(
                                    bleDevice,
                                    HUDClient.BLE_SERVICE_UUID_STRING,
                                    HUDClient.BLE_WRITE_UUID_STRING,
                                    data,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            HUDLog.w(TAG, "发送数据失败!!");
                                        }
                                    }
                            );
                            // The chunk is removed whatever the callback reports. If get or write
                            // throws, the remove is skipped and the chunk stays at the head for
                            // the next pass; if stopWirte clears the list between the size check
                            // and get(0), the exception is caught and the isStop check ends the
                            // loop.
                            datas.remove(0);
                            // Enforces the gap between chunks: a frame split into 10 chunks spends
                            // about 700 ms in these sleeps.
                            Thread.sleep(DATA_INTERVAL_TIME);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    isRuning = false;
                    // A write that came while the loop was ending saw isRuning set and started no
                    // drain, so its chunks are picked up here.
                    if (datas.size() > 0 && bleDevice != null && !isStop) {
                        mHandler.sendEmptyMessage(HANDLER_SEND_MESSAGE);
                    }
                }
            });
        }
    }

    /**
     * Splits data into chunks of at most 20 bytes and appends them in order. A 45-byte frame
     * becomes chunks of 20, 20 and 5; the 14-byte "^...$" form of an 8-byte frame stays one chunk.
     * Empty input queues nothing, but the message is still posted.
     */
    private void write(byte[] data) {
        //分包
        int len = data.length;//长度
        int remain = len;//剩余要处理的长度
        int loc = 0; //当前处理的位置
        while (remain > 0) {
            int l = Math.min(remain, 20); //本次要取的数据长度
            byte[] temp = new byte[l];
            System.arraycopy(data, loc, temp, 0, l);
            datas.add(temp);
            loc = loc + l;
            remain = remain - l;
        }
        // The message is posted even if a drain is already running; postTime then does nothing,
        // and the running loop picks up the new chunks.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(HANDLER_SEND_MESSAGE);
        }
    }

    /**
     * Clears pending chunks, cancels sendTimer if one is set, drops the device and sets isStop. A
     * drain in progress leaves its loop at the next check, since the device is null and isStop is
     * true.
     */
    @Override
    void stopWirte() {
        HUDLog.w(TAG, "停止发送数据!!!");
        if (datas != null) {
            datas.clear();
        }
        if (sendTimer != null) {
            sendTimer.cancel();
        }
        this.bleDevice = null;
        this.isRuning = false;
        this.isStop = true;
    }

    /**
     * Builds the same 8-byte frame as setTime: type 0x08, sub-type 0x08, then hour and minute as
     * their low 8 bits.
     */
    @Override
    void setDeviceTime(int h,int m) {
        byte[] bytes = new byte[8];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x08;
        bytes[5] = 0x08;
        bytes[6] = (byte) (h);
        bytes[7] = (byte) (m);
        // Must run after every payload byte is set and before encoding, since the checksum sums
        // the whole array.
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * A 5-byte frame with no sub-type. Its checksum is 0x52 + 0x64 + 0x0C = 194 = 0x00C2, so bytes
     * 2 and 3 become 0x00 and 0xC2.
     */
    @Override
    void getDeviceId() {
        byte[] bytes = new byte[5];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //---------------
        bytes[4] = COMMAND_DEVICE_ID; // 消息体
        calcChecksum(bytes);

        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * A 7-byte frame with type 0x13 and sub-type 0x01; byte 6 stays 0 and adds nothing to the
     * checksum.
     */
    @Override
    void reboot() {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //---------消息体-------------
        bytes[4] = 0x13;
        bytes[5] = 0x01;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Six bytes: type 0x0B with the version sub-type and no payload.
     */
    @Override
    void getDeviceVersion() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x0B;
        bytes[5] = COMMAND_DEVICE_VERSION;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * Type 0x0A with 0xAA as the only body byte; the cast is needed because 0xAA is above the
     * signed byte range.
     */
    @Override
    void getDeviceParameters() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0x00;
        bytes[3] = 0x00;

        //-----------消息体------------
        bytes[4] = 0x0A;
        bytes[5] = (byte) 0xAA;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Type 0x0B with sub-type 0x08 and no payload.
     */
    @Override
    void getDeviceUpdateVersion() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        //---------消息体-----------
        bytes[4] = 0x0B;
        bytes[5] = 0x08;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * A 13-byte frame: type 0x0B and start sub-type, two version bytes, the firmware size over
     * four bytes, then a fixed 0x10 at the end.
     */
    @Override
    void startUpdata(String versionName, int firmwareSize) {
        byte[] bytes = new byte[13];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x0B;
        bytes[5] = COMMAND_DEVICE_START_UPDATE;
        // versionName must have at least two dot-separated integer parts: "2.5" gives bytes 2 and
        // 5. Without a dot arrays[1] throws, and non-numeric parts throw NumberFormatException;
        // neither is caught here. Any parts after the second are ignored.
        String[] arrays = versionName.split("\\.");
        bytes[6] = (byte) Integer.parseInt(arrays[0]);
        bytes[7] = (byte) Integer.parseInt(arrays[1]);
        // Size in big-endian order: 70000 = 0x00011170 becomes 0x00, 0x01, 0x11, 0x70.
        bytes[8] = (byte) ((firmwareSize >> 24) & 0xFF);
        bytes[9] = (byte) ((firmwareSize >> 16) & 0xFF);
        bytes[10] = (byte) ((firmwareSize >> 8) & 0xFF);
        bytes[11] = (byte) (firmwareSize & 0xFF);
        bytes[12] = 0x10;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";

        write(result.getBytes());
    }

    /**
     * Each firmware block gets a 10-byte header: type 0x0B, data sub-type and the package number
     * in four big-endian bytes. A 128-byte block gives a 138-byte frame, 186 bytes once encoded
     * and wrapped, which write() sends as 10 chunks.
     */
    @Override
    void updataPack(byte[] firmwareData, int packageNO) {
        byte[] bytes = new byte[firmwareData.length + 10];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x0B;
        bytes[5] = COMMAND_DEVICE_UPDATE_DATA;
        bytes[6] = (byte) ((packageNO >> 24) & 0xFF);
        bytes[7] = (byte) ((packageNO >> 16) & 0xFF);
        bytes[8] = (byte) ((packageNO >> 8) & 0xFF);
        bytes[9] = (byte) (packageNO & 0xFF);
        // Firmware bytes follow from index 10, after the header, and must be in place before the
        // checksum is taken.
        for (int i = 0; i < firmwareData.length; i++) {
            bytes[i + 10] = firmwareData[i];
        }

        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        // 写到蓝牙接口
        write(result.getBytes());
    }

    /**
     * Type 0x0B with the verification sub-type and no payload.
     */
    @Override
    void checkUpdata() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x0B;
        bytes[5] = COMMAND_DEVICE_VERIFICATION_UPDATE;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * 启动导航界面
     */
    @Override
    void startNavi() {
        // copyData turns these two bytes into a 7-byte frame: header, type 0x07, 0x05, 0x01.
        byte[] bytes = new byte[]{COMMAND_SET_NAVI, 0x01};
        byte[] data = copyData(bytes);
        write(data);

    }

    /**
     * Writes by hand the same 7 bytes that copyData would build from {COMMAND_SET_NAVI, 0}, so the
     * only difference from startNavi is the final 0.
     */
    @Override
    void stopNavi() {
        byte[] bytes = new byte[]{0X52, 0X64, 0, 0, 0X07, this.COMMAND_SET_NAVI, 0};
        this.calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        this.write(result.getBytes());
    }

    /**
     * Type 0x07, sub-type 0x07, then condition and trafficTime as 16-bit big-endian values; bits
     * above 16 are dropped.
     */
    @Override
    void roadCondition(int condition, int trafficTime) {
        byte[] bytes = new byte[10];
        bytes[0] = 0X52;
        bytes[1] = 0X64;
        bytes[2] = 0;
        bytes[3] = 0;
        //--------消息---------
        bytes[4] = 0X07; //消息体长度
        bytes[5] = 0X07;
        // For example, trafficTime 300 = 0x012C is sent as 0x01 then 0x2C.
        bytes[6] = (byte) ((condition & 0xff00) >> 8);
        bytes[7] = (byte) (condition & 0xff);
        bytes[8] = (byte) ((trafficTime & 0xff00) >> 8);
        bytes[9] = (byte) (trafficTime & 0xFF);
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * 仪表盘LED闪烁功能
     *
     * @param limitSpeed
     * @param type
     */
    @Override
    void twinkle(int limitSpeed, int type) {
        // Bytes 6 and 7 stay zero, and limitSpeed and type are sent as their low 8 bits only.
        byte[] bytes = new byte[10];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x07;
        bytes[5] = COMMAND_TWINKLE;
        bytes[6] = 0x00; //反正协议填充,不写限速类型
        bytes[7] = 0x00;
        bytes[8] = (byte) limitSpeed;
        bytes[9] = (byte) type;

        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }


    /**
     * 引导信息设置
     */
    @Override
    void roadTurnInfo(int roadIcon, int nextIcon, int routeRemain, boolean isAnimate) {
        // Body: command byte, main icon over 16 bits, the low 16 bits of routeRemain, the animate
        // flag, the high 16 bits of routeRemain, then the next icon over 16 bits.
        byte[] bytes = new byte[10];
        bytes[0] = this.COMMAND_TURN_INFO;
        bytes[1] = (byte) ((roadIcon & 0xff00) >> 8); //主ICON的高8位 引导类型
        bytes[2] = (byte) (roadIcon & 0xFF); //主ICON的低8位 引导类型
        bytes[3] = (byte) ((routeRemain & 0xff00) >> 8); //图标距离目的地距离
        bytes[4] = (byte) (routeRemain & 0xff); //图标距离目的地距离
        bytes[5] = !isAnimate ? (byte) 0 : (byte) 1; //是否动画显示
        // The two halves of routeRemain sit on either side of the animate flag: 70000 = 0x00011170
        // puts 0x11 0x70 at bytes 3 and 4 and 0x00 0x01 at bytes 6 and 7.
        bytes[6] = (byte) ((routeRemain & 0xff000000) >> 24); //图标距离目的地距离
        bytes[7] = (byte) ((routeRemain & 0xff0000) >> 16); //图标距离目的地距离
        bytes[8] = (byte) ((nextIcon & 0xff00) >> 8); //副ICON的高8位
        bytes[9] = (byte) (nextIcon & 0xff); //副ICON的低8位


        byte[] data = copyData(bytes);

        write(data);

    }


    /**
     * 道路名称显示
     */
    @Override
    void roadName(String name) {
        // Body: command byte, a one-byte length, then that many GBK bytes of the name.
        byte[] bytes = new byte[2];
        // A null or empty name sends length 0 with no text bytes.
        if (name == null || name.isEmpty()) {
            bytes = new byte[]{COMMAND_ROAD_NAME, 0};
            byte[] data = copyData(bytes);
            write(data);
            return;
        }
        // Only the first 255 GBK bytes are kept, so the count fits the length byte; a length of
        // 255 is stored as (byte) -1 and reads back as 0xFF unsigned.
        byte[] datas = name.getBytes(Charset.forName("GBK"));
        int max = 255;
        int len = Math.min(datas.length, max);

        bytes = new byte[2 + len];
        bytes[0] = COMMAND_ROAD_NAME;
        bytes[1] = (byte) len;
        System.arraycopy(datas, 0, bytes, 2, len);


        byte[] data = copyData(bytes);
        write(data);

    }

    /**
     * 车道指引
     */
    @Override
    void lane(int... numbers) {
        int[] result;
        // No lane arguments sends twelve zero slots, which hides every lane.
        if (numbers == null || numbers.length == 0) {
            result = new int[12];
        } else {
            // The returned array must hold at least 12 entries, since indexes 0 to 11 are read
            // below.
            result = HudDeviceData.getLaneData(numbers);
        }
        byte[] bytes = new byte[13];
        bytes[0] = COMMAND_LANE;
        // Each slot is kept only in the range 1 to 9: 3 passes unchanged, while 0, 10 or -1 are
        // sent as 0.
        bytes[1] = (result[0]) > 0 && (result[0]) <= LANE_MAX ? (byte) (result[0]) : (byte) 0;
        bytes[2] = (result[1]) > 0 && (result[1]) <= LANE_MAX ? (byte) result[1] : (byte) 0;
        bytes[3] = (result[2]) > 0 && (result[2]) <= LANE_MAX ? (byte) result[2] : (byte) 0;
        bytes[4] = (result[3]) > 0 && (result[3]) <= LANE_MAX ? (byte) result[3] : (byte) 0;
        bytes[5] = (result[4]) > 0 && (result[4]) <= LANE_MAX ? (byte) result[4] : (byte) 0;
        bytes[6] = (result[5]) > 0 && (result[5]) <= LANE_MAX ? (byte) result[5] : (byte) 0;
        bytes[7] = (result[6]) > 0 && (result[6]) <= LANE_MAX ? (byte) result[6] : (byte) 0;
        bytes[8] = (result[7]) > 0 && (result[7]) <= LANE_MAX ? (byte) result[7] : (byte) 0;
        bytes[9] = (result[8]) > 0 && (result[8]) <= LANE_MAX ? (byte) result[8] : (byte) 0;
        bytes[10] = (result[9]) > 0 && (result[9]) <= LANE_MAX ? (byte) result[9] : (byte) 0;
        bytes[11] = (result[10]) > 0 && (result[10]) <= LANE_MAX ? (byte) result[10] : (byte) 0;
        bytes[12] = (result[11]) > 0 && (result[11]) <= LANE_MAX ? (byte) result[11] : (byte) 0;
        byte[] data = copyData(bytes);
        write(data);

    }

    /**
     * 开启关闭电子眼
     */
    @Override
    void camera(boolean open, int distance) {

        // Body: command byte, 1 or 0 for open, then distance as a 16-bit big-endian value.
        byte[] bytes = new byte[4];
        bytes[0] = COMMAND_CAMERA;
        bytes[1] = open ? (byte) 1 : (byte) 0;
        bytes[2] = (byte) ((distance & 0xff00) >> 8);
        bytes[3] = (byte) (distance & 0xff);
        byte[] data = copyData(bytes);
        write(data);

    }

    /**
     * 设置限速提示
     */
    @Override
    void speedLimit(int number) {
        byte[] bytes = new byte[2];
        bytes[0] = COMMAND_SPEED_LIMIT;
        // Turns the limit into a bucket code in steps of 10 above 30: 0 or less gives 0, 1 to 30
        // gives 1, 55 gives 4, 101 to 110 gives 9, and anything above 110 gives 10.
        if (number <= 0) {
            bytes[1] = 0;
        } else if (number <= 30) {
            bytes[1] = 1;
        } else if (number <= 40) {
            bytes[1] = 2;
        } else if (number <= 50) {
            bytes[1] = 3;
        } else if (number <= 60) {
            bytes[1] = 4;
        } else if (number <= 70) {
            bytes[1] = 5;
        } else if (number <= 80) {
            bytes[1] = 6;
        } else if (number <= 90) {
            bytes[1] = 7;
        } else if (number <= 100) {
            bytes[1] = 8;
        } else if (number <= 110) {
            bytes[1] = 9;
        } else {
            bytes[1] = 10;
        }

        byte[] data = copyData(bytes);
        write(data);
    }


    /**
     * 发送剩余行程时间和总公里数
     */
    @Override
    void remainingTimeAndDistance(int hour, int minute, int distance) {
        //四舍五入
        distance = (int) ((distance / 100d) + 0.5);
        // The distance has already been divided by 100 and rounded half up: 1249 becomes 12 and
        // 1250 becomes 13. It is sent below as 16 bits.
        byte[] bytes = new byte[10];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        //-----------消息体---------
        bytes[4] = 0x07;
        bytes[5] = COMMAND_TIME_DISTANCE; // act 子类型
        // Hour and minute are sent as their low 8 bits.
        bytes[6] = (byte) hour;
        bytes[7] = (byte) minute;
        bytes[8] = (byte) ((distance & 0xff00) >> 8);
        bytes[9] = (byte) (distance & 0xff);
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        //发送数据
        write(result.getBytes());

    }

    /**
     * 显示用户消息
     */
    @Override
    void userMessage(String message) {
        // Builds the same type-0x0F frame as setShortMessage and showMessage for the same input.
        // Charset.forName raises no checked exception, so this version needs no try block.
        byte[] results;
        int len;
        // An empty string or the literal text "null" sends a checksummed frame with length 0;
        // other text follows the length rule of setShortMessage.
        if (TextUtils.isEmpty(message) || message.equals("null")) {
            results = new byte[6];
            len = 0;
            results[0] = 0x52;
            results[1] = 0x64;
            results[2] = 0X00;
            results[3] = 0X00;

            results[4] = 0x0F;
            results[5] = (byte) len;
            calcChecksum(results);
        } else {
            // Charset.forName throws an unchecked exception if GBK is not supported, and it is not
            // caught here.
            byte[] data = message.getBytes(Charset.forName("GBK"));
            len = Math.min(data.length, 255);
            results = new byte[len + 6];
            results[0] = 0x52;
            results[1] = 0x64;
            results[2] = 0X00;
            results[3] = 0X00;

            results[4] = 0x0F;
            results[5] = (byte) len;
            System.arraycopy(data, 0, results, 6, len);
            calcChecksum(results);
        }
        write(("^" + Base64.encodeToString(results, Base64.NO_WRAP) + "$").getBytes());
    }

    /**
     * Type 0x0B with sub-type 0x02 and no payload.
     */
    @Override
    void resetDevice() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        //----------消息体-------------
        bytes[4] = 0x0B;
        bytes[5] = 0x02;

        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";

        write(result.getBytes());

    }

    /**
     * Type 0x08, sub-type 0x08, then hour and minute as their low 8 bits.
     */
    @Override
    void setTime(int hour, int minute) {
        byte[] bytes = new byte[8];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        //--------------消息体------------
        bytes[4] = 0x08;
        bytes[5] = 0x08;
        bytes[6] = (byte) hour;
        bytes[7] = (byte) minute;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * The brightness value is sent as its low 8 bits after sub-type 0x01.
     */
    @Override
    void setLight(int light) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        //--------------消息体------------
        bytes[4] = 0x08;
        bytes[5] = 0x01;
        bytes[6] = (byte) light;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * The volume is sent as its low 8 bits after sub-type 0x02.
     */
    @Override
    void setVolume(int volume) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //----------消息体--------
        bytes[4] = 0x08;
        bytes[5] = 0x02;
        bytes[6] = (byte) volume;
        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Sub-type 0x04 carries 1 for automatic and 0 otherwise.
     */
    @Override
    void setAutoLight(boolean isAuto) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //--------消息体-----------
        bytes[4] = 0x08;
        bytes[5] = 0x04;
        bytes[6] = !isAuto ? (byte) 0 : (byte) 1;
        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * Packs r1 to r4 into bits 0 to 3, which works as a bitmask only when each argument is 0 or 1:
     * r1=1 and r3=1 give 5. A value of 2 in r1 would set the same bit as r2=1.
     */
    @Override
    void showSpeedRemind(int r1, int r2, int r3, int r4) {
        int total = 0;
        total += r1;
        total += 2 * r2;
        total += 4 * r3;
        total += 8 * r4;
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //-----------------------------
        bytes[4] = 0x08;
        bytes[5] = 0x06;
        bytes[6] = (byte) total;
        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Sent as its low 8 bits in two's complement, so -3 goes out as 0xFD.
     */
    @Override
    void setSpeedCorrection(int value) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x08;
        bytes[5] = 0x07;
        bytes[6] = (byte) value;
        calcChecksum(bytes);
        //get base64 content

        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * 蓝牙设置仪表盘显示水温和油耗功能
     *
     * @param instantOil 油耗
     * @param waterTemp  水温
     */
    @Override
    void setWaterTempAndInstantOil(int instantOil, int waterTemp) {
        // instantOil is bit 0 and waterTemp is bit 1.
        int total = 0;
        total += instantOil;
        total += 2 * waterTemp;
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //-----------消息体----------
        bytes[4] = 0x08;
        bytes[5] = 0x0B;
        // With both flags set to 1 the byte is 3; with only waterTemp set it is 2.
        bytes[6] = (byte) total;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    @Override
    void setDeviceAngle(int angle) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //-----------消息体----------
        bytes[4] = 0x08;
        bytes[5] = 0x05;
        bytes[6] = (byte) angle;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * 写入保存OBD_MODEL
     *
     * @param obdModel
     */
    @Override
    void setObdModel(int obdModel) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //-----------消息体----------
        bytes[4] = 0x08;
        bytes[5] = 0x09;
        bytes[6] = (byte) obdModel;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    @Override
    void setShowModelToDevice(int roadName, int remainTime, int clock) {
        // roadName, remainTime and clock become bits 0 to 2 of byte 7. Byte 6 stays 0.
        int total = 0;
        total += roadName;
        total += 2 * remainTime;
        total += 4 * clock;
        // For example, roadName=1 and clock=1 give 5 in byte 7.
        byte[] bytes = new byte[8];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;
        //---------消息体------------
        bytes[4] = 0x08;
        bytes[5] = 0x0A;
        bytes[6] = 0x00;
        bytes[7] = (byte) total;

        calcChecksum(bytes);

        //get base64 content
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    @Override
    void haveCall(boolean isCall, String number) {
        try {
            // A null number throws out of this method. The GBK byte count, capped at 255, is the
            // length byte and the copied byte count. Without a call the length byte is 0, but the
            // bytes are still copied in.
            byte[] datas = number.getBytes("GBK");
            int len = Math.min(datas.length, 255);
            byte[] tag = new byte[len + 6];
            tag[0] = 0x52;
            tag[1] = 0x64;
            tag[2] = 0X00;
            tag[3] = 0X00;

            tag[4] = 0x09; //phone
            // The checksum is taken over the whole array, so the copied number bytes count toward
            // it even when the length byte says 0.
            tag[5] = isCall ? (byte) len : 0;
            System.arraycopy(datas, 0, tag, 6, len);
            calcChecksum(tag);
            String base64content = Base64.encodeToString(tag, Base64.NO_WRAP);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    void setShortMessage(String message) {
        try {
            byte[] results;
            int len;
            // The literal text "null" is treated as no message, just like null or empty.
            if (TextUtils.isEmpty(message) || message.equals("null")) {
                results = new byte[6];
                len = 0;
                results[0] = 0x52;
                results[1] = 0x64;
                results[2] = 0X00;
                results[3] = 0X00;

                results[4] = 0x0F;
                results[5] = (byte) len;
            } else {
                // The GBK byte count, capped at 255 so it fits the one-byte length, is the length
                // byte and the copied byte count.
                byte[] data = message.getBytes("GBK"); //转成字节码
                len = Math.min(data.length, 255);
                results = new byte[len + 6];
                results[0] = 0x52;
                results[1] = 0x64;
                results[2] = 0X00;
                results[3] = 0X00;

                results[4] = 0x0F;
                results[5] = (byte) len;
                System.arraycopy(data, 0, results, 6, len);
            }
            // A single checksum call covers both branches, since it only runs after the frame is
            // complete.
            calcChecksum(results);

            //get base64 content
            String base64content = Base64.encodeToString(results, Base64.NO_WRAP);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送单片机心跳
     */
    @Override
    void heartBeat() {
        // A fixed 8-byte frame: type byte 1 followed by 0x0C, 1, 1; it has no inputs.
        byte[] bytes = new byte[8];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        bytes[4] = 1;
        bytes[5] = 0x0C;
        bytes[6] = 1;
        bytes[7] = 1;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());


    }

    /**
     * 设置默认显示
     *
     * @param backWiteBoxOfType
     * @param backWiteTriangleOfType
     * @param borderColorOfType
     * @param borderWidthOfType
     */
    @Override
    void setDeviceSetting(int backWiteBoxOfType, int backWiteTriangleOfType, int borderColorOfType, int borderWidthOfType) {
        // Type 0x08, sub-type 0x20, a fixed 0x01 at byte 6, then the four arguments as their low 8
        // bits.
        byte[] bytes = new byte[11];
        bytes[0] = 0x52;
        bytes[1] = 0x64;
        bytes[2] = 0;
        bytes[3] = 0;

        //==================消息体===============
        bytes[4] = 0x08;
        bytes[5] = 0x20;
        bytes[6] = 0x01; // 默认开启

        bytes[7] = (byte) backWiteBoxOfType;
        bytes[8] = (byte) backWiteTriangleOfType;
        bytes[9] = (byte) borderColorOfType;
        bytes[10] = (byte) borderWidthOfType;
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Same frame as setShortMessage for the same input, including the handling of "null".
     */
    @Override
    void showMessage(String message) {
        try {
            byte[] results;
            int len;
            if (TextUtils.isEmpty(message) || message.equals("null")) {
                results = new byte[6];
                len = 0;
                results[0] = 0x52;
                results[1] = 0x64;
                results[2] = 0X00;
                results[3] = 0X00;

                results[4] = 0x0F;
                results[5] = (byte) len;
            } else {
                // The same length rule applies as in setShortMessage.
                byte[] data = message.getBytes("GBK"); //转成字节码
                len = Math.min(data.length, 255);
                results = new byte[len + 6];
                results[0] = 0x52;
                results[1] = 0x64;
                results[2] = 0X00;
                results[3] = 0X00;

                results[4] = 0x0F;
                results[5] = (byte) len;
                System.arraycopy(data, 0, results, 6, len);
            }
            calcChecksum(results);

            //get base64 content
            String base64content = Base64.encodeToString(results, Base64.NO_WRAP);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /************
     * 校验码算法
     ********************/
    private void calcChecksum(byte[] data) {
        // Sums every byte as unsigned, with bytes 2 and 3 counted as zero, and stores the low 16
        // bits of the sum in big-endian order at bytes 2 and 3. Arrays shorter than 4 bytes are
        // left unchanged.
        if (data.length < 4) {
            return;
        }
        // Zeroing the slots first keeps the result independent of any earlier checksum, so a
        // second call on the same array gives the same value.
        data[2] = 0x00;
        data[3] = 0x00;

        // Bits above 16 are lost: a sum of 70000 = 0x11170 is stored as 0x11 and 0x70.
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }

        //Byte order transfer
        data[2] = (byte) ((sum & 0xff00) >> 8);
        data[3] = ((byte) (sum & 0xff));
    }


    /**
     * 复制数据封装成完整的信息
     *
     * @param originData 原始
     * @return 封装完毕的数据
     */
    private byte[] copyData(byte[] originData) {
        // Adds five header bytes with type 0x07, so the command byte of the body lands at index 5.
        // A 4-byte camera body becomes 9 bytes, which encode to 12 Base64 characters and 14 bytes
        // once wrapped.
        byte[] data = new byte[originData.length + 5];
        data[0] = 0x52;
        data[1] = 0x64;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x07;
        System.arraycopy(originData, 0, data, 5, originData.length);
        calcChecksum(data);
        String base64content = Base64.encodeToString(data, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        return result.getBytes();
    }


    /**
     * Frame: type 16, sub-type 2, a 16-bit content length, then content made of one byte per host
     * part, the port over two big-endian bytes, and the data.
     */
    @Override
    public void sendDataToOBDWithHost(String host, int port, byte[] data) {
        try {
            List<Byte> content = new ArrayList<>();
            String[] contents = host.split("\\.");
            for (int i = 0; i < contents.length; i++) {
                content.add((byte) Integer.parseInt(contents[i]));
            }

            //端口
            content.add((byte) ((port & 0xff00) >> 8));
            content.add((byte) (port & 0xff));
            //数据
            for (byte d : data) {
                content.add(d);
            }
            // With a four-part host, a port and 10 data bytes, the content is 16 bytes, so the
            // frame is 24 bytes and bytes 6 and 7 are 0x00 and 0x10.
            byte[] frame = new byte[content.size() + 8];
            frame[0] = 0x52;
            frame[1] = 0x64;
            frame[2] = 0x00;
            frame[3] = 0x00;

            frame[4] = 16;
            frame[5] = 2;
            frame[6] = (byte) ((content.size() & 0xff00) >> 8);
            frame[7] = (byte) (content.size() & 0xff);

            for (int i = 8; i < frame.length; i++) {
                frame[i] = content.get(i - 8);
            }
            calcChecksum(frame);
            String base64content = Base64.encodeToString(frame, Base64.NO_WRAP);
            // Removes newline, carriage-return and space characters from the encoded text before
            // it is wrapped.
            base64content = replaceBase64(base64content);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDataToOBDWithHost0x07(String host, int port, byte[] data) {
        try {
            String hostStr = String.format("%1$s:%2$s", host, port);
            //长度
            int hostLen = hostStr.getBytes().length + 1;
            // allLen counts the hostLen byte, the text with its zero, and the data: 20 data bytes
            // give 20 + 14 + 1 = 35 (0x23), and the frame is 8 + 35 = 43 bytes.
            int allLen = data.length + hostLen + 1;
            byte[] bytes = new byte[]{
                    0x52,
                    0x64,
                    0x00,
                    0x00,
                    16,
                    7,
                    (byte) ((allLen & 0xff00) >> 8),
                    (byte) (allLen & 0xff),
                    (byte) hostLen,

            };
            List<Byte> byteArrayList = new ArrayList<>();
            for (byte b : bytes) {
                byteArrayList.add(b);
            }
            for (byte b : hostStr.getBytes()) {
                byteArrayList.add(b);
            }
            // Ends the host text with a zero, which is the extra byte counted in hostLen.
            byteArrayList.add((byte) 0);
            for (byte b : data) {
                byteArrayList.add(b);
            }
            bytes = new byte[byteArrayList.size()];
            for (int i = 0; i < byteArrayList.size(); i++) {
                bytes[i] = byteArrayList.get(i);
            }
            calcChecksum(bytes);
            String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type 16, sub-type 3, no payload.
     */
    @Override
    public void requestOBDMessage() {
        byte[] data = new byte[]{
                0x52,
                0x64,
                0x00,
                0x00,
                16,
                3

        };
        calcChecksum(data);
        String base64content = Base64.encodeToString(data, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());
    }

    /**
     * 发送GPS数据
     *
     * @param latitude
     * @param longitude
     * @param altitude   高度
     * @param gps_speed  GPS速度
     */
    @Override
    public void sendGPSMessageWithDate(double latitude, double longitude, int altitude, float gps_speed) {
        // A 34-byte frame of type 0x10 and sub-type 0x04: UTC time and date, longitude, latitude,
        // altitude and speed, followed by zero padding.
        try {
            byte[] bytes = new byte[34];
            bytes[0] = 0x52;
            bytes[1] = 0x64;
            bytes[2] = 0x00;
            bytes[3] = 0x00;
            //==============消息体============
            bytes[4] = 0X10;
            bytes[5] = 0X04;
            bytes[6] = 0X01;//UTC
            //utc
            Calendar calendar = Calendar.getInstance();
            // Subtracting the zone and daylight offsets from local time gives UTC fields: at an
            // offset of +8 hours, 10:15 local becomes 02:15.
            int zone = calendar.get(Calendar.ZONE_OFFSET);
            int dst = calendar.get(Calendar.DST_OFFSET);
            calendar.add(Calendar.MILLISECOND, -(zone + dst));

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to send January as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            Log.d(TAG, "year:" + year + "--month:" + month + "--day:" + day + "--hour:" + hour + "--minute" +
                    ":" + minute + "--s:" + s);

            bytes[7] = (byte) hour;
            bytes[8] = (byte) minute;
            bytes[9] = (byte) s;
            // Only the year modulo 1000 is sent, cast to a byte.
            bytes[10] = (byte) (year % 1000); //yy
            bytes[11] = (byte) (month);
            bytes[12] = (byte) (day);
            // Longitude is written before latitude, each as four big-endian bytes of the
            // sign-magnitude value.
            long tempLongitude = this.getGPSValueWithRawValue(longitude);
            bytes[13] = (byte) ((tempLongitude & 0xff000000L) >> 24);
            bytes[14] = (byte) ((tempLongitude & 0xff0000L) >> 16);
            bytes[15] = (byte) ((tempLongitude & 0xff00L) >> 8);
            bytes[16] = (byte) (tempLongitude & 0xffL);
            long tempLatitude = this.getGPSValueWithRawValue(latitude);
            bytes[17] = (byte) ((tempLatitude & 0xff000000L) >> 24);
            bytes[18] = (byte) ((tempLatitude & 0xff0000L) >> 16);
            bytes[19] = (byte) ((tempLatitude & 0xff00L) >> 8);
            bytes[20] = (byte) (tempLatitude & 0xffL);
            bytes[21] = (byte) ((altitude & 0xff00) >> 8);
            bytes[22] = (byte) (altitude & 0xff);
            // Speed is sent in tenths, truncated: 12.5 becomes 125, stored over 16 bits.
            int speed = (int) (gps_speed * 10);
            bytes[23] = (byte) ((speed & 0xff00) >> 8);
            bytes[24] = (byte) (speed & 0xff);
            // These bytes are already zero in a new array; they make the padding at the end of the
            // frame explicit.
            bytes[25] = 0;
            bytes[26] = 0;
            bytes[27] = 0;
            bytes[28] = 0;
            bytes[29] = 0;
            bytes[30] = 0;

            bytes[31] = 0;
            bytes[32] = 0;
            bytes[33] = 0;
            calcChecksum(bytes);
            String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
            String result = "^" + base64content + "$";
            write(result.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 通过原始的位置值 得到对应的GPS实际位置字节码
     *
     * @param location 位置
     * @return 转化后的字节码可直接发送
     */
    private long getGPSValueWithRawValue(double location) {
        //乘 百万
        long loca = (long) (location * 1000000);
        // Scales degrees by one million, truncating toward zero, and encodes negatives as sign and
        // magnitude in 32 bits. 30.5 gives 30500000. -33.5 gives magnitude 33500000 with bit 31
        // set, which is 2147483648 + 33500000 = 2180983648.
        if (loca < 0) {
            // 负数按符号位加绝对值表示
            String result = Long.toBinaryString((-loca));
            //若转换的结果不足32位
            if (result.length() < 32) {
                // Pads to 32 bits: the magnitude 33500000 has 25 binary digits, so "1", six zeros
                // and those 25 digits make 32.
                StringBuilder sb = new StringBuilder("1");
                int size = 32 - result.length() - 1;
                //添加0
                for (int i = 0; i < size; i++) {
                    sb.append("0");
                }
                sb.append(result);
                result = sb.toString();
            } else if (result.length() == 32) {
                String area = result.substring(1);
                result = "1" + area;
            } else {
                String area = result.substring(1);
                result = "1" + area;
            }
            loca = Long.parseLong(result, 2);
        }
        return loca;
    }

    /**
     * Type 16, sub-type 8, then open as its low 8 bits.
     */
    @Override
    public void setODBUpload(int open) {
        byte[] bytes = new byte[]{
                0x52,
                0x64,
                0x00,
                0x00,
                16,
                8,
                (byte) open
        };
        calcChecksum(bytes);
        String base64content = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = "^" + base64content + "$";
        write(result.getBytes());

    }

    /**
     * Used only by sendDataToOBDWithHost before it adds the '^' and '$' markers.
     */
    private String replaceBase64(String base64content) {
        return base64content.replace("\n", "").replace("\r", "").replace(" ", "");
    }
}
