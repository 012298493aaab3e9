package com.dorbevan.blenavi.hud;

import android.util.Log;

import com.pelrovan.hudble.HUDConfig;
import com.pelrovan.hudble.ble.OnHUDConfigListener;

/**
 * Base listener that logs every callback at debug level, so a subclass overrides only the events
 * it handles.
 */
public abstract class HudConfigChangeAdapter implements OnHUDConfigListener {
	private static String TAG = HudConfigChangeAdapter.class.getSimpleName();

	@Override
	public void onDeviceType(int i, int i1, String s, String s1) {
		Log.d(TAG, "onDeviceType " + "i:" + i + "--i1:" + i1 + "--s:" + s + "--s1:" + s1);
	}

	@Override
	public void onDeviceId(String id) {
		Log.d(TAG, "onDeviceId " + "id:" + id);
	}

	@Override
	public void onDeviceVersion(int i, String s) {
		Log.d(TAG, "onDeviceVersion " + "i:" + i + "--s:" + s);
	}

	/**
	 * Empty and unlogged, unlike the other callbacks; a subclass must override this to receive the
	 * configuration.
	 */
	@Override
	public void onDeviceConfig(HUDConfig mConfig) {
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
	public void onUpdataProgress(float v) {
		Log.d(TAG, "onUpdateProgress " + "v:" + v);
	}

	@Override
	public void onUpdataSuccess() {
		Log.d(TAG, "onUpdateSuccess");
	}

	@Override
	public void onUpdataError(int i) {
		Log.d(TAG, "onUpdataError " + "i:" + i);
	}

	@Override
	public void onUpdataDeviceTypeSuccess(int i) {
		Log.d(TAG, "onUpdataDeviceTypeSuccess " + "i:" + i);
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
