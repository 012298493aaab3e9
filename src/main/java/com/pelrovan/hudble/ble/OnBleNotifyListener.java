/*
 * Callbacks for notification setup success, failure by error type, and incoming bytes.
 */
package com.pelrovan.hudble.ble;

interface OnBleNotifyListener {
    void onNotifySuccess();

    void onNotifyError(int errorType);

    void onDataBack(byte[] data);
}
