/*
 * Declares the three server operations that CheckDevice carries out: device check, status change
 * and update download.
 */
package com.pelrovan.hudble.net;

public abstract class ICheckDevice {

    public abstract void checkDevice(String serialNumber, int type);

    public abstract void changeDeviceStatus(String serialNumber, int type);

    public abstract void downUpdata(int fileType, String versionCode, int identification, int softType);

}
