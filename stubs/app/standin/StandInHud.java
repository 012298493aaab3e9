package standin;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Bluetooth LE car HUD, a device that cannot be had here. It joins the chunks the
 * phone writes into ^Base64$ frames, checks header 52 64 and the checksum, prints one line per
 * frame (heartbeats left out), keeps the settings it is sent and answers queries from that state.
 *
 * Starting state (and the state a reset returns to): brightness 0, volume 5, theme 0, auto
 * brightness 0, angle 0, speed reminder 0, speed correction 4 (the level for 0 %), instant oil and
 * water temperature shown (bits 3), OBD model 0, road name, remaining time and clock shown (bits 7),
 * device setting 0 0 0 0, time 00:00, OBD upload 0. Firmware 1.02 of type 2, no update cached.
 */
public class StandInHud {
    public static final String SERVICE_UUID = "0000fee9-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "d44bc439-abfd-45a2-b575-925416129601";
    public static final String WRITE_UUID = "d44bc439-abfd-45a2-b575-925416129600";

    /** Every HUD seen so far, by MAC; one keeps its state while out of range. */
    private static final Map<String, StandInHud> ALL = new ConcurrentHashMap<>();

    /** Where the HUD's notifications go while the phone listens. */
    public interface Link {
        void send(byte[] data);
    }

    public final String name;
    public final String mac;
    private volatile boolean inRange;
    private volatile Link link;
    private final StringBuilder buffer = new StringBuilder();

    public int light, volume, theme, autoLight, angle, speedRemind, speedCorrection, waterOil, obdModel, showModel;
    public int hour, minute, obdUpload;
    public int[] deviceSetting;
    public int versionMain = 1, versionMinor = 2;
    public final int type = 2;
    private int cacheMain, cacheMinor, packTotal;
    private final Map<Integer, byte[]> packs = new HashMap<>();

    private StandInHud(String name, String mac) {
        this.name = name;
        this.mac = mac;
        reset();
    }

    private void reset() {
        light = theme = autoLight = angle = speedRemind = obdModel = hour = minute = obdUpload = 0;
        volume = 5;
        speedCorrection = 4;
        waterOil = 3;
        showModel = 7;
        deviceSetting = new int[4];
    }

    public static Collection<StandInHud> inRange() {
        Collection<StandInHud> huds = new ArrayList<>();
        for (StandInHud hud : ALL.values()) {
            if (hud.inRange) {
                huds.add(hud);
            }
        }
        return huds;
    }

    public static StandInHud inRange(String mac) {
        StandInHud hud = ALL.get(mac);
        return hud != null && hud.inRange ? hud : null;
    }

    /** The HUD with this MAC comes in range and advertises its name. */
    public static StandInHud add(String name, String mac) {
        StandInHud hud = ALL.get(mac);
        if (hud == null) {
            hud = new StandInHud(name, mac);
            ALL.put(mac, hud);
        }
        hud.inRange = true;
        hud.log("in range as " + hud.name);
        BleManager.getInstance().seen(hud);
        return hud;
    }

    /** The HUD leaves range; a link to it ends as a lost one. */
    public static void remove(String mac) {
        StandInHud hud = ALL.get(mac);
        if (hud != null && hud.inRange) {
            hud.inRange = false;
            hud.log("out of range");
            BleManager.getInstance().drop(mac, false);
        }
    }

    /** The phone listens to notifications (null: the link ended). */
    public void link(Link link) {
        this.link = link;
        if (link == null) {
            synchronized (this) {
                buffer.setLength(0);
            }
        }
    }

    /** A chunk the phone wrote. */
    public synchronized void receive(byte[] chunk) {
        buffer.append(new String(chunk, StandardCharsets.US_ASCII));
        int start;
        int end;
        while ((start = buffer.indexOf("^")) >= 0 && (end = buffer.indexOf("$", start)) > 0) {
            String text = buffer.substring(start + 1, end);
            buffer.delete(0, end + 1);
            byte[] frame;
            try {
                frame = Base64.getDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                log("dropped, not Base64: " + text);
                continue;
            }
            if (frame.length < 5 || frame[0] != 0x52 || frame[1] != 0x64 || !Arrays.equals(frame, checksum(frame.clone()))) {
                log("dropped, bad header or checksum: " + hex(frame, 0, frame.length));
                continue;
            }
            handle(frame);
        }
    }

    private void handle(byte[] f) {
        int cmd = f[4] & 0xFF;
        int sub = f.length > 5 ? f[5] & 0xFF : -1;
        int v = f.length > 6 ? f[6] & 0xFF : 0;
        if (cmd != 0x01 || sub != 0x0C) {
            log("got " + hex(f, 4, Math.min(6, f.length)) + " | " + hex(f, 6, f.length));
        }
        if (sub < 0) {
            if (cmd == 0x0C) {
                answer(concat(new byte[]{(byte) 0xCC, 0x0C}, id("HUD")));
            }
            return;
        }
        switch (cmd << 8 | sub) {
            case 0x0801: light = v; break;
            case 0x0802: volume = v; break;
            case 0x0804: autoLight = v; break;
            case 0x0805: angle = v; break;
            case 0x0806: speedRemind = v; break;
            case 0x0807: speedCorrection = v; break;
            case 0x0808: hour = v; minute = f[7] & 0xFF; break;
            case 0x0809: obdModel = v; break;
            case 0x080A: showModel = f[7] & 0xFF; break;
            case 0x080B: waterOil = v; break;
            case 0x0820:
                for (int i = 0; i < 4; i++) {
                    deviceSetting[i] = f[7 + i] & 0xFF;
                }
                break;
            case 0x1008: obdUpload = v; break;
            case 0x0AAA:
                answer(0xCA, 0xAA, 0, light, volume, theme, autoLight, angle, speedRemind, speedCorrection,
                        0, 0, obdModel, 0, showModel, waterOil);
                break;
            case 0x0B03: answerVersion(); break;
            case 0x1003: answer(concat(concat(new byte[]{(byte) 0xD0, 0x03}, id("OBD")), new byte[]{1, 0})); break;
            case 0x0B08:
                int held = held();
                answer(0xCB, 0x08, cacheMain, cacheMinor, 0, 0, 0, 0, 0, held >>> 24, held >> 16 & 0xFF, held >> 8 & 0xFF, held & 0xFF);
                break;
            case 0x0B01:
                int total = readInt(f, 8);
                if (v != cacheMain || (f[7] & 0xFF) != cacheMinor || total != packTotal) {
                    packs.clear();
                }
                cacheMain = v;
                cacheMinor = f[7] & 0xFF;
                packTotal = total;
                answer(0xCB, 0x0B, 0x01);
                break;
            case 0x0B06:
                packs.put(readInt(f, 6), Arrays.copyOfRange(f, 10, f.length));
                answer(0xCB, 0x0B, 0x06);
                break;
            case 0x0B04:
                boolean complete = packTotal > 0 && held() == packTotal;
                answer(0xCB, 0x04, complete ? 1 : 0);
                if (complete) {
                    versionMain = cacheMain;
                    versionMinor = cacheMinor;
                    cacheMain = cacheMinor = packTotal = 0;
                    packs.clear();
                    log(String.format("updated to firmware %d.%02d", versionMain, versionMinor));
                    answerVersion();
                }
                break;
            case 0x0B02: reset(); break;
            case 0x1301:
                log("restarting");
                remove(mac);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        add(name, mac);
                    }
                }, 3000);
                break;
            default:
                break;
        }
    }

    /** The OBD module sends data for host:port: D0 01 with an IPv4 address, D0 06 with a host name. */
    public void obd(String host, int port, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] parts = host.split("\\.");
        if (host.matches("[0-9.]+") && parts.length == 4) {
            int length = 6 + data.length;
            body.write(0xD0);
            body.write(0x01);
            body.write(length >> 8);
            body.write(length);
            for (String part : parts) {
                body.write(Integer.parseInt(part));
            }
            body.write(port >> 8);
            body.write(port);
        } else {
            byte[] text = (host + ":" + port).getBytes(StandardCharsets.UTF_8);
            int length = 1 + text.length + data.length;
            body.write(0xD0);
            body.write(0x06);
            body.write(length >> 8);
            body.write(length);
            body.write(text.length);
            body.write(text, 0, text.length);
        }
        body.write(data, 0, data.length);
        answer(body.toByteArray());
    }

    private void answerVersion() {
        answer(0xCB, 0x03, versionMain, versionMinor, type);
    }

    /** Packs held from pack 0 on without a gap. */
    private int held() {
        int n = 0;
        while (packs.containsKey(n)) {
            n++;
        }
        return n;
    }

    /** 12 bytes: the prefix, zeros, then the MAC's six bytes. */
    private byte[] id(String prefix) {
        byte[] id = new byte[12];
        System.arraycopy(prefix.getBytes(StandardCharsets.US_ASCII), 0, id, 0, prefix.length());
        String hex = mac.replace(":", "");
        for (int i = 0; i < 6 && 2 * i + 2 <= hex.length(); i++) {
            id[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return id;
    }

    private void answer(int... body) {
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        answer(bytes);
    }

    /** Sends header, checksum and body (padded: the phone drops frames of 10 bytes or fewer) in 20-byte chunks. */
    private void answer(byte[] body) {
        byte[] frame = new byte[Math.max(body.length + 4, 12)];
        frame[0] = 0x52;
        frame[1] = 0x64;
        System.arraycopy(body, 0, frame, 4, body.length);
        Link current = link;
        if (current == null) {
            return;
        }
        byte[] text = ("^" + Base64.getEncoder().encodeToString(checksum(frame)) + "$").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < text.length; i += 20) {
            current.send(Arrays.copyOfRange(text, i, Math.min(text.length, i + 20)));
        }
    }

    /** Bytes 2 and 3: the sum of all bytes with those two taken as 0, big-endian. */
    private static byte[] checksum(byte[] frame) {
        frame[2] = 0;
        frame[3] = 0;
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xFF;
        }
        frame[2] = (byte) (sum >> 8);
        frame[3] = (byte) sum;
        return frame;
    }

    private static int readInt(byte[] f, int at) {
        return (f[at] & 0xFF) << 24 | (f[at + 1] & 0xFF) << 16 | (f[at + 2] & 0xFF) << 8 | f[at + 3] & 0xFF;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; i++) {
            builder.append(String.format("%02X ", bytes[i] & 0xFF));
        }
        return builder.toString().trim();
    }

    private void log(String msg) {
        System.out.println("HUD " + mac + ": " + msg);
    }
}
