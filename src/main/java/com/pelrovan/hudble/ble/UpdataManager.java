/*
 * Splits an update image into 16-byte packs and streams them one by one through an IBleWrite,
 * reporting progress to a listener on the main thread. startUpdata or restartUpdata checks header
 * bytes 8 to 10 against the HUDDevice and tells the writer to begin. Each call to nextPack
 * advances position and sends the next pack, and a 3-second Timer resends the current pack if
 * nextPack does not come first. After the last pack the writer is asked to check the update, once
 * at once and then every second, until updataDone or stopUpdata clears the timer, the check loop
 * and the started flag. setHUDDevice must be called before either start method, since both read
 * the device's version id and version.
 */
package com.pelrovan.hudble.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelrovan.hudble.HUDDevice;
import com.pelrovan.hudble.utils.ByteUtils;
import com.pelrovan.hudble.utils.HUDLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Function     升级管理
 */

class UpdataManager {

    private final String TAG = "UpdataManager";

    /**
     * When non-empty, this path takes precedence over the data array in both start methods.
     */
    private String filePath;
    private byte[] data;
    /**
     * Rebuilt from the whole image, header included, on every successful start.
     */
    private List<byte[]> updatas;
    private IBleWrite mIBleWrite;
    private PostTask mPostTask;
    private Timer mTimer;

    private HUDDevice mHUDDevice;

    private final int MESSAGE_START = 100;
    private final int MESSAGE_PROGRESS = 111;
    private final int MESSAGE_DONE = 101;
    private final int MESSAGE_PACK = 102;

    private Handler mHandler;
    private OnUpdataProgressListener mOnUpdataProgressListener;

    /**
     * Blocks a second start while one is running, and makes nextPack and PostTask do nothing once
     * cleared.
     */
    private boolean isStartUpdata = false;
    /**
     * -1 means no pack sent yet; nextPack increments before sending, so the first nextPack after a
     * fresh start sends pack 0.
     */
    private int position; //当前发送的包位置

    UpdataManager(String filePath, IBleWrite iBleWrite) {
        this.filePath = filePath;
        this.mIBleWrite = iBleWrite;
        this.position = -1;
        this.isStartUpdata = false;
        // Bound to the main looper, so listener callbacks run on the main thread even when
        // progress is posted from the Timer thread. MESSAGE_PACK re-posts itself on every
        // delivery, so the check loop only ends when stopCheck removes the pending message.
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_START) {
                    if (mOnUpdataProgressListener != null) {
                        //开始更新
                        mOnUpdataProgressListener.onProgress(0);
                    }
                } else if (msg.what == MESSAGE_PROGRESS) {
                    // obj is the boxed float put there by nextPack or postUpdataPack.
                    float progress = (float) msg.obj;
                    if (mOnUpdataProgressListener != null) {
                        mOnUpdataProgressListener.onProgress(progress);
                    }
                } else if (msg.what == MESSAGE_DONE) {
                    if (mOnUpdataProgressListener != null) {
                        //更新结束
                        mOnUpdataProgressListener.onUpdataDone();
                    }
                } else if (msg.what == MESSAGE_PACK) {
                    HUDLog.w(TAG, "检验升级文件.");
                    if (UpdataManager.this.mIBleWrite != null) {
                        UpdataManager.this.mIBleWrite.checkUpdata();
                    }
                    //每秒重复校验，直到升级结束
                    mHandler.sendEmptyMessageDelayed(MESSAGE_PACK, 1000);
                }
            }
        };
    }

    /**
     * Same handler as the path constructor; filePath stays null here, so the start methods read
     * this array instead.
     */
    UpdataManager(byte[] updataData, IBleWrite iBleWrite) {
        this.data = updataData;
        this.mIBleWrite = iBleWrite;
        this.position = -1;
        this.isStartUpdata = false;
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_START) {
                    if (mOnUpdataProgressListener != null) {
                        //开始更新
                        mOnUpdataProgressListener.onProgress(0);
                    }
                } else if (msg.what == MESSAGE_PROGRESS) {
                    float progress = (float) msg.obj;
                    if (mOnUpdataProgressListener != null) {
                        mOnUpdataProgressListener.onProgress(progress);
                    }
                } else if (msg.what == MESSAGE_DONE) {
                    if (mOnUpdataProgressListener != null) {
                        //更新结束
                        mOnUpdataProgressListener.onUpdataDone();
                    }
                } else if (msg.what == MESSAGE_PACK) {
                    HUDLog.w(TAG, "检验升级文件.");
                    if (UpdataManager.this.mIBleWrite != null) {
                        UpdataManager.this.mIBleWrite.checkUpdata();
                    }
                    //每秒重复校验，直到升级结束
                    mHandler.sendEmptyMessageDelayed(MESSAGE_PACK, 1000);
                }
            }
        };
    }

    void setOnUpdataProgressListener(OnUpdataProgressListener onUpdataProgressListener) {
        this.mOnUpdataProgressListener = onUpdataProgressListener;
    }

    void setHUDDevice(HUDDevice hudDevice) {
        this.mHUDDevice = hudDevice;
    }

    /**
     * 开始升级
     *
     * @param deviceVersion 设备版本号
     */
    void startUpdata(String deviceVersion, int position) {
        byte[] fileBytes;
        if (!TextUtils.isEmpty(filePath)) {
            fileBytes = ByteUtils.file2byte(filePath);
        } else {
            fileBytes = data;
        }

        // An empty or unreadable image returns with no listener callback. The header is read at
        // indexes 8 to 10, so the image must hold at least 11 bytes.
        if (fileBytes == null || fileBytes.length == 0) return;

        int main_version = fileBytes[8] & 0xFF;
        int other_version = fileBytes[9] & 0xFF;
        // Both this string and the device versions are parsed as doubles below, so they must be
        // numeric strings.
        String upDataVersion = ByteUtils.getDeviceVersion(main_version, other_version);
        HUDLog.d(TAG, "读取文件版本:" + upDataVersion);

        int updatePackVersionID = fileBytes[10] & 0XFF;
        // A different version id ends the start with error -13, before the started flag is
        // touched.
        if (updatePackVersionID != mHUDDevice.getVersionId()) {
            HUDLog.w(TAG, "文件id===>" + updatePackVersionID + " 设备ID=>" + mHUDDevice.getVersionId());
            HUDLog.w(TAG, "设备文件ID 与 升级文件ID不一致，停止更新");
            if (mOnUpdataProgressListener != null) {
                mOnUpdataProgressListener.onUpdataError(-13);
            }
            return;
        }

        // An image with the same version the device already runs ends with error -12.
        if (Double.parseDouble(upDataVersion) == Double.parseDouble(mHUDDevice.getVersion())) {
            HUDLog.w(TAG, "文件版本 与 设备版本相同，停止更新");
            if (mOnUpdataProgressListener != null) {
                mOnUpdataProgressListener.onUpdataError(-12);
            }
            return;
        }

        // Checked only after validation, so error callbacks still fire while an update is running.
        if (isStartUpdata) return; //正在开始更新
        isStartUpdata = true;
        updatas = shardLocalUpdateDataToArr(fileBytes); //将数据分包

        HUDLog.d(TAG, "开始更新");
        HUDLog.d(TAG, "升级文件总数：" + updatas.size() + "  缓存文件当前位置：" + position);

        //如果上次升级的版本与本次的不一致，判定为重新升级
        if (Double.parseDouble(deviceVersion) != Double.parseDouble(upDataVersion)) {
            HUDLog.d(TAG, "设备缓存版本与文件版本不相同,重新开始更新！设备版本:" + deviceVersion + " 文件版本:" + upDataVersion);
            this.position = -1;
            mIBleWrite.startUpdata(upDataVersion, updatas.size());
        } else {
            HUDLog.d(TAG, "版本号相同，继续更新");
            this.position = position;
            mIBleWrite.updataPack(updatas.get(position), position);
        }

        // In the fresh-start branch position is -1, so this timer can fire without resending
        // anything.
        mTimer = new Timer();
        mPostTask = new PostTask();
        // Cancelled by nextPack; if it fires first, PostTask resends the pack at position, if any.
        mTimer.schedule(mPostTask, 3000);
    }

    /**
     * 重新开始升级
     */
    void restartUpdata() {
        byte[] fileBytes;
        if (!TextUtils.isEmpty(filePath)) {
            fileBytes = ByteUtils.file2byte(filePath);
        } else {
            fileBytes = data;
        }

        if (fileBytes == null || fileBytes.length == 0) return;

        int main_version = fileBytes[8] & 0xFF;
        int other_version = fileBytes[9] & 0xFF;
        HUDLog.e(TAG, "设备版本号:" + main_version + "." + other_version);
        String updataVersion = ByteUtils.getDeviceVersion(main_version, other_version);

        int updatePackVersionID = fileBytes[10] & 0XFF;
        if (updatePackVersionID != mHUDDevice.getVersionId()) {
            HUDLog.w(TAG, "文件ID===>" + updatePackVersionID + " 设备ID=>" + mHUDDevice.getVersion());
            HUDLog.w(TAG, "设备文件ID 与 升级文件ID不一致，停止更新");
            if (mOnUpdataProgressListener != null) {
                mOnUpdataProgressListener.onUpdataError(-13);
            }
            return;
        }

        if (Double.parseDouble(updataVersion) == Double.parseDouble(mHUDDevice.getVersion())) {
            HUDLog.w(TAG, "文件版本 与 设备版本相同，停止更新");
            if (mOnUpdataProgressListener != null) {
                mOnUpdataProgressListener.onUpdataError(-12);
            }
            return;
        }

        if (isStartUpdata) return; //正在开始更新
        isStartUpdata = true;
        updatas = shardLocalUpdateDataToArr(fileBytes); //将数据分包

        HUDLog.d(TAG, "开始更新");

        //升级重新开始
        this.position = -1;
        mIBleWrite.startUpdata(updataVersion, updatas.size());
    }

    /**
     * 继续发送下一包
     */
    synchronized void nextPack() {
        //发送成功;
        stopTimer();
        if (isStartUpdata == false) return;
        ++position;
        // Reports packs already acknowledged: with 200 packs, position becomes 50 and progress is
        // 50 / 200 * 100 = 25.0.
        float progress = position * 1.0f / updatas.size() * 100; //进度
        Message msg = Message.obtain();
        msg.what = MESSAGE_PROGRESS;
        msg.obj = progress;
        mHandler.sendMessage(msg);

        HUDLog.d(TAG, "更新包总数：" + updatas.size() + "  当前发送位置：" + position + " 当前进度:" + progress + "%");
        postUpdataPack(position);
    }

    /**
     * 发送数据包
     *
     * @param pos 数据位置
     */
    private void postUpdataPack(int pos) {
        // Reached once position passes the last index. No resend timer is armed here, so only the
        // check loop keeps running after the last pack.
        if (pos > updatas.size() - 1) {
            HUDLog.d(TAG, "数据发送完成，校验数据包! 总数据：" + updatas.size() + " 当前数据：" + pos);
            //发送完成
            Message msg = Message.obtain();
            msg.what = MESSAGE_PROGRESS;
            msg.obj = 100f;
            mHandler.sendMessage(msg);

            if (mIBleWrite != null) {
                mIBleWrite.checkUpdata();
            }

            mHandler.sendEmptyMessageDelayed(MESSAGE_PACK, 1000);
            return;
        }
        if (mIBleWrite != null) {
            mIBleWrite.updataPack(updatas.get(pos), pos);

            //启动定时器补发
            mTimer = new Timer();
            mPostTask = new PostTask();
            mTimer.schedule(mPostTask, 3000);
        }
    }

    private class PostTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread after 3 s without nextPack and resends the current
            // position; postUpdataPack arms a new timer, so resends repeat until nextPack or a
            // stop. A task that nextPack or a stop replaced meanwhile does nothing, and before
            // the first pack (position -1) there is nothing to resend.
            synchronized (UpdataManager.this) {
                HUDLog.w(TAG, "补发数据=================>>>>>" + position);
                if (isStartUpdata && mPostTask == this && position >= 0) {
                    stopTimer();
                    postUpdataPack(position);
                }
            }
        }
    }

    private void stopCheck() {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_PACK);
        }
    }

    /**
     * Nulling mPostTask lets a task that is already running see it was replaced and skip its
     * resend. purge and then cancel end the timer thread.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mPostTask.cancel();
            mPostTask = null;

            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Called when the device reports the update finished; position is left as it is.
     */
    synchronized void updataDone() {
        stopTimer();
        stopCheck();
        isStartUpdata = false;
    }

    /**
     * Same cleanup as updataDone, for an update that is abandoned.
     */
    synchronized void stopUpdata() {
        stopTimer();
        stopCheck();
        isStartUpdata = false;
    }

    //按每包16字节分包，最后一包不足部分补0
    private ArrayList<byte[]> shardLocalUpdateDataToArr(byte[] data) {
        ArrayList<byte[]> updatas = new ArrayList<byte[]>();
        int dataLenth = data.length;
        int cycle = dataLenth % 16 != 0 ? dataLenth / 16 + 1 : dataLenth / 16; // 总包数
        int pkgIndex = 16; // 每一包长度

        int pos = -1;

        for (int i = 0; i < cycle; i++) {
            int sizeMalloc = pkgIndex;
            byte[] one = new byte[sizeMalloc];
            for (int j = 0; j < sizeMalloc; j++) {
                pos = i * pkgIndex + j;
                if (pos < dataLenth) {
                    one[j] = data[pos];
                }
            }
            updatas.add(one);
        }
        return updatas;
    }
}
