/*
 * Callbacks for a scan: one per HUD found, then a stop or an error code.
 */
package com.pelrovan.hudble.ble;

import com.pelrovan.hudble.HUDDevice;

public interface OnHUDSearchListener {

    void onSearchResult(HUDDevice hudDevice);

    void onSearchStopped();

    void onSearchError(int code);
}
