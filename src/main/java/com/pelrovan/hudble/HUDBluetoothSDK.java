/*
 * Static facade that owns one IHUDClient and passes calls on to it. init must run first: it
 * creates the singleton that getInstance returns and builds a HUDClient on the Application, and
 * until then getInstance returns null. Instance methods that use the client check it for null, so
 * with no client they do nothing, or return false or -1. Listeners are set on the client just
 * before the scan or connection they serve. getFileVersion does not touch the client, and destroy
 * goes straight to BleManager.
 */
package com.pelrovan.hudble;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.pelrovan.hudble.ble.HUDClient;
import com.pelrovan.hudble.ble.IHUDClient;
import com.pelrovan.hudble.ble.OnHUDConfigListener;
import com.pelrovan.hudble.ble.OnHUDConnectListener;
import com.pelrovan.hudble.ble.OnHUDSearchListener;
import com.pelrovan.hudble.utils.ByteUtils;
import com.pelrovan.hudble.utils.HUDLog;

public class HUDBluetoothSDK {
	/**
	 * Created only on the first init; later init calls keep the same object.
	 */
	private static HUDBluetoothSDK instance;
	/**
	 * Static and shared by all callers; each init call replaces it.
	 */
	private static IHUDClient mHUDClient;

	public static void init(Application application) {
		if (instance == null) {
			instance = new HUDBluetoothSDK();
		}
		// Runs on every init, not only the first, so a second call builds a fresh client, and
		// listeners set earlier through this class stay on the discarded one.
		mHUDClient = new HUDClient(application);
	}

	/**
	 * Static and independent of the client, so it can be called before init.
	 */
	public static void setDebug(boolean isDebug) {
		HUDLog.IS_DEBUG = isDebug;
	}

	/**
	 * Null until init has run; calling an instance method on the result before then throws
	 * NullPointerException.
	 */
	public static HUDBluetoothSDK getInstance() {
		return instance;
	}

	public void openBluetooth() {
		if (mHUDClient != null) {
			mHUDClient.openBle();
		}
	}

	/**
	 * Reports false when init has not run, without asking the client.
	 */
	public boolean bleIsEnabled() {
		return mHUDClient != null && mHUDClient.bleIsEnabled();
	}

	public boolean getConnectStatus() {
		return mHUDClient != null && mHUDClient.getConnectStatus();
	}

	/**
	 * The listener is set before the scan starts so that results from startScanLe have somewhere
	 * to go; with no client neither step runs and the listener hears nothing.
	 */
	public void startScanLe(int timeOut, OnHUDSearchListener hudSearchListener) {
		if (mHUDClient != null) {
			mHUDClient.setOnHUDSearchListener(hudSearchListener);
			mHUDClient.startScanLe(timeOut);
		}
	}

	public void stopScanLe() {
		if (mHUDClient != null) {
			mHUDClient.stopScanle();
		}
	}

	public void reboot() {
		if (mHUDClient != null) {
			mHUDClient.reboot();
		}
	}

	public void setOnHUDConfigListener(OnHUDConfigListener mOnHUDConfigListener) {
		if (mHUDClient != null) {
			mHUDClient.setOnHUDConfigListener(mOnHUDConfigListener);
		}
	}

	/**
	 * Same order as the scan: the connect listener is installed before connectDevice runs with the
	 * MAC, timeout and reconnect count.
	 */
	public void connectHUD(String mac, int timeOut, int reConnCount, OnHUDConnectListener connectListener) {
		if (mHUDClient != null) {
			mHUDClient.setOnHUDConnectListener(connectListener);
			mHUDClient.connectDevice(mac, timeOut, reConnCount);
		}
	}

	public void sendGPSMessageWithDate(double latitude, double longitude, int altitude, float speed) {
		if (mHUDClient != null) {
			mHUDClient.sendGPSMessageWithDate(latitude, longitude, altitude, speed);
		}
	}

	public void setODBUpload(int isUpdate) {
		if (mHUDClient != null) {
			mHUDClient.setODBUpload(isUpdate);
		}
	}

	public void getHUDConfig() {
		if (mHUDClient != null) {
			mHUDClient.getHUDConfig();
		}
	}

	public void getODBInfo() {
		if (mHUDClient != null) {
			mHUDClient.getODBInfo();
		}
	}

	/**
	 * Deprecated form that passes no firmware image; the startUpdate overloads below take the
	 * image as a path or as bytes.
	 */
	@Deprecated
	public void startUpdata() {
		if (mHUDClient != null) {
			mHUDClient.startUpdata();
		}
	}

	public void startUpdate(String filePath) {
		if (mHUDClient != null) {
			mHUDClient.startUpdate(filePath);
		}
	}

	public void startUpdate(byte[] datas) {
		if (mHUDClient != null) {
			mHUDClient.startUpdate(datas);
		}
	}

	/**
	 * Deprecated like startUpdata; it forwards to the client's restartUpdata, while the overloads
	 * below pass a path or bytes.
	 */
	@Deprecated
	public void restartUpdate() {
		if (mHUDClient != null) {
			mHUDClient.restartUpdata();
		}
	}

	public void restartUpdate(String filePath) {
		if (mHUDClient != null) {
			mHUDClient.restartUpdate(filePath);
		}
	}

	public void restartUpdate(byte[] datas) {
		if (mHUDClient != null) {
			mHUDClient.restartUpdate(datas);
		}
	}

	public void stopUpdate() {
		if (mHUDClient != null) {
			mHUDClient.stopUpdate();
		}
	}

	public void disconnectHUD(String mac) {
		if (mHUDClient != null) {
			mHUDClient.disconnectDevice(mac);
		}
	}

	public void disconnectHUD() {
		if (mHUDClient != null) {
			mHUDClient.disconnectDevice();
		}
	}

	public void startNavi() {
		if (mHUDClient != null) {
			mHUDClient.actionStartNavi();
		}
	}

	public void stopNavi() {
		if (mHUDClient != null) {
			mHUDClient.actionShopNavi();
		}
	}

	public void actionRoadCondition(int icon, int distance) {
		if (mHUDClient != null) {
			mHUDClient.actionRoadCondition(icon, distance);
		}
	}

	public void actionTwinkle(int trafficIcon, int distance) {
		if (mHUDClient != null) {
			mHUDClient.actionTwinkle(trafficIcon, distance);
		}
	}

	/**
	 * Deprecated overload that gives the next turn as an icon number; the one below takes the next
	 * road name as text instead.
	 */
	@Deprecated
	public void actionTurn(int trafficIcon, int nextTrafficIcon, int remain_dis, boolean isMulti) {
		if (mHUDClient != null) {
			mHUDClient.actionTurn(trafficIcon, nextTrafficIcon, remain_dis, isMulti);
		}
	}

	public void actionTurn(int trafficIcon, String nextRoadName, int remain_dis, boolean isMulti) {
		if (mHUDClient != null) {
			mHUDClient.actionTurn(trafficIcon, nextRoadName, remain_dis, isMulti);
		}
	}

	public void actionRoudName(String roudName) {
		if (mHUDClient != null) {
			mHUDClient.actionRoudName(roudName);
		}
	}

	public void actionLane(int[] laneInfo) {
		if (mHUDClient != null) {
			mHUDClient.actoinLane(laneInfo);
		}
	}

	public void actionCamera(int distance, boolean isOpen) {
		if (mHUDClient != null) {
			mHUDClient.actionCamera(distance, isOpen);
		}
	}

	public void actionSpeedLimit(int speed) {
		if (mHUDClient != null) {
			mHUDClient.actionSpeedLimit(speed);
		}
	}

	public void actionTimeAndDistance(int hour, int min, int totalRemainDistance) {
		if (mHUDClient != null) {
			mHUDClient.actionTimeAndDistance(hour, min, totalRemainDistance);
		}
	}

	public void resetHUD() {
		if (mHUDClient != null) {
			mHUDClient.resetHUD();
		}
	}

	public void checkUpdata() {
		if (mHUDClient != null) {
			mHUDClient.checkUpdata();
		}
	}

	public void checkUpdataCode() {
		if (mHUDClient != null) {
			mHUDClient.checkUpdateCode();
		}
	}

	public void changeHUDStatus() {
		if (mHUDClient != null) {
			mHUDClient.changeStatus();
		}
	}

	public void getDeviceVersion() {
		if (mHUDClient != null) {
			mHUDClient.getDeviceVersion();
		}
	}

	public void setLight(int light) {
		if (mHUDClient != null) {
			mHUDClient.setLight(light);
		}
	}

	public void setVolume(int volume) {
		if (mHUDClient != null) {
			mHUDClient.setVolume(volume);
		}
	}

	public void setAutoLight(boolean isAuto) {
		if (mHUDClient != null) {
			mHUDClient.setAutoLight(isAuto);
		}
	}

	public void showSpeedRemind(int min60, int min80, int min100, int min120) {
		if (mHUDClient != null) {
			mHUDClient.showSpeedRemind(min60, min80, min100, min120);
		}
	}

	public void setSpeedCorrection(int correctionSpeed) {
		if (mHUDClient != null) {
			mHUDClient.setSpeedCorrection(correctionSpeed);
		}
	}

	public void setWaterAndInstantOil(int isShowInstantOil, int isShowWaterTemp) {
		if (mHUDClient != null) {
			mHUDClient.setWaterAndInstantOil(isShowInstantOil, isShowWaterTemp);
		}
	}

	public void setDeviceAngle(int angle) {
		if (mHUDClient != null) {
			mHUDClient.setDeviceAngle(angle);
		}
	}

	public void setObdModel(int obdModel) {
		if (mHUDClient != null) {
			mHUDClient.setObdModel(obdModel);
		}
	}

	public void setShowModelToDevice(int roadName, int remainTime, int clock) {
		if (mHUDClient != null) {
			mHUDClient.setShowModelToDevice(roadName, remainTime, clock);
		}
	}

	public void haveCall(boolean isHaveCall, String name) {
		if (mHUDClient != null) {
			mHUDClient.haveCall(isHaveCall, name);
		}
	}

	public void setShortMessage(String msg) {
		if (mHUDClient != null) {
			mHUDClient.setShortMessage(msg);
		}
	}

	/**
	 * Always passes 0 as the client's fourth setting, so that value cannot be chosen through this
	 * facade.
	 */
	public void setDeviceSetting(int diagram, int eye, int traffic) {
		if (mHUDClient != null) {
			mHUDClient.setDeviceSetting(diagram, eye, traffic, 0);
		}
	}


	/**
	 * Returns -1 when init has not run, so callers should treat -1 as meaning no icon is
	 * available.
	 */
	public int getTrafficIconWithString(String trafficIconStr) {
		return mHUDClient != null ? mHUDClient.getTrafficIconWithString(trafficIconStr) : -1;
	}

	public void showMessage(String msg) {
		if (mHUDClient != null) {
			mHUDClient.showMessage(msg);
		}
	}

	public void setTime(int hour,int min){
		if (mHUDClient != null) {
			mHUDClient.setDeviceTime(hour,min);
		}
	}

	/**
	 * Passes a fixed 0 as the second argument to the client's checkDevice.
	 */
	public void checkDevice(String id) {
		if (mHUDClient != null) {
			mHUDClient.checkDevice(id,0);
		}
	}

	/**
	 * Reads the whole file and takes bytes 8 and 9 as the main and minor version. Masking with
	 * 0xFF makes them unsigned, so a stored 0xFE gives 254 rather than -2. The file must be at
	 * least ten bytes long, or the array access throws. The client is not used, though as an
	 * instance method this still needs getInstance to be non-null.
	 */
	public String getFileVersion(String filePath){
		byte[] fileBytes = ByteUtils.file2byte(filePath);
		int mainVersion = fileBytes[8] & 0xFF;
		int minorVersion = fileBytes[9] & 0xFF;
		return ByteUtils.getDeviceVersion(mainVersion, minorVersion);
	}

	/**
	 * Tears down the BleManager singleton directly, not through the client, and leaves instance
	 * and mHUDClient set, so later calls still reach the old client.
	 */
	public void destroy() {
		BleManager.getInstance().destroy();
	}
}
