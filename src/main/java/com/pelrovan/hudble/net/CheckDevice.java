/*
 * Sends device checks, status changes and update queries to a remote HTTP server and reports each
 * outcome to a listener on the main thread. Each public method builds a parameter map and runs the
 * POST on a three-thread pool through NetWordThread. The worker parses the JSON reply, adds any
 * results to that same map and posts it to mHandler with an integer code in msg.what. The handler
 * turns the code into an onConnectSuccess or onConnectError call, taking the string argument from
 * a map key chosen per code. A reply that arrives while no listener is set is dropped.
 */
package com.pelrovan.hudble.net;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.pelrovan.hudble.utils.HUDLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckDevice extends ICheckDevice {

    private Context mContext;
    private Handler mHandler;
    private OnNetConnectListener mOnNetConnectListener;
    private ExecutorService mExecutorService;
    private final String TAG = "CheckDevice";

    private String mac;

    /**
     * The vendor server, from the system property hudble.server; without it the fixed address.
     */
    private static String server() {
        // The property is read on every request, so changing it affects the next request without
        // rebuilding this object.
        return System.getProperty("hudble.server", "http://203.0.113.10:8086");
    }

    public CheckDevice(Context context, String mac) {
        this.mContext = context;
        this.mac = mac;
        // At most three requests run at once; any others wait in the pool's queue.
        mExecutorService = Executors.newFixedThreadPool(3);
        // Bound to the main looper, so every listener callback runs on the main thread, not on the
        // pool thread that made the request.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (mOnNetConnectListener == null) {

                    return;
                }
                // msg.obj is always the request map that the worker filled in, so request
                // parameters and results share one map.
                HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                // Codes: 5 valid and 6 rejected with errorCode 100 give softType; -5 is any other
                // failure and gets the full map; 7 and -7 give serialNumber; 8 gives the
                // downloaded file path; -8 and 9 give no path.
                if (what == 5) {
                    mOnNetConnectListener.onConnectSuccess(5, map.get("softType"), null);
                } else if (what == 6) {
                    mOnNetConnectListener.onConnectSuccess(6, map.get("softType"), map);
                } else if (what == -5) {
                    // Only this code goes to onConnectError; -7 and -8 are reported through
                    // onConnectSuccess with a negative code.
                    mOnNetConnectListener.onConnectError(-5, String.valueOf(-5), map);
                } else if (what == 7) {
                    mOnNetConnectListener.onConnectSuccess(7, map.get("serialNumber"), null);
                } else if (what == -7) {
                    mOnNetConnectListener.onConnectSuccess(-7, map.get("serialNumber"), null);
                } else if (what == 8) {
                    mOnNetConnectListener.onConnectSuccess(8, map.get("file"), null);
                } else if (what == -8) {
                    mOnNetConnectListener.onConnectSuccess(-8, String.valueOf(-8), null);
                } else if (what == 9) {
                    mOnNetConnectListener.onConnectSuccess(9, null, null);
                }
            }
        };
    }

    /**
     * Only the listener that is set when a message is handled receives it, not the one set when
     * the request started.
     */
    public void setOnNetConnectListener(OnNetConnectListener onNetConnectListener) {
        this.mOnNetConnectListener = onNetConnectListener;
    }

    /**
     * Posts serialNumber, type and a fixed orgCode, then reports 5, 6 or -5 as decided below.
     */
    @Override
    public void checkDevice(String serialNumber, int type) {
        Map<String, String> map = new HashMap<>();
        map.put("serialNumber", serialNumber);
        map.put("type", String.valueOf(type));
        map.put("orgCode", "1001");
        mExecutorService.execute(new NetWordThread(map, new NetWordThread.doOnNetWork() {
            @Override
            public void onNetToDo(Map<String, String> map) {
                String result = NetWorkUtils.submitPostData(server() + "/hud-app/hud/equipment/checkIsValid?",
                        map, "UTF-8");
                Message msg = Message.obtain();
                // No reply at all, or an empty body, counts as a failure with no errorCode or
                // softType in the map.
                if (result == null || result.equals("")) {
                    msg.what = -5;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without a boolean success field counts as a failure.
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            msg.what = 5;
                        } else {
                            String errorCode = jsonObject.optString("errorCode", "0");
                            String errorMsg = jsonObject.optString("errorMsg", "该设备没有认证");
                            // An absent errorCode defaults to "0", so only an explicit "100" gives
                            // 6 and every other value gives -5.
                            if (errorCode.equals("100")) {
                                msg.what = 6;
                            } else {
                                msg.what = -5;
                            }
                            map.put("errorCode", errorCode);
                            map.put("errorMsg", errorMsg);
                        }
                        // softType is read on success and on failure; for example data
                        // {"softType":2} stores "2", while a missing data object or field stores
                        // "1".
                        JSONObject data = jsonObject.optJSONObject("data");
                        int softType = 1;
                        if (data != null) {
                            softType = data.optInt("softType", 1);
                        }
                        map.put("softType", String.valueOf(softType));
                    } catch (JSONException e) {
                        // A body that is not JSON gives -5, and the map may then hold no errorCode
                        // or softType.
                        msg.what = -5;
                    }
                }
                // Set after every branch, so each path sends the map, even when parsing failed.
                msg.obj = map;
                mHandler.sendMessage(msg);
            }
        }));
    }


    /**
     * Posts serialNumber and type; only a reply with success true gives 7, while an empty reply, a
     * false or missing success or unparsable JSON gives -7.
     */
    @Override
    public void changeDeviceStatus(String serialNumber, int type) {
        Map<String, String> map = new HashMap<>();
        map.put("serialNumber", serialNumber);
        map.put("type", String.valueOf(type));
        mExecutorService.execute(new NetWordThread(map, new NetWordThread.doOnNetWork() {
            @Override
            public void onNetToDo(Map<String, String> map) {
                String result = NetWorkUtils.submitPostData(server() + "/hud-app/hud/equipment/updateSoftType?",
                        map, "UTF-8");
                HUDLog.d(TAG, "修改设备状态返回结果：" + result);
                Message msg = Message.obtain();
                msg.obj = map;
                if (result == null || result.equals("")) {
                    msg.what = -7;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            msg.what = 7;
                        } else {
                            msg.what = -7;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.what = -7;
                    }
                }
                mHandler.sendMessage(msg);
            }
        }));
    }

    /**
     * @param fileType       文件类型
     * @param versionCode    版本码
     * @param identification 标识
     * @param softType       软件类型
     */
    @Override
    public void downUpdata(int fileType, String versionCode, int identification, int softType) {
        // versionCode is already a String; String.valueOf turns a null into the text "null"
        // instead of storing null.
        Map<String, String> map = new HashMap<>();
        map.put("fileType", String.valueOf(fileType));
        map.put("versionCode", String.valueOf(versionCode));
        map.put("identification", String.valueOf(identification));
        map.put("softType", String.valueOf(softType));
        mExecutorService.execute(new NetWordThread(map, new NetWordThread.doOnNetWork() {
            @Override
            public void onNetToDo(Map<String, String> map) {
                String result = NetWorkUtils.submitPostData(server() + "/hud-app/hud/versionFileUpload/checkIsLatestRelease?",
                        map, "UTF-8");
                HUDLog.d(TAG, "获取升级版本信息：" + result);
                Message msg = Message.obtain();
                msg.obj = map;
                if (result == null || result.equals("")) {
                    msg.what = -8;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getJSONObject throws JSONException when data is missing or not an
                        // object, and the catch below then reports 9.
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data != null) {
                            String fileUrl = data.optString("fileUrl");
                            // The update is saved under HUD/updateFile on external storage.
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HUD/updateFile/";
                            String file = NetWorkUtils.downloadFile(fileUrl, path);
                            map.put("file", file);
                            // A failed download gives no file and reports like a failed request.
                            msg.what = file == null ? -8 : 8;
                        } else {
                            msg.what = 9;
                        }
                    } catch (JSONException e) {
                        msg.what = 9;
                        e.printStackTrace();
                    }
                }
                mHandler.sendMessage(msg);
            }
        }));
    }

    /**
     * code is the msg.what value from the handler above; msg and map depend on that code as listed
     * there.
     */
    public interface OnNetConnectListener {

        void onConnectSuccess(int code, String msg, Map<String, String> map);

        void onConnectError(int code, String msg, Map<String, String> map);
    }
}
