/*
 * Imitates FastBle's BleManager singleton over StandInHud objects instead of a radio. Scans report
 * HUDs from StandInHud.inRange, connect records a Link per MAC, notify routes the HUD's outgoing
 * bytes to the callback, and write hands bytes straight to StandInHud.receive.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInHud;

/**
 * Stand-in for FastBle's BleManager (FastBle is not served here), with only the members the SDK
 * calls. The air it scans and links over is the set of stand-in HUDs in range (standin.StandInHud);
 * Bluetooth on and off is Android's own adapter. Every callback arrives on the main thread.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private Handler main;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private BleScanCallback scanning;
    private final List<BleDevice> found = new ArrayList<>();
    private long connectOverTime = 10000;
    private int reConnectCount;
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Runnable finishScan = new Runnable() {
        @Override
        public void run() {
            BleScanCallback callback = scanning;
            scanning = null;
            if (callback != null) {
                callback.onScanFinished(new ArrayList<>(found));
            }
        }
    };

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** A new process: no scan, no links. */
    public void init(Application app) {
        main = new Handler(Looper.getMainLooper());
        scanning = null;
        for (Link link : links.values()) {
            link.hud.link(null);
        }
        links.clear();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    /** Reports each HUD in range that fits the rule, then finishes after the rule's time-out. */
    public void scan(final BleScanCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!isBlueEnable()) {
                    callback.onScanStarted(false);
                    callback.onScanFinished(new ArrayList<BleDevice>());
                    return;
                }
                main.removeCallbacks(finishScan);
                found.clear();
                scanning = callback;
                callback.onScanStarted(true);
                for (StandInHud hud : StandInHud.inRange()) {
                    seen(hud);
                }
                main.postDelayed(finishScan, rule.getScanTimeOut());
            }
        });
    }

    /** A HUD in range advertises: a running scan reports it once when its name fits the rule. */
    public void seen(StandInHud hud) {
        BleScanCallback callback = scanning;
        if (callback == null || !rule.matches(hud.name)) {
            return;
        }
        for (BleDevice device : found) {
            if (device.getMac().equals(hud.mac)) {
                return;
            }
        }
        BleDevice device = new BleDevice(hud.name, hud.mac);
        found.add(device);
        callback.onLeScan(device);
        callback.onScanning(device);
    }

    /** Ends a scan without onScanFinished. */
    public void cancelScan() {
        if (main != null) {
            main.removeCallbacks(finishScan);
        }
        scanning = null;
    }

    public void setConnectOverTime(long time) {
        connectOverTime = time;
    }

    public BleManager setReConnectCount(int count) {
        reConnectCount = count;
        return this;
    }

    /** Tries once and then reConnectCount more times, each try timing out after connectOverTime. */
    public void connect(final String mac, final BleGattCallback callback) {
        final long overTime = connectOverTime;
        final int retries = reConnectCount;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
                tryConnect(mac, callback, overTime, retries);
            }
        });
    }

    private void tryConnect(final String mac, final BleGattCallback callback, final long overTime, final int retries) {
        StandInHud hud = StandInHud.inRange(mac);
        if (hud != null && isBlueEnable()) {
            Link link = new Link(hud, callback);
            links.put(mac, link);
            callback.onConnectSuccess(link.device, null, 0);
            return;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retries > 0) {
                    tryConnect(mac, callback, overTime, retries - 1);
                } else {
                    callback.onConnectFail(new BleDevice(null, mac), new BleException("connect time out: " + mac));
                }
            }
        }, overTime);
    }

    public void notify(final BleDevice device, final String uuidService, final String uuidNotify, final BleNotifyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Link link = links.get(device.getMac());
                if (link == null || !StandInHud.SERVICE_UUID.equals(uuidService) || !StandInHud.NOTIFY_UUID.equals(uuidNotify)) {
                    callback.onNotifyFailure(new BleException("notify failed: " + uuidService + " " + uuidNotify));
                    return;
                }
                link.hud.link(new StandInHud.Link() {
                    @Override
                    public void send(final byte[] data) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCharacteristicChanged(data);
                            }
                        });
                    }
                });
                callback.onNotifySuccess();
            }
        });
    }

    /**
     * The whole array reaches the HUD in one piece and onWriteSuccess reports 1 of 1. FastBle's
     * write by default splits data into 20-byte packets and reports each one.
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        Link link = device == null ? null : links.get(device.getMac());
        final boolean written = link != null && StandInHud.SERVICE_UUID.equals(uuidService) && StandInHud.WRITE_UUID.equals(uuidWrite);
        if (written) {
            link.hud.receive(data);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (written) {
                    callback.onWriteSuccess(1, 1, data);
                } else {
                    callback.onWriteFailure(new BleException("write failed"));
                }
            }
        });
    }

    public boolean isConnected(String mac) {
        return links.containsKey(mac);
    }

    public void disconnectAllDevice() {
        for (String mac : links.keySet()) {
            drop(mac, true);
        }
    }

    /** The link to mac ends: active when the phone ended it, not when the HUD went away. */
    public void drop(String mac, final boolean active) {
        final Link link = links.remove(mac);
        if (link != null) {
            link.hud.link(null);
            main.post(new Runnable() {
                @Override
                public void run() {
                    link.callback.onDisConnected(active, link.device, null, 0);
                }
            });
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    private static class Link {
        final StandInHud hud;
        final BleGattCallback callback;
        final BleDevice device;

        Link(StandInHud hud, BleGattCallback callback) {
            this.hud = hud;
            this.callback = callback;
            this.device = new BleDevice(hud.name, hud.mac);
        }
    }
}
