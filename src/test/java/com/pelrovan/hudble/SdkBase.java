/*
 * Shared fixture for the SDK tests. setUp gives each test the HUDBluetoothSDK singleton with a
 * config listener that appends every callback to calls. link() connects the SDK to a StandInHud at
 * MAC. The wait helpers poll calls or Phone.printed() through Phone.until. Tests call link() first
 * whenever they need a connected HUD.
 */
package com.pelrovan.hudble;

import static org.junit.Assert.assertTrue;

import com.dorbevan.blenavi.Phone;
import com.pelrovan.hudble.ble.OnHUDConfigListener;
import com.pelrovan.hudble.ble.OnHUDConnectListener;

import org.junit.Before;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInHud;

/** Test helper for the SDK: a listener that records, a linked stand-in HUD, firmware files. */
abstract class SdkBase {
    static final String MAC = "BB:00:00:00:00:01";
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    HUDBluetoothSDK sdk;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        sdk = HUDBluetoothSDK.getInstance();
        sdk.setOnHUDConfigListener(Phone.listener(OnHUDConfigListener.class, calls));
    }

    StandInHud link() throws Exception {
        Phone.bluetooth(true);
        StandInHud hud = StandInHud.add("CMTHUD-T", MAC);
        sdk.connectHUD(MAC, 10000, 3, Phone.listener(OnHUDConnectListener.class, calls));
        // Connecting counts only once the HUD has also reported version 258, which is main 1 * 256
        // + minor 2, shown as 1.02.
        assertTrue(Phone.until(() -> calls.contains("onConnectSuccess[]") && calls.contains("onDeviceVersion[258, 1.02]"), 8000));
        return hud;
    }

    boolean called(String call) throws Exception {
        return Phone.until(() -> calls.contains(call), 5000);
    }

    boolean hudGot(String frame) throws Exception {
        return Phone.until(() -> Phone.printed().contains("HUD " + MAC + ": got " + frame), 5000);
    }

    /** A firmware file whose header gives version main.minor (bytes 8, 9) and id (byte 10). */
    static File firmware(String folder, String name, int main, int minor, int id, int size) throws Exception {
        File dir = new File("target", folder);
        dir.mkdirs();
        // Filler bytes are i * 7 cut to a byte. size must be at least 11, because bytes 8 to 10
        // are overwritten and a smaller array throws ArrayIndexOutOfBoundsException.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        data[8] = (byte) main;
        data[9] = (byte) minor;
        data[10] = (byte) id;
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }
}
