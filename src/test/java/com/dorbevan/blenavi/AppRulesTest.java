/*
 * Robolectric tests for the mappings and edge rules the app's jobs rest on. They cover conversion
 * functions checked by value, NaviInfo merging partial updates, which navigation broadcasts yield
 * which HUD frames, the bounds of the speed setting, when Bluetooth is requested, the
 * retry-then-forget policy for a stored MAC, and the name filter on scans. Looper time moves with
 * idleFor or Phone.run, so retry delays of minutes pass without real waiting.
 */
package com.dorbevan.blenavi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorbevan.blenavi.hud.BleHudManager;
import com.dorbevan.blenavi.navi.DriveWayInfoKt;
import com.dorbevan.blenavi.navi.NaviInfo;
import com.dorbevan.blenavi.navi.SafeDrivingInfoKt;
import com.dorbevan.blenavi.utils.UtilsKt;
import com.pelrovan.hudble.utils.HudDeviceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInHud;

/** The rules the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton in every test; Phone.setUp resets its fields rather than creating a new
     * one.
     */
    private final BleHudManager manager = BleHudManager.Companion.getInstance();

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /**
     * Each assertion joins several results into one string, so a mismatch shows them all. Lane
     * codes 0, 20, 50, 60 and -1 give 255, 1, 255, 1 and 255. Unknown safe-driving type 99 gives
     * -1. Percents -8 to 4 give device levels 0 to 6, while 5 gives 0, and level 9 shows as 0.
     */
    @Test
    public void laneIconSpeedAndSafeDrivingMappings() {
        assertEquals("255 1 255 1 255", DriveWayInfoKt.parseDriveWay(0) + " " + DriveWayInfoKt.parseDriveWay(20) + " "
                + DriveWayInfoKt.parseDriveWay(50) + " " + DriveWayInfoKt.parseDriveWay(60) + " " + DriveWayInfoKt.parseDriveWay(-1));
        assertEquals("18 11 20 -1", SafeDrivingInfoKt.parseSafeDrivingIcon(13) + " " + SafeDrivingInfoKt.parseSafeDrivingIcon(24) + " "
                + SafeDrivingInfoKt.parseSafeDrivingIcon(53) + " " + SafeDrivingInfoKt.parseSafeDrivingIcon(99));
        assertEquals("0 1 4 6 0", UtilsKt.convertToDeviceSpeed(-8) + " " + UtilsKt.convertToDeviceSpeed(-6) + " "
                + UtilsKt.convertToDeviceSpeed(0) + " " + UtilsKt.convertToDeviceSpeed(4) + " " + UtilsKt.convertToDeviceSpeed(5));
        assertEquals("-8 -4 0 4 0", UtilsKt.convertToShowSpeed(0) + " " + UtilsKt.convertToShowSpeed(2) + " "
                + UtilsKt.convertToShowSpeed(4) + " " + UtilsKt.convertToShowSpeed(6) + " " + UtilsKt.convertToShowSpeed(9));
        // Here getLaneData returns twelve slots: the six input codes become 1, 2, 3, 4, 6 and 6,
        // and the rest stay 0.
        assertArrayEquals(new int[]{1, 2, 3, 4, 6, 6, 0, 0, 0, 0, 0, 0}, HudDeviceData.getLaneData(new int[]{0, 1, 3, 5, 21, 2}));
        // Text with no entry in the lookup gives -1.
        assertEquals("13 19 16 -1", HudDeviceData.getTrafficIconWithString("右侧车道变窄") + " " + HudDeviceData.getTrafficIconWithString("前方拥堵")
                + " " + HudDeviceData.getTrafficIconWithString("左侧汇入") + " " + HudDeviceData.getTrafficIconWithString("直行"));
    }

    /**
     * An update overwrites only the extras it carries: SEG_REMAIN_DIS becomes 10, while ICON 2 and
     * NEXT_ROAD_NAME A stay. CUR_SPEED sent as a String is not read as the speed, which stays 0.
     * An extra that is present but null does replace the name.
     */
    @Test
    public void guideInfoKeepsFieldsThatAnUpdateLacks() {
        NaviInfo info = new NaviInfo();
        info.parseNaviInfo(new Intent().putExtra("ICON", 2).putExtra("SEG_REMAIN_DIS", 30).putExtra("NEXT_ROAD_NAME", "A"));
        info.parseNaviInfo(new Intent().putExtra("SEG_REMAIN_DIS", 10).putExtra("CUR_SPEED", "fast"));
        assertEquals("2 10 A 0", info.getIconID() + " " + info.getNextStepDist() + " " + info.getNextRoadName() + " " + info.getCurrentSpeed());
        info.parseNaviInfo(new Intent().putExtra("NEXT_ROAD_NAME", (String) null));
        assertNull(info.getNextRoadName());
    }

    /**
     * One connected HUD gets guide info with a camera and speeding, a lane broadcast with lanes
     * disabled, a safe-driving broadcast with display false, and a 10019 state broadcast. Every
     * listed frame must arrive, and no 07 07 frame may, so a hidden safe-driving warning sends
     * nothing.
     */
    @Test
    public void navigationRulesForTurnsCamerasSpeedingAndLanes() throws Exception {
        Phone.connect("CMTHUD-R", "AA:00:00:00:00:21");
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10001).putExtra("SEG_REMAIN_DIS", 80)
                .putExtra("ICON", 9).putExtra("CAMERA_TYPE", 1).putExtra("CAMERA_DIST", 200).putExtra("CAMERA_SPEED", 60).putExtra("CUR_SPEED", 70));
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 13012)
                .putExtra("EXTRA_DRIVE_WAY", "{\"drive_way_enabled\":\"false\"}"));
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 13019)
                .putExtra("EXTRA_SAFEDRIVING_DISPLAY", false).putExtra("EXTRA_SAFEDRIVING_TYPE", 13));
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10019).putExtra("EXTRA_STATE", 9));
        for (String frame : new String[]{"07 01 | 00 30 00 50 00", "07 03 | 01 00 C8", "07 02 | 04", "07 08 | 00 00 01 00",
                "07 04 | 00 00 00 00 00 00 00 00 00 00 00 00", "07 05 | 00"}) {
            // The frame text is the assertion message, so a failure names the missing frame.
            assertTrue(frame, Phone.until(() -> Phone.printed().contains("got " + frame), 3000));
        }
        assertFalse(Phone.printed().contains("got 07 07"));
    }

    /**
     * Taps before any HUD link change nothing: light stays 0, speed stays 0 %, and no toast
     * appears. After connecting with 4 % stored, level 6 at the HUD, one add is refused, and the
     * reduce taps stop at -8 %, level 0. Splitting on the frame header gives one more piece than
     * there are frames, so 8 pieces means 7 frames.
     */
    @Test
    public void speedStaysWithinMinusEightAndFourAndTapsWaitForTheLink() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(activity.findViewById(R.id.rgLightSoft));
        Phone.tap(activity.findViewById(R.id.speedAdd));
        assertEquals(0, PrefProvider.Companion.getBleHudLight(app));
        assertEquals("0%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());
        assertNull(ShadowToast.getLatestToast());

        PrefProvider.Companion.setBleHudSpeed(app, 4);
        StandInHud hud = Phone.connect("CMTHUD-L", "AA:00:00:00:00:22");
        assertTrue(Phone.until(() -> hud.speedCorrection == 6, 2000));
        Phone.tap(activity.findViewById(R.id.speedAdd));
        assertEquals("4%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());
        // Seven steps of 2 % from 4 % would reach -10 %, so the last tap must be refused at -8 %.
        for (int i = 0; i < 7; i++) {
            Phone.tap(activity.findViewById(R.id.speedReduce));
        }
        assertEquals("-8%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());
        assertTrue(Phone.until(() -> hud.speedCorrection == 0, 3000));
        assertEquals(-8, PrefProvider.Companion.getBleHudSpeed(app));
        // one frame from the sync, six from the reduce taps; none from the taps at 4 % and -8 %
        assertEquals(8, Phone.printed().split("got 08 07").length);
    }

    /**
     * The negative button must close the dialog and leave the adapter off.
     */
    @Test
    public void cancelLeavesBluetoothOff() {
        Phone.bluetooth(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_neg).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * While MainActivity is on top and Bluetooth is off, startSearchOrConnect must not start an
     * enable request. Six seconds of looper time must also print no MSG_CHECK_BLE_OPEN.
     */
    @Test
    public void bluetoothIsRequestedOnlyWhenTheMainScreenIsNotOnTop() throws Exception {
        Phone.bluetooth(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Pops every activity started so far, so the next check sees only what
        // startSearchOrConnect starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the permission request
        }
        manager.startSearchOrConnect();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(Phone.printed().contains("MSG_CHECK_BLE_OPEN"));
    }

    /**
     * A stored MAC that no HUD answers must still be stored after 215 s and cleared within the
     * next 10 s. After that the manager scans and connects to a newly added HUD.
     */
    @Test
    public void storedHudIsRetriedThenForgottenForAScan() throws Exception {
        Phone.bluetooth(true);
        PrefProvider.Companion.setDeviceMac(app, "AA:00:00:00:00:23");
        manager.startSearchOrConnect();
        // each connect tries 4 times for 10 s; retries after 0.5 s, 30 s and 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(215));
        assertEquals("AA:00:00:00:00:23", PrefProvider.Companion.getDeviceMac(app));
        // By the timings above, the last attempt ends at 40 + 0.5 + 40 + 30 + 40 + 30 + 40 = 220.5
        // s, between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", PrefProvider.Companion.getDeviceMac(app));
        StandInHud.add("CMTHUD-F", "AA:00:00:00:00:24");
        assertTrue(Phone.until(() -> manager.getConnectStatus(), 3000));
    }

    /**
     * Scan results pass two filters. PHONE is never reported. XHUD-9 is reported but not
     * connected. C2-BT1-Y, added later, is connected and its MAC stored.
     */
    @Test
    public void scanTakesOnlyHudNamesTheAppKnows() throws Exception {
        Phone.bluetooth(true);
        StandInHud.add("XHUD-9", "AA:00:00:00:00:25");
        StandInHud.add("PHONE", "AA:00:00:00:00:26");
        manager.startSearchOrConnect();
        // Gives the scan 2 s to report before checking that nothing connected.
        Phone.run(2000);
        assertFalse(manager.getConnectStatus());
        assertTrue(Phone.printed().contains("onSearchResult：XHUD-9"));
        assertFalse(Phone.printed().contains("onSearchResult：PHONE"));
        StandInHud.add("C2-BT1-Y", "AA:00:00:00:00:27");
        assertTrue(Phone.until(() -> manager.getConnectStatus(), 3000));
        assertEquals("AA:00:00:00:00:27", PrefProvider.Companion.getDeviceMac(app));
    }
}
