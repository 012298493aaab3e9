/*
 * Feeds BleRead raw notification chunks built by frame() and compares the listener calls it
 * records, in order, with the expected answers. The tests cover framing and checks, field parsing,
 * and the length rules of OBD forward packets.
 */
package com.pelrovan.hudble.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.blenavi.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** BleRead: cutting packets out of chunks, checks, and parsing the HUD's answers. */
@RunWith(RobolectricTestRunner.class)
public class BleReadTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final BleRead read = new BleRead("CC:00:00:00:00:01");

    {
        read.setOnDeviceReadListener(Phone.listener(OnDeviceReadListener.class, calls));
    }

    /** ^Base64$ of 52 64 checksum body. */
    static String frame(int... body) {
        // Bytes 2 and 3 hold a big-endian 16-bit sum of 52, 64 and every body byte. For body {1}
        // the sum is 0x52 + 0x64 + 1 = 0xB7, so they are 00 B7.
        byte[] f = new byte[body.length + 4];
        f[0] = 0x52;
        f[1] = 0x64;
        int sum = 0x52 + 0x64;
        for (int i = 0; i < body.length; i++) {
            f[i + 4] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        f[2] = (byte) (sum >> 8);
        f[3] = (byte) sum;
        return "^" + Base64.getEncoder().encodeToString(f) + "$";
    }

    private List<String> feed(String... chunks) throws Exception {
        for (String chunk : chunks) {
            read.addData(chunk.getBytes(StandardCharsets.US_ASCII));
        }
        Phone.run(200);
        return calls;
    }

    @Test
    public void packetsAreCutOutOfChunksAndChecked() throws Exception {
        String version = frame(0xCB, 0x03, 2, 5, 1, 0, 0, 0);
        String check = frame(0xCB, 0x04, 1, 0, 0, 0, 0, 0);
        // split over chunks, two in one chunk, garbage before, a cut-off packet dropped at the next ^
        feed("xx" + version.substring(0, 7), version.substring(7) + check, "^abc" + frame(0xCB, 0x0B, 0x06, 0, 0, 0, 0, 0));
        // Version bytes 2 and 5 become 517 = 2 * 256 + 5 and the text 2.05; the packet cut off by
        // the next ^ produces nothing.
        assertEquals("[onDeviceVersion[517, 1, 2.05], onUpdataCheck[1], onUpdataProgress[0]]", calls.toString());
        calls.clear();
        String bad = frame(0xCB, 0x04, 1, 0, 0, 0, 0, 0);
        // a bad checksum, too short, not Base64; a cache version and a config packet cut before byte 17
        feed(bad.substring(0, 3) + "A" + bad.substring(4), frame(0xCB, 0x04, 1, 0, 0, 0), "^!!!!$",
                frame(0xCB, 0x08, 1, 5, 0, 0, 0, 0, 0, 0, 1), frame(0xCA, 0xAA, 0, 2, 5, 0, 1, 3, 13, 6));
        // Nothing reaches the listener. The short CB 04 carries four body bytes where six are
        // accepted, and the CB 08 carries nine where eleven are accepted in the next test.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void configBitsAndIdsAreParsed() throws Exception {
        feed(frame(0xCA, 0xAA, 0, 2, 5, 0, 1, 3, 13, 6, 0, 0, 2, 0, 5, 2));
        assertTrue(calls.get(0), calls.get(0).startsWith("onDeviceConfig[HUDConfig{light=2, volume=5, theme=0, autoBrightness=1, "
                + "angle=3, speedLimit=13, adjustSpeed=6, odb=2, isShowRoadName=1, isShowClock=1, isShowRemainTime=0, instantOil=0, waterTemp=1}"));
        calls.clear();
        feed(frame(0xCC, 0x0C, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0xAB), frame(0xD0, 0x03, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0xAB, 1, 2),
                frame(0xCB, 0x08, 1, 5, 0, 0, 0, 0, 0, 0, 1, 0, 3));
        // The id is the 12 body bytes in uppercase hex. ODB info is the id's last 11 characters
        // with 0x0102 = 258. Cache bytes 1, 0, 3 give 65539 = 65536 + 3.
        assertEquals("[onDeviceId[0102030405060708090A0BAB], onODBInfo[708090A0BAB, 258], onUpdataCacheVersion[1.05, 65539]]",
                calls.toString());
    }

    @Test
    public void obdForwardLengthsDecideThePayload() throws Exception {
        feed(frame(0xD0, 0x01, 0, 9, 127, 0, 0, 1, 0x23, 0x8B, 7, 8, 9),
                frame(0xD0, 0x01, 0, 12, 127, 0, 0, 1, 0x23, 0x8B, 7, 8, 9),
                frame(0xD0, 0x06, 0, 7, 4, 'h', ':', '1', '2', 5, 6),
                frame(0xD0, 0x06, 0, 7, 4, 'h', 'o', 's', 't', 5, 6));
        // The first packet's length 9 covers 4 address bytes, port 0x238B = 9099 and 3 payload
        // bytes. The second declares 12 with only 9 present and is dropped. The third packet's 7
        // is 1 + 4 host bytes + 2, and h:12 splits into host h and port 12. The fourth has no
        // colon and is dropped.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onODBDataForward[127.0.0.1, 9099, [7, 8, 9]"));
        assertTrue(calls.get(1), calls.get(1).startsWith("onODBDataForward[h, 12, [5, 6]"));
    }
}
