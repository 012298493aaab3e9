/*
 * Mutable holder for fourteen HUD settings, each an int with a plain getter and setter and no
 * range check, so every field reads 0 until it is set. It mirrors most of HUDConfig's fields, but
 * keeps showSpeed and deviceSpeed where HUDConfig has adjustSpeed, and names the oil and
 * water-temperature flags isShowInstantOil and isShowWaterTemp. toString prints all fields, so an
 * instance can be logged whole.
 */
package com.dorbevan.blenavi.hud;

public class HudDevice {
	private int light;//亮度
	private int volume;//音量
	private int theme;//主题
	private int autoBrightness;
	private int angle;//显示角度
	private int speedLimit;
	private int showSpeed;
	private int deviceSpeed;
	private int odb;
	/**
	 * This and the other isShow fields are ints rather than booleans, and nothing here limits them
	 * to 0 and 1, so any int is stored as given.
	 */
	private int isShowRoadName;
	private int isShowClock;
	private int isShowRemainTime;
	private int isShowInstantOil;
	private int isShowWaterTemp;

	public int getIsShowInstantOil() {
		return isShowInstantOil;
	}

	public void setIsShowInstantOil(int isShowInstantOil) {
		this.isShowInstantOil = isShowInstantOil;
	}

	public int getIsShowWaterTemp() {
		return isShowWaterTemp;
	}

	public void setIsShowWaterTemp(int isShowWaterTemp) {
		this.isShowWaterTemp = isShowWaterTemp;
	}


	public int getLight() {
		return light;
	}

	/**
	 * No clamping happens in this or any other setter; the value is stored exactly as passed.
	 */
	public void setLight(int light) {
		this.light = light;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public int getAutoBrightness() {
		return autoBrightness;
	}

	public void setAutoBrightness(int autoBrightness) {
		this.autoBrightness = autoBrightness;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
	}

	public int getShowSpeed() {
		return showSpeed;
	}

	public void setShowSpeed(int showSpeed) {
		this.showSpeed = showSpeed;
	}

	public int getOdb() {
		return odb;
	}

	public void setOdb(int odb) {
		this.odb = odb;
	}


	public int getIsShowRoadName() {
		return isShowRoadName;
	}

	public void setIsShowRoadName(int isShowRoadName) {
		this.isShowRoadName = isShowRoadName;
	}

	public int getIsShowClock() {
		return isShowClock;
	}

	public void setIsShowClock(int isShowClock) {
		this.isShowClock = isShowClock;
	}

	public int getIsShowRemainTime() {
		return isShowRemainTime;
	}

	public void setIsShowRemainTime(int isShowRemainTime) {
		this.isShowRemainTime = isShowRemainTime;
	}

	public int getDeviceSpeed() {
		return deviceSpeed;
	}

	public void setDeviceSpeed(int deviceSpeed) {
		this.deviceSpeed = deviceSpeed;
	}

	/**
	 * Lists every field in declaration order, so a field added to the class must also be added
	 * here or it will be missing from logs.
	 */
	@Override
	public String toString() {
		return "HudDevice{" +
				"light=" + light +
				", volume=" + volume +
				", theme=" + theme +
				", autoBrightness=" + autoBrightness +
				", angle=" + angle +
				", speedLimit=" + speedLimit +
				", showSpeed=" + showSpeed +
				", deviceSpeed=" + deviceSpeed +
				", odb=" + odb +
				", isShowRoadName=" + isShowRoadName +
				", isShowClock=" + isShowClock +
				", isShowRemainTime=" + isShowRemainTime +
				", isShowInstantOil=" + isShowInstantOil +
				", isShowWaterTemp=" + isShowWaterTemp +
				'}';
	}
}
