/*
 * Turns BLE notification bytes from the HUD into decoded events for an OnDeviceReadListener.
 * addData appends each chunk, as UTF-8 text, to a shared buffer and queues a task on one
 * background thread. That task cuts complete packets framed as ^...$ out of the buffer and posts
 * each one to a main-looper Handler, so parsing and the listener callbacks run on the main thread.
 * parseReceiveData strips the frame, converts the text to bytes and verifies the checksum in bytes
 * 2 and 3. It then dispatches on the header in bytes 0 and 1 and the command in bytes 4 and 5.
 * stopRead drops the buffer and shuts the worker down.
 */
package com.pelrovan.hudble.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelrovan.hudble.HUDConfig;
import com.pelrovan.hudble.utils.ByteUtils;
import com.pelrovan.hudble.utils.HUDLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 读取返回的蓝牙数据
 */
class BleRead extends IBleRead {

    private final String TAG = "BleRead";

    /**
     * May stay null. Each callback site checks it first, so an event parsed while it is null
     * produces no callback.
     */
    private OnDeviceReadListener mOnDeviceReadListener;
    /**
     * 拼接字符串数据
     */
    private StringBuffer mDataString;
    /**
     * 拆分数据包的线程
     */
    private ExecutorService mExecutorService;

    private String mac;
    /**
     * Bound to the main looper, so packets cut out on the worker thread are parsed on the main
     * thread in the order they were posted.
     */
    private Handler mHandler;

    BleRead(String mac) {
        mDataString = new StringBuffer();
        this.mac = mac;
        // A single thread, so extraction tasks never overlap and run in the order addData queued
        // them.
        mExecutorService = Executors.newSingleThreadExecutor();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String d = (String) msg.obj;
                parseReceiveData(d);
            }
        };
    }

    @Override
    public void setOnDeviceReadListener(OnDeviceReadListener onDeviceReadListener) {
        this.mOnDeviceReadListener = onDeviceReadListener;
    }

    /**
     * The append happens on the caller's thread. Each queued task extracts as many complete
     * packets as the buffer holds when it runs. A packet split over several chunks is therefore
     * emitted by the first task that runs after its closing $ has been appended.
     */
    @Override
    void addData(final byte[] data) {

        final String dataStr = new String(data, Charset.forName("UTF-8"));
        // The buffer is null once stopRead has run, so later data is discarded and no task is
        // queued.
        if (mDataString != null) {
            mDataString.append(dataStr);
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // 数据包以 ^ 开头、以 $ 结尾
                    // Runs under the lock that stopRead takes, so a task that runs after stopRead
                    // finds the buffer gone and stops.
                    synchronized (BleRead.this) {
                        // The loop is skipped when this chunk decoded to an empty string or to
                        // exactly ^$. Otherwise it runs while the buffer contains both markers, in
                        // any order.
                        while ((!TextUtils.isEmpty(dataStr) && !dataStr.equals("^$"))
                                && mDataString != null
                                && mDataString.toString().contains("^")
                                && mDataString.toString().contains("$")) {
                            String str = reParseData();
                            // contains checks only that both markers exist, not their order. If
                            // the only $ comes before the first ^, no packet can be cut,
                            // reParseData returns null, and the loop ends instead of spinning.
                            if (str == null) {
                                break;
                            }
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = str;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the first complete packet from the buffer and returns it with both markers, or
     * returns null when no $ follows the first ^. A second ^ seen before the $ means the earlier
     * packet was cut short, so everything before that ^ is deleted and the search restarts. Each
     * restart deletes at least one character, so the recursion ends. Example: the buffer ^ab^cd$x
     * yields ^cd$ and leaves x. Text before the first ^ is not removed. The caller must ensure the
     * buffer is non-null.
     */
    private String reParseData() {
        String s = null;
        int start = mDataString.indexOf("^");
        int e = -1;
        if (start >= 0) {
            for (int i = start + 1; i < mDataString.length(); i++) {
                String str = mDataString.substring(i, i + 1);
                if (str.equals("$")) {
                    e = i;
                    break;
                }
                if (str.equals("^")) {
                    // 丢弃不完整的数据包，从新的包头重新解析
                    mDataString.delete(0, i);
                    return reParseData();
                }
            }
            // e stays -1 while the packet is incomplete, and the buffer is then left as it is for
            // a later chunk to finish.
            if (e != -1) {
                s = mDataString.substring(start, e + 1);
                mDataString.delete(start, e + 1);
            }
        }
        return s;

    }

    @Override
    synchronized void stopRead() {
        // After this, addData ignores new data and queued extraction tasks end at once.
        mDataString = null;
        mExecutorService.shutdown();
    }


    /**
     * 解析返回的数据
     */
    private void parseReceiveData(String str) {
        // Strings under 4 characters, such as a bare ^$, are ignored.
        if (str.length() < 4) {
            return;
        }
        //clean
        String s = str.replace("^", "").replace("$", "");
        byte[] data = null;
        try {
            // The marker-free text goes through ByteUtils.decode64, and the result goes through
            // hexStringToBytes. An IllegalArgumentException from either leaves data null, and the
            // length check below then drops the packet. A checksum mismatch logs and returns.
            String decodeStr = ByteUtils.decode64(s);
            data = ByteUtils.hexStringToBytes(decodeStr);
            if (!checkCode(data)) {
                HUDLog.e(TAG, "<校验数据出错!>");
                return;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The floor of 11 bytes covers every read of bytes up to 10 that is made without its own
        // check. Branches that read further test the length again.
        if (data == null || data.length <= 10) {
            return;
        }
        // Only packets starting with 0x52 0x64 are handled. Byte 4 selects the command group and
        // byte 5 the command, and an unmatched pair is ignored.
        if (data[0] == 0x52 && data[1] == 0x64) {
            // The ID is bytes 6 to 17, reported as hex. The check for a length over 17 guarantees
            // that byte 17 exists.
            if (data.length > 17 && data[4] == (byte) 0xCC && data[5] == 0x0C) {//设备ID
                byte[] ids = new byte[12];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = data[i + 6];
                }
                String deviceID = ByteUtils.bytesToHexString(ids);
                if (mOnDeviceReadListener != null) {
                    mOnDeviceReadListener.onDeviceId(deviceID);
                }
            } else if (data[4] == (byte) 0xCB && data[5] == 0x03) {//设备MCU版本
                // Bytes 6 and 7 are reported both as one big-endian number and as major.minor
                // text, with the minor padded to two digits. Example: 02 05 gives 517 and 2.05,
                // and 01 0C gives 268 and 1.12. Byte 8, unsigned, is the device type.
                int high = (data[6] & 0xFF) << 8;
                int low = data[7] & 0xFF;
                int value = high | low;

                int major = data[6] & 0xFF;
                int minor = data[7] & 0xFF;
                String minorText = String.valueOf(minor);
                if (minor < 10) {
                    minorText = "0" + minor;
                }
                String version = major + "." + minorText;

                int deviceType = data[8] & 0xFF;
                if (mOnDeviceReadListener != null) {
                    mOnDeviceReadListener.onDeviceVersion(value, deviceType, version);
                }
            } else if (data[4] == (byte) 0xCB) {
                if (data[5] == 0x08 && data.length > 16) {//FM15版本
                    int mainV = data[6] & 0xFF;
                    int otherV = data[7] & 0xFF;
                    String fm15 = ByteUtils.getDeviceVersion(mainV, otherV);
                    // Bytes 13 to 16 form a big-endian 32-bit value, so a shorter packet is
                    // dropped. Example: 00 01 00 00 gives 65536.
                    int high = (data[13] & 0xFF) << 24;
                    int min = (data[14] & 0xFF) << 16;
                    int nextMin = (data[15] & 0xFF) << 8;
                    int low = data[16] & 0xFF;
                    int value = high | min | nextMin | low;
                    if (mOnDeviceReadListener != null) {
                        mOnDeviceReadListener.onUpdataCacheVersion(fm15, value);
                    }
                } else if (data[5] == 0x0B && data[6] == 0x01) {//开始升级
                    if (mOnDeviceReadListener != null) {
                        mOnDeviceReadListener.onStartUpdata();
                    }
                } else if (data[5] == 0x0B && data[6] == 0x06) {//升级进度
                    if (mOnDeviceReadListener != null) {
                        mOnDeviceReadListener.onUpdataProgress(0);
                    }
                } else if (data[5] == 0x04) {//效验
                    // Byte 6 is passed signed, so 0x80 or more arrives as a negative value.
                    int check = data[6];
                    if (mOnDeviceReadListener != null) {
                        mOnDeviceReadListener.onUpdataCheck(check);
                    }
                }
            } else if (data[4] == (byte) 0xCA && data[5] == -86
                    && data.length > 16) {//配置的参数
                HUDConfig config = new HUDConfig();
                // Config bytes 7 to 16 are read signed, so values of 0x80 or more become negative.
                // Bytes 6, 14 and 15 are not read; a packet without byte 16 is dropped.
                int light = data[7];
                config.setLight(light);
                int volume = data[8];
                config.setVolume(volume);
                int theme = data[9];
                config.setTheme(theme);
                //(00 为白天 ,01 为黑夜 ,02 为自动 ,03 摇杆)
                int autoBrightness = data[10];
                config.setAutoBrightness(autoBrightness);
                int angle = data[11];
                config.setAngle(angle);
                int speedLimit = data[12];
                config.setSpeedLimit(speedLimit);
                int adjustSpeed = data[13];
                config.setAdjustSpeed(adjustSpeed);
                int odb = data[16];
                config.setOdb(odb);
                // Without byte 18, the road-name, remaining-time and clock flags are not set.
                if (data.length > 18) {
                    // Bit 0 of byte 18 sets the road-name flag and bit 1 sets the remaining-time
                    // flag. The clock flag is set when any bit from 2 up is set, because showClock
                    // is the value divided by 4. Example: 0x05 gives road name 1, remaining time 0
                    // and clock 1.
                    int showNavi = data[18] & 0xFF;
                    int showRemainTime = showNavi / 2 % 2;
                    int showClock = showNavi / 4;
                    if (showNavi % 2 == 0) {
                        //隐藏或者关闭
                        config.setIsShowRoadName(0);
                    } else {
                        //打开或者显示
                        config.setIsShowRoadName(1);
                    }
                    if (showRemainTime == 0) {
                        //隐藏
                        config.setIsShowRemainTime(0);
                    } else {
                        //显示
                        config.setIsShowRemainTime(1);
                    }
                    if (showClock == 0) {
                        //隐藏
                        config.setIsShowClock(0);
                    } else {
                        //显示
                        config.setIsShowClock(1);
                    }
                }
                if (data.length > 19) {
                    // Bit 0 of byte 19 sets instant oil and bit 1 sets water temperature; higher
                    // bits are ignored. Example: 0x02 gives oil 0 and water temperature 1.
                    int waterInstantOil = data[19] & 0xFF;
                    int waterTemp = waterInstantOil / 2 % 2;
                    if (waterInstantOil % 2 == 0) {//显示油耗
                        config.setShowInstantOil(0);
                    } else {
                        config.setShowInstantOil(1);
                    }
                    if (waterTemp == 0) {//显示水温
                        config.setShowWaterTemp(0);
                    } else {
                        config.setShowWaterTemp(1);
                    }
                }
                if (mOnDeviceReadListener != null) {
                    mOnDeviceReadListener.onDeviceConfig(config);
                }
            } else if (data[4] == (byte) 0xCD && data[5] == 0x0D) {//设备主动断开
                HUDLog.e(TAG, "=========设备主动断开");
            } else if (data[4] == (byte) 0xD0) {
                if (data[5] == 0x01) {
                    //收到OBD数据，进行转发
                    if (data.length > 13) {
                        // Bytes 6 and 7 hold a big-endian length covering the 4 address bytes, the
                        // 2 port bytes and the payload. Bytes 8 to 11 are the IPv4 address, bytes
                        // 12 and 13 the port, and the payload starts at byte 14.
                        int length = (data[6] & 0xFF) << 8 | data[7] & 0xFF;
                        int ip1 = data[8] & 0xFF;
                        int ip2 = data[9] & 0xFF;
                        int ip3 = data[10] & 0xFF;
                        int ip4 = data[11] & 0xFF;
                        String ip = String.format("%1$d.%2$d.%3$d.%4$d", ip1, ip2, ip3, ip4);
                        int port = (data[12] & 0xFF) << 8 | data[13] & 0xFF;
                        int byteLength = 0;
                        // Example: a length of 0x000A gives a 4-byte payload at bytes 14 to 17,
                        // which needs at least 18 bytes of data. A length of 6 or less gives an
                        // empty payload, and a short packet is dropped without a callback.
                        if (length - 6 > 0) {
                            byteLength = length - 6;
                        }
                        byte[] byteContent = new byte[byteLength];
                        if (data.length >= 14 + byteContent.length) {
                            for (int i = 0; i < byteContent.length; i++) {
                                byteContent[i] = data[14 + i];
                            }
                            if (mOnDeviceReadListener != null) {
                                mOnDeviceReadListener.onODBDataForward(ip, port, byteContent);
                            }
                        }
                    }
                } else if (data[5] == 0x02) {
                    //OBD转发数据的ACK
                    HUDLog.d(TAG, "OBD数据发送成功");
                } else if (data[5] == 0x03) {
                    //设备发送OBD信息
                    if (data.length > 19) {
                        byte[] idByte = new byte[12];
                        System.arraycopy(data, 6, idByte, 0, idByte.length);
                        String obdDeviceID = ByteUtils.bytesToHexString(idByte);
                        // Only the last 11 characters of the hex form of bytes 6 to 17 are kept.
                        // Bytes 18 and 19 form a big-endian version.
                        obdDeviceID = obdDeviceID.substring(obdDeviceID.length() - 11);
                        int version = (data[18] & 0xFF) << 8 | data[19] & 0xFF;
                        if (mOnDeviceReadListener != null) {
                            mOnDeviceReadListener.onODBInfo(obdDeviceID, version);
                        }
                        HUDLog.e(TAG, "OBD id===>>" + obdDeviceID + "  version==>" + version);
                    }
                } else if (data[5] == 0x06) {
                    //收到OBD数据（地址为 host:port 文本），进行转发
                    int length = (data[6] & 0xFF) << 8 | data[7] & 0xFF;
                    // Byte 8 is the length of the host:port text that starts at byte 9. It is read
                    // signed, so 0x80 or more is rejected, as is text that runs past the end of
                    // the packet.
                    int ipLength = data[8];
                    if (ipLength < 0 || data.length < 9 + ipLength) {
                        return;
                    }
                    byte[] byteContent = new byte[ipLength];
                    for (int i = 0; i < byteContent.length; i++) {
                        byteContent[i] = data[9 + i];
                    }
                    String ipPort = new String(byteContent, StandardCharsets.UTF_8);
                    String[] ipPre = ipPort.split(":");
                    // Only the parts before the first and second colon are used. Text without a
                    // colon, or a port that is not a number, drops the packet.
                    if (ipPre.length < 2) {
                        return;
                    }
                    int port;
                    try {
                        port = Integer.parseInt(ipPre[1]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    String ip = ipPre[0];
                    int byteLength = length - ipLength - 1;
                    if (byteLength < 0) {
                        return;
                    }
                    byte[] byteContent1 = new byte[byteLength];
                    if (data.length >= 9 + byteContent.length + byteContent1.length) {
                        for (int i = 0; i < byteContent1.length; i++) {
                            byteContent1[i] = data[9 + i + byteContent.length];
                        }
                        if (mOnDeviceReadListener != null) {
                            mOnDeviceReadListener.onODBDataForward(ip, port, byteContent1);
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回全部数据后，校验数据
     */
    private boolean checkCode(byte[] receiveData) {

        // The checksum is recomputed on a copy so the received array stays as it is. Equal hex
        // strings mean bytes 2 and 3 matched.
        byte[] copyData = Arrays.copyOf(receiveData, receiveData.length);
        calcChecksum(copyData);
        return ByteUtils.bytesToHexString(copyData).equals(ByteUtils.bytesToHexString(receiveData));
    }

    // 第2、3字节为其余字节之和（计算时按0）
    private static void calcChecksum(byte bytes[])
    {
        // Arrays under 4 bytes are left unchanged, so checkCode passes for them; parseReceiveData
        // then drops them by length.
        if(bytes.length < 4)
            return;
        bytes[2] = 0;
        bytes[3] = 0;
        int sum = 0;
        int i = 0;
        for(int len = bytes.length; i < len; i++)
        {
            byte b = bytes[i];
            sum += b & 0xff;
        }

        // Only the low 16 bits of the sum are stored, high byte first. Example: 52 64 00 00 01
        // sums to 183, so bytes 2 and 3 become 00 B7.
        bytes[2] = (byte)((0xff00 & sum) >> 8);
        bytes[3] = (byte)(0xff & sum);
    }
}
