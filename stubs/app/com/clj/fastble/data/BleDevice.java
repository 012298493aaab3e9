package com.clj.fastble.data;

/**
 * Stand-in for FastBle's BleDevice (FastBle is not served here): a device seen by a scan.
 */
public class BleDevice {
    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
