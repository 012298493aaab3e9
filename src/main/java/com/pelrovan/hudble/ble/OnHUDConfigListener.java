package com.pelrovan.hudble.ble;

import com.pelrovan.hudble.HUDConfig;

/**
 * HUD information, device check and firmware update callbacks; they arrive on the main thread.
 */
public interface OnHUDConfigListener {

    void onDeviceType(int type, int code, String errorCode, String errorMsg);

    void onDeviceId(String id);

    void onDeviceVersion(int version, String versionName);

    void onDeviceConfig(HUDConfig config);

    void onODBInfo(String id, int version);

    void onHaveUpdata();

    void onStartUpdata();

    void onUpdataProgress(float progress);

    void onUpdataSuccess();

    void onUpdataError(int code);

    void onUpdataDeviceTypeSuccess(int softType);

    void onUpdataDeviceTypeError();

    void onCheckDeviceError();
}
