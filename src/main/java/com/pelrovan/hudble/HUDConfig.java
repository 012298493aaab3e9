/*
 * Mutable holder for thirteen HUD settings as ints. Each has a getter and a setter that stores the
 * value as given, and toString prints them all. HudConfigChangeAdapter's onDeviceConfig takes an
 * instance as its argument. Every field is 0 until it is set.
 */
package com.pelrovan.hudble;

public class HUDConfig {
	private int light;//亮度
	private int volume;//音量
	private int theme;//主题
	private int autoBrightness;
	private int angle;
	private int speedLimit;//超速报警
	/**
	 * HudDevice has no adjustSpeed; it holds showSpeed and deviceSpeed in its place.
	 */
	private int adjustSpeed;
	private int odb;
	private int isShowRoadName;
	private int isShowClock;
	private int isShowRemainTime;
	private int instantOil;
	private int waterTemp;

	public int getInstantOil() {
		return instantOil;
	}

	/**
	 * The setter is named setShowInstantOil while the getter is getInstantOil, so name-based tools
	 * that pair get and set methods will not see these as one property. The same holds for
	 * waterTemp below.
	 */
	public void setShowInstantOil(int instantOil) {
		this.instantOil = instantOil;
	}

	public int getWaterTemp() {
		return waterTemp;
	}

	public void setShowWaterTemp(int waterTemp) {
		this.waterTemp = waterTemp;
	}


	public int getLight() {
		return light;
	}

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

	public int getAdjustSpeed() {
		return adjustSpeed;
	}

	public void setAdjustSpeed(int adjustSpeed) {
		this.adjustSpeed = adjustSpeed;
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

	/**
	 * Prints every field in declaration order, so a new field must be added here too if it is to
	 * appear in logs.
	 */
	@Override
	public String toString() {
		return "HUDConfig{" +
				"light=" + light +
				", volume=" + volume +
				", theme=" + theme +
				", autoBrightness=" + autoBrightness +
				", angle=" + angle +
				", speedLimit=" + speedLimit +
				", adjustSpeed=" + adjustSpeed +
				", odb=" + odb +
				", isShowRoadName=" + isShowRoadName +
				", isShowClock=" + isShowClock +
				", isShowRemainTime=" + isShowRemainTime +
				", instantOil=" + instantOil +
				", waterTemp=" + waterTemp +
				'}';
	}
}
