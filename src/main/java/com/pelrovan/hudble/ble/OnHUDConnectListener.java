/*
 * Callbacks for the outcome of a connect attempt; a failure carries a code.
 */
package com.pelrovan.hudble.ble;

public interface OnHUDConnectListener {

    void onConnectSuccess();

    void onConnectError(int code);
}
