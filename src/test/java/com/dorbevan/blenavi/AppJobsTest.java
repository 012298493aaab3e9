/*
 * Robolectric tests that drive the app from the outside. Each test builds MainActivity, sends
 * broadcasts or starts BleNaviService, then checks what StandInHud received, what PrefProvider
 * stored and what the screen shows. Phone.setUp resets the shared singletons before every test.
 * HUD traffic crosses background threads, so Phone.until polls while letting both real time and
 * main-looper time pass. Frames sent to the HUD are checked through the printed text that
 * Phone.printed captures.
 */
package com.dorbevan.blenavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.dorbevan.blenavi.hud.BleHudManager;
import com.pelrovan.hudble.HUDBluetoothSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInHud;

/** One test a job of the app, through MainApp, MainActivity, the receivers and BleNaviService. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so manager state and captured output from an earlier test do not
     * carry over.
     */
    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /**
     * Checks the startup wiring only: the application must be a MainApp, the SDK singleton must
     * exist, and at least one receiver for ACTION_STATE_CHANGED must be a BlueTurnOnReceiver.
     */
    @Test
    public void appStartRegistersBluetoothReceiverAndInitialisesTheSdk() {
        assertTrue(app instanceof MainApp);
        assertNotNull(HUDBluetoothSDK.getInstance());
        boolean registered = false;
        // Other receivers may share the action; the |= keeps registered true once a match is
        // found.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED))) {
            registered |= receiver instanceof BlueTurnOnReceiver;
        }
        assertTrue(registered);
    }

    /**
     * With Bluetooth off, the screen must first request fine location, show the connection status
     * and 0 % speed, and offer a dialog whose positive button turns Bluetooth on. Once the
     * permission is granted, it must start BleNaviService.
     */
    @Test
    public void mainScreenAsksForLocationAndOffersBluetooth() {
        Phone.bluetooth(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.findViewById(R.id.connectStatusShow).isShown());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The click goes through AlertDialog's button wrapper, which runs the screen's listener
        // and then dismisses, so both effects are checked.
        dialog.findViewById(R.id.btn_pos).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(dialog.isShowing());

        // Granting in the shadow and then calling onRequestPermissionsResult by hand does the
        // system's part of the permission flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BleNaviService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * One tap on the bright option must send light 1 to the HUD, save 1, turn that option's text
     * white and show the success toast.
     */
    @Test
    public void brightnessTapSetsTheHudSavesAndRedraws() throws Exception {
        StandInHud hud = Phone.connect("CMTHUD-B", "AA:00:00:00:00:03");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(activity.findViewById(R.id.rgLightBright));
        // The value reaches the HUD asynchronously, so it is polled for up to 2 s.
        assertTrue(Phone.until(() -> hud.light == 1, 2000));
        assertEquals(1, PrefProvider.Companion.getBleHudLight(app));
        assertEquals(app.getColor(R.color.white), ((TextView) activity.findViewById(R.id.rgLightBright)).getCurrentTextColor());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One tap on speedAdd from 0 % saves 2 and shows 2 %, while the HUD gets level 5. The shown
     * percent and the device level are different scales: the rules test pins -8, -6, 0 and 4 % to
     * levels 0, 1, 4 and 6, one level for every 2 %.
     */
    @Test
    public void speedTapSendsTheDeviceLevelAndSavesThePercentage() throws Exception {
        StandInHud hud = Phone.connect("CMTHUD-S", "AA:00:00:00:00:04");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(activity.findViewById(R.id.speedAdd));
        assertTrue(Phone.until(() -> hud.speedCorrection == 5, 2000));
        assertEquals(2, PrefProvider.Companion.getBleHudSpeed(app));
        assertEquals("2%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());
    }

    /**
     * Switching minimalist on must send obdModel 2, save the style, disable the instant-oil switch
     * and grey the water-temperature label. Switching it off and tapping the water switch must
     * give obdModel 0 and waterOil 1, with water temperature saved as hidden.
     */
    @Test
    public void minimalistSwitchSetsObdModelAndGreysTheOthers() throws Exception {
        StandInHud hud = Phone.connect("CMTHUD-M", "AA:00:00:00:00:05");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat minimalist = activity.findViewById(R.id.switchMinimalist);
        Phone.tap(minimalist);
        assertTrue(minimalist.isChecked());
        assertTrue(Phone.until(() -> hud.obdModel == 2, 2000));
        assertTrue(PrefProvider.Companion.getMinimalistStyle(app));
        assertFalse(activity.findViewById(R.id.switchInstantOil).isEnabled());
        assertEquals(app.getColor(R.color.color_999999), ((TextView) activity.findViewById(R.id.tvWaterTemp)).getCurrentTextColor());

        Phone.tap(minimalist);
        Phone.tap(activity.findViewById(R.id.switchWaterTemp));
        // Both values are awaited in one condition, so a partial update cannot satisfy the check.
        assertTrue(Phone.until(() -> hud.obdModel == 0 && hud.waterOil == 1, 2000));
        assertFalse(PrefProvider.Companion.isShowWaterTemp(app));
    }

    /**
     * Auto-start is on at first. Turning it off must be saved and must stop ACTION_BOOT_COMPLETED
     * from starting BleNaviService; turning it back on must let the next boot broadcast start it.
     */
    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat autoStart = activity.findViewById(R.id.switchAutoStart);
        assertTrue(autoStart.isChecked());
        autoStart.performClick();
        assertFalse(PrefProvider.Companion.getAutoStart(app));
        // getNextStartedService pops the queue, so this loop empties it and only starts caused by
        // the boot broadcast remain to be seen.
        while (shadowOf(app).getNextStartedService() != null) {
            // the screen's own start
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it is idled before the start queue is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        autoStart.performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BleNaviService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Phone.connect has already waited for the link, so the test checks only the connect status
     * and the stored MAC and name.
     */
    @Test
    public void serviceFindsConnectsAndStoresTheHud() throws Exception {
        Phone.connect("C2-BT1-X", "AA:00:00:00:00:07");
        assertTrue(BleHudManager.Companion.getInstance().getConnectStatus());
        assertEquals("AA:00:00:00:00:07", PrefProvider.Companion.getDeviceMac(app));
        assertEquals("C2-BT1-X", PrefProvider.Companion.getDeviceName(app));
    }

    /**
     * With Bluetooth off, startSearchOrConnect must ask for ACTION_REQUEST_ENABLE instead of
     * scanning. The later STATE_ON broadcast, through BlueTurnOnReceiver, must start the search
     * that connects to the HUD.
     */
    @Test
    public void bluetoothTurningOnStartsTheSearch() throws Exception {
        Phone.bluetooth(false);
        StandInHud.add("CMTHUD-O", "AA:00:00:00:00:08");
        BleHudManager.Companion.getInstance().startSearchOrConnect();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        // The adapter is turned on before the broadcast, so the search it triggers finds Bluetooth
        // enabled.
        Phone.bluetooth(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Phone.until(() -> BleHudManager.Companion.getInstance().getConnectStatus(), 3000));
    }

    /**
     * Stored light 2 and speed -4 % must overwrite the HUD's values on connect. The HUD's own
     * waterOil 1 must flow back into the app: instant oil saved as shown, water temperature hidden
     * and its switch unchecked. -4 % reaches the HUD as level 2, one level for every 2 % above
     * level 4 at 0 %.
     */
    @Test
    public void connectSyncsSettingsLocalBrightnessAndSpeedWin() throws Exception {
        PrefProvider.Companion.setBleHudLight(app, 2);
        PrefProvider.Companion.setBleHudSpeed(app, -4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInHud.add("CMTHUD-C", "AA:00:00:00:00:09").waterOil = 1;
        StandInHud hud = Phone.connect("CMTHUD-C", "AA:00:00:00:00:09");
        assertTrue(Phone.until(() -> hud.light == 2 && hud.speedCorrection == 2, 2000));
        assertTrue(PrefProvider.Companion.isShowInstantOil(app));
        assertFalse(PrefProvider.Companion.isShowWaterTemp(app));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switchWaterTemp)).isChecked());
        assertEquals("-4%", ((TextView) activity.findViewById(R.id.tvSpeed)).getText().toString());
    }

    /**
     * A 10001 guide-info broadcast, then a 13019 safe-driving broadcast, both sent to the action
     * BleNaviService registers for, must each produce the listed frames at the HUD.
     */
    @Test
    public void guideInfoBroadcastReachesTheHud() throws Exception {
        Phone.connect("CMTHUD-N", "AA:00:00:00:00:10");
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10001)
                .putExtra("ROUTE_REMAIN_TIME", 3725).putExtra("ROUTE_REMAIN_DIS", 12345).putExtra("ICON", 2)
                .putExtra("SEG_REMAIN_DIS", 30).putExtra("NEXT_ROAD_NAME", "A"));
        // Each frame is awaited on its own with contains, so the order in which frames arrive is
        // not checked.
        assertTrue(Phone.until(() -> Phone.printed().contains("got 07 09 | 01 02 00 7B"), 3000));
        assertTrue(Phone.until(() -> Phone.printed().contains("got 07 05 | 01"), 3000));
        assertTrue(Phone.until(() -> Phone.printed().contains("got 07 01 | 00 1A 00 1E 01"), 3000));
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 13019)
                .putExtra("EXTRA_SAFEDRIVING_DISPLAY", true).putExtra("EXTRA_SAFEDRIVING_TYPE", 13));
        assertTrue(Phone.until(() -> Phone.printed().contains("got 07 07 | 00 12 00 01"), 3000));
    }
}
