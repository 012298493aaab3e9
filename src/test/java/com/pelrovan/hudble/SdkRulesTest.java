/*
 * Checks the edge rules behind the SDK jobs against a connected StandInHud. It covers how long,
 * empty or out-of-range values are framed, which firmware files are refused, that a stopped update
 * resumes, that OBD replies are cut into frames, and which codes CheckDevice reports for vendor
 * answers. Results are read from the HUD's printed frames and the recorded callback strings.
 */
package com.pelrovan.hudble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.blenavi.Phone;
import com.pelrovan.hudble.net.CheckDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.StandInHud;

/** The rules the SDK jobs rest on: frames, firmware checks and resume, OBD splitting, vendor answers. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest extends SdkBase {

    @Test
    public void framesKeepLengthsBucketsAndRoundingThroughChunks() throws Exception {
        link();
        sdk.actionRoudName("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
        sdk.actionRoudName(new String(new char[300]).replace('\0', 'x'));
        sdk.actionSpeedLimit(0);
        sdk.actionSpeedLimit(120);
        sdk.actionTimeAndDistance(0, 5, 12350);
        sdk.actionLane(null);
        // The 30-character name goes out whole with length byte 1E = 30, while the 300-character
        // one has its length byte capped at FF.
        assertTrue(hudGot("07 06 | 1E 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 51 52 53 54 55 56 57 58 59 5A 30 31 32 33"));
        assertTrue(hudGot("07 06 | FF 78"));
        assertTrue(hudGot("07 02 | 00"));
        // Speed limits go out as bucket numbers: 0 gives 00 and 120 gives 0A.
        assertTrue(hudGot("07 02 | 0A"));
        // 12350 gives 0x7C = 124, where 12345 gives 0x7B = 123, so the distance is rounded half up
        // to hundreds.
        assertTrue(hudGot("07 09 | 00 05 00 7C"));
        // Null lanes still send a frame, with twelve zero bytes.
        assertTrue(hudGot("07 04 | 00 00 00 00 00 00 00 00 00 00 00 00"));
        assertFalse(Phone.printed().contains("dropped"));
    }

    @Test
    public void firmwareIsRefusedForAnotherIdOrTheSameVersionAndResumesAfterAStop() throws Exception {
        StandInHud hud = link();
        sdk.startUpdate(firmware("hud-updates", "fw-other.bin", 1, 5, 3, 40).getPath());
        // Id 3 against the HUD's id 2 is refused with -13; version 1.02, the HUD's own version, is
        // refused with -12.
        assertTrue(called("onUpdataError[-13]"));
        sdk.startUpdate(firmware("hud-updates", "fw-same.bin", 1, 2, 2, 40).getPath());
        assertTrue(called("onUpdataError[-12]"));

        String path = firmware("hud-updates", "fw-big.bin", 1, 8, 2, 400).getPath();
        sdk.startUpdate(path);
        assertTrue(Phone.until(() -> calls.contains("onUpdataProgress[20.0]"), 10000));
        sdk.stopUpdate();
        Phone.run(500);
        // split(...).length is one more than the number of 0B 01 frames printed so far. An
        // unchanged count after the second startUpdate shows the update resumed instead of
        // starting again.
        int starts = Phone.printed().split("got 0B 01").length;
        sdk.startUpdate(path);
        assertTrue(Phone.until(() -> calls.contains("onUpdataSuccess[]"), 20000));
        assertEquals(starts, Phone.printed().split("got 0B 01").length);
        assertEquals(8, hud.versionMinor);
    }

    @Test
    public void obdRepliesAreSplitIntoFramesBeforeGoingToTheHud() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    in.read(new byte[64]);
                    // noise, a whole frame and half of the next, a frame with a bad end
                    out.write(new byte[]{0x11, (byte) 0xFA, (byte) 0xFA, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x41, 0, (byte) 0xFB,
                            (byte) 0xFA, (byte) 0xFA, 0, 0, 0, 0, 0, 0, 0, 0});
                    out.flush();
                    Thread.sleep(300);
                    // This write completes the frame begun at the end of the first write, giving
                    // nine zeros then 01 42 00 FB, so frames must be joined across socket reads.
                    out.write(new byte[]{0, 1, 0x42, 0, (byte) 0xFB});
                    out.flush();
                    // The socket stays open while the test waits.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            StandInHud hud = link();
            hud.obd("127.0.0.1", server.getLocalPort(), new byte[]{1});
            assertTrue(hudGot("10 02 | 00 15 7F 00 00 01"));
            Phone.run(1000);
            String printed = Phone.printed();
            assertTrue(printed.contains("00 00 00 00 00 00 00 00 00 01 41 00 FB"));
            assertTrue(printed.contains("00 00 00 00 00 00 00 00 00 01 42 00 FB"));
            // Splitting on got 10 02 yields 3 pieces, so exactly two such frames reached the HUD.
            assertEquals(3, printed.split("got 10 02").length);
        }
    }

    @Test
    public void vendorAnswersReachTheListener() throws Exception {
        CheckDevice check = new CheckDevice(RuntimeEnvironment.getApplication(), MAC);
        check.setOnNetConnectListener(Phone.listener(CheckDevice.OnNetConnectListener.class, calls));
        check.checkDevice("SN1", 0);
        assertTrue(Phone.until(() -> calls.stream().anyMatch(c -> c.startsWith("onConnectError[-5, -5, {") && c.contains("errorCode=101")), 5000));
        check.downUpdata(1, "9.99", 2, 1);
        assertTrue(called("onConnectSuccess[9, null, null]"));
        check.changeDeviceStatus("SN1", 0);
        assertTrue(called("onConnectSuccess[-7, SN1, null]"));
        String server = System.getProperty("hudble.server");
        // Nothing is expected to listen on loopback port 1, and CheckDevice reports the failed
        // download as -8.
        System.setProperty("hudble.server", "http://127.0.0.1:1");
        try {
            check.downUpdata(1, "1.00", 2, 1);
            assertTrue(called("onConnectSuccess[-8, -8, null]"));
        } finally {
            System.setProperty("hudble.server", server);
        }
    }
}
