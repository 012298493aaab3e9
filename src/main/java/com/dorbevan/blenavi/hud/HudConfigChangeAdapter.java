/*
 * Gives OnHUDConfigListener callbacks a default body, so a subclass overrides only the events it
 * needs. Most defaults write the event name and its arguments to the debug log, while
 * onDeviceConfig does nothing.
 */
package com.dorbevan.blenavi.hud;

import android.util.Log;

import com.pelrovan.hudble.HUDConfig;
import com.pelrovan.hudble.ble.OnHUDConfigListener;

public abstract class HudConfigChangeAdapter implements OnHUDConfigListener {
	/**
	 * Built from this class's own simple name, so every log line from these defaults carries the
	 * HudConfigChangeAdapter tag, even when a subclass receives the call.
	 */
	private static String TAG = HudConfigChangeAdapter.class.getSimpleName();

	@Override
	public void onDeviceType(int type, int code, String errorCode, String errorMsg) {
		Log.d(TAG, "onDeviceType " + "type:" + type + "--code:" + code + "--errorCode:" + errorCode + "--errorMsg:" + errorMsg);
	}

	@Override
	public void onDeviceId(String id) {
		Log.d(TAG, "onDeviceId " + "id:" + id);
	}

	@Override
	public void onDeviceVersion(int version, String versionName) {
		Log.d(TAG, "onDeviceVersion " + "version:" + version + "--versionName:" + versionName);
	}

	/**
	 * The body is empty, so a received HUDConfig is neither logged nor kept unless a subclass
	 * overrides this method.
	 */
	@Override
	public void onDeviceConfig(HUDConfig config) {
	}

	@Override
	public void onHaveUpdata() {
		Log.d(TAG, "onHaveUpdata");
	}

	@Override
	public void onStartUpdata() {
		Log.d(TAG, "onStartUpdata");
	}

	@Override
	public void onUpdataProgress(float progress) {
		// The log text here and in onUpdataSuccess spells Update, not Updata as in the method
		// names, so log searches must use the logged spelling.
		Log.d(TAG, "onUpdateProgress " + "progress:" + progress);
	}

	@Override
	public void onUpdataSuccess() {
		Log.d(TAG, "onUpdateSuccess");
	}

	@Override
	public void onUpdataError(int code) {
		Log.d(TAG, "onUpdataError " + "code:" + code);
	}

	@Override
	public void onUpdataDeviceTypeSuccess(int softType) {
		Log.d(TAG, "onUpdataDeviceTypeSuccess " + "softType:" + softType);
	}

	@Override
	public void onUpdataDeviceTypeError() {
		Log.d(TAG, "onUpdataDeviceTypeError");
	}

	@Override
	public void onCheckDeviceError() {
		Log.d(TAG, "onCheckDeviceError");
	}
}
