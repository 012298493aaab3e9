/*
 * Drives each public job of HUDBluetoothSDK against a StandInHud and checks the result two ways.
 * One is the callback strings the listeners append to calls; the other is the HUD's own fields or
 * the frames it prints as received. Most tests begin with link(), so they run on a connected HUD
 * at version 1.02. The vendor-side tests use CheckDevice directly, and the OBD test uses an
 * ObdServer.
 */
package com.pelrovan.hudble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.blenavi.Phone;
import com.pelrovan.hudble.ble.OnHUDSearchListener;
import com.pelrovan.hudble.net.CheckDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.ObdServer;
import standin.StandInHud;

/** One test a job of the HUD SDK, through HUDBluetoothSDK and the stand-in HUD behind FastBle. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest extends SdkBase {
    @Test
    public void scanConnectDisconnectAndStatus() throws Exception {
        // Bluetooth starts off here, so the scan and the connect depend on openBluetooth having
        // turned it on.
        assertFalse(sdk.bleIsEnabled());
        sdk.openBluetooth();
        assertTrue(sdk.bleIsEnabled());
        StandInHud.add("CMTHUD-T", MAC);
        sdk.startScanLe(1000, Phone.listener(OnHUDSearchListener.class, calls));
        // A search result must be the first recorded call, within 500 ms of a scan given 1000 ms;
        // onSearchStopped follows when that time runs out.
        assertTrue(Phone.until(() -> calls.size() > 0 && calls.get(0).startsWith("onSearchResult"), 500));
        assertTrue(called("onSearchStopped[]"));
        assertFalse(sdk.getConnectStatus());
        link();
        assertTrue(sdk.getConnectStatus());
        sdk.disconnectHUD();
        assertTrue(called("onConnectError[0]"));
        assertFalse(sdk.getConnectStatus());
    }

    @Test
    public void deviceSettingsReachTheHudAndResetRestoresThem() throws Exception {
        StandInHud hud = link();
        sdk.setLight(2);
        sdk.setVolume(7);
        sdk.setAutoLight(true);
        sdk.setDeviceAngle(3);
        sdk.showSpeedRemind(1, 0, 1, 1);
        sdk.setSpeedCorrection(6);
        sdk.setWaterAndInstantOil(1, 0);
        sdk.setObdModel(1);
        sdk.setShowModelToDevice(1, 0, 1);
        sdk.setDeviceSetting(1, 2, 3);
        sdk.setTime(8, 30);
        sdk.setODBUpload(1);
        // setODBUpload is sent last, so waiting for its value lets the earlier settings arrive
        // before the fields are compared.
        assertTrue(Phone.until(() -> hud.obdUpload == 1, 5000));
        // The expected 13 for showSpeedRemind(1, 0, 1, 1) and 5 for setShowModelToDevice(1, 0, 1)
        // read as the arguments packed into bits from bit 0 up: 1 + 4 + 8 and 1 + 4.
        assertEquals(Arrays.asList(2, 7, 1, 3, 13, 6, 1, 1, 5, 8, 30), Arrays.asList(hud.light, hud.volume, hud.autoLight,
                hud.angle, hud.speedRemind, hud.speedCorrection, hud.waterOil, hud.obdModel, hud.showModel, hud.hour, hud.minute));
        assertEquals("[1, 2, 3, 0]", Arrays.toString(hud.deviceSetting));
        sdk.resetHUD();
        // After resetHUD, the HUD is back at volume 5 and light 0, the volume it also has right
        // after link().
        assertTrue(Phone.until(() -> hud.volume == 5 && hud.light == 0, 5000));
        sdk.reboot();
        assertTrue(Phone.until(() -> !sdk.getConnectStatus(), 5000));
        // After reboot the link drops and then comes back without another connectHUD call.
        assertTrue(Phone.until(() -> sdk.getConnectStatus(), 15000));
    }

    @Test
    public void deviceInformationComesBackThroughTheListener() throws Exception {
        StandInHud hud = link();
        // The id ends in the MAC's hex digits. onODBInfo carries the id's last 11 characters
        // together with 256, which is 0x0100.
        assertTrue(calls.contains("onDeviceId[485544000000BB0000000001]"));
        assertTrue(called("onODBInfo[B0000000001, 256]"));
        hud.light = 2;
        sdk.getHUDConfig();
        assertTrue(Phone.until(() -> calls.stream().anyMatch(c -> c.startsWith("onDeviceConfig[HUDConfig{light=2, volume=5")), 5000));
        // Clearing removes the version reported during link(), so the wait below sees only the
        // answer to getDeviceVersion.
        calls.clear();
        sdk.getDeviceVersion();
        assertTrue(called("onDeviceVersion[258, 1.02]"));
    }

    @Test
    public void navigationDisplayFramesReachTheHud() throws Exception {
        link();
        sdk.startNavi();
        sdk.actionTurn(2, "左转", 30, true);
        sdk.actionRoudName("AB");
        sdk.actionLane(new int[]{0, 1});
        sdk.actionCamera(300, true);
        sdk.actionSpeedLimit(65);
        sdk.actionTwinkle(1, 0);
        sdk.actionRoadCondition(17, 1);
        sdk.actionTimeAndDistance(1, 2, 12345);
        sdk.sendGPSMessageWithDate(39.9, 116.4, 40, 60.5f);
        sdk.stopNavi();
        // Each frame is written as command bytes, a bar, then payload bytes. For example,
        // actionCamera(300, true) gives 01 01 2C, where 0x012C = 300. actionRoadCondition(17, 1)
        // gives 0x11 = 17. The distance 12345 goes out as 0x7B = 123, in hundreds.
        for (String frame : new String[]{"07 05 | 01", "07 01 | 00 1A 00 1E 01 00 00 00 00", "07 06 | 02 41 42",
                "07 04 | 01 02 00", "07 03 | 01 01 2C", "07 02 | 05", "07 08 | 00 00 01 00", "07 07 | 00 11 00 01",
                "07 09 | 01 02 00 7B", "10 04 | 01", "07 05 | 00"}) {
            assertTrue(frame, hudGot(frame));
        }
        assertEquals(17, sdk.getTrafficIconWithString("前方道路施工"));
    }

    @Test
    public void messagesReachTheHud() throws Exception {
        link();
        sdk.haveCall(true, "10086");
        sdk.haveCall(false, "10086");
        sdk.setShortMessage("晚上见");
        sdk.showMessage("");
        assertTrue(hudGot("09 05 | 31 30 30 38 36"));
        assertTrue(hudGot("09 00 |"));
        assertTrue(hudGot("0F 06 | CD ED C9 CF BC FB"));
        assertTrue(hudGot("0F 00 |"));
    }

    @Test
    public void firmwareUpdateSucceedsAndChangesTheHudVersion() throws Exception {
        StandInHud hud = link();
        String path = firmware("hud-updates", "fw-105.bin", 1, 5, 2, 40).getPath();
        // The version comes from header bytes 8 and 9 of the file: 1 and 5 give 1.05.
        assertEquals("1.05", sdk.getFileVersion(path));
        sdk.startUpdate(path);
        assertTrue(called("onUpdataSuccess[]"));
        assertEquals(5, hud.versionMinor);
        // The HUD's minor version is now 5, so it reports 261 = 1 * 256 + 5.
        assertTrue(called("onDeviceVersion[261, 1.05]"));
        sdk.checkUpdataCode();
        assertTrue(hudGot("0B 04"));
    }

    @Test
    public void deviceCheckOnConnectIsRefusedByTheVendor() throws Exception {
        link();
        // Connecting alone starts the vendor check, which answers -5 with error 101.
        assertTrue(called("onDeviceType[2, -5, 101, device not certified]"));
        sdk.changeHUDStatus();
        assertTrue(called("onUpdataDeviceTypeError[]"));
    }

    @Test
    public void firmwareReleaseIsDownloadedFromTheVendor() throws Exception {
        File newer = firmware("hud-firmware", "release-107.bin", 1, 7, 2, 50);
        firmware("hud-firmware", "release-106.bin", 1, 6, 2, 50);
        CheckDevice check = new CheckDevice(RuntimeEnvironment.getApplication(), MAC);
        check.setOnNetConnectListener(Phone.listener(CheckDevice.OnNetConnectListener.class, calls));
        check.downUpdata(1, "1.02", 2, 1);
        assertTrue(Phone.until(() -> calls.stream().anyMatch(c -> c.startsWith("onConnectSuccess[8, ")), 5000));
        // The path is the middle argument of the code-8 success, read from calls.get(0), so that
        // success must be the first recorded call; of files 1.06 and 1.07, the 1.07 one must be
        // the one downloaded.
        String path = calls.get(0).replaceAll("onConnectSuccess\\[8, (.*), null]", "$1");
        assertTrue(path.endsWith("release-107.bin"));
        assertTrue(Arrays.equals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void obdDataGoesToTheServerAndTheReplyBackToTheHud() throws Exception {
        ObdServer server = new ObdServer(0);
        try {
            StandInHud hud = link();
            // each goes out once
            hud.obd("127.0.0.1", server.port(), new byte[]{1, 2, 3});
            hud.obd("127.0.0.1", server.port(), new byte[]{4, 5, 6});
            Pattern got = Pattern.compile("OBD server: got (\\w+)");
            // The payloads the server logs, joined in order, must spell 010203040506, so each
            // forward reached it exactly once and in order.
            assertTrue(Phone.until(() -> got.matcher(Phone.printed()).results().map(r -> r.group(1))
                    .collect(Collectors.joining()).equals("010203040506"), 5000));
            assertTrue(hudGot("10 02 | 00 1"));
        } finally {
            server.stop();
        }
    }
}
