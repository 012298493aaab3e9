/*
 * Callbacks for firmware upgrade progress as a float, error codes and completion.
 */
package com.pelrovan.hudble.ble;

interface OnUpdataProgressListener {

    void onProgress(float progress);

    void onUpdataError(int code);

    void onUpdataDone();
}
