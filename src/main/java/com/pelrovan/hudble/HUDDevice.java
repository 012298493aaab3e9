/*
 * Holds one HUD's details as mutable fields behind plain getters and setters: name, sn, version,
 * versionId, softType and the fastble BleDevice. Every field but mac starts as null or zero until
 * its setter runs, and mac has no setter, so a different address needs a new object.
 */
package com.pelrovan.hudble;

import com.clj.fastble.data.BleDevice;

/**
 * Plain holder for a HUD found by a scan or linked now; only the MAC is fixed at construction.
 */
public class HUDDevice {
	private String mac;
	private String name;
	private String sn;//设备ID
	private String version;
	/**
	 * versionId and softType are ints, so an unset value reads as 0, not null.
	 */
	private int versionId;
	private int softType;
	private BleDevice bleDevice;

	public HUDDevice(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionId() {
		return versionId;
	}

	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}

	public int getSoftType() {
		return softType;
	}

	public void setSoftType(int softType) {
		this.softType = softType;
	}

	public BleDevice getBleDevice() {
		return bleDevice;
	}

	public void setBleDevice(BleDevice bleDevice) {
		this.bleDevice = bleDevice;
	}
}
