/*
 * Shared plumbing for the app tests. On its first call, setUp starts a VendorServer, points the
 * SDK at it through the hudble.server property and tees System.out into a buffer. On every call,
 * it resets BleHudManager and BleHudNaviManager fields by reflection, empties StandInHud's
 * registry and clears the buffer. run and until move the main looper on in 10 ms slices while
 * sleeping in real time, so posted messages and background threads both advance; connect and tap
 * build on them.
 */
package com.dorbevan.blenavi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorbevan.blenavi.hud.BleHudManager;
import com.dorbevan.blenavi.navi.BleHudNaviManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInHud;
import standin.VendorServer;

/** Test helper: time passing, taps, started services, and what the stand-in HUD printed. */
public final class Phone {
    /**
     * Static, so the server and the property set from its port last for all later tests in the
     * JVM.
     */
    private static VendorServer vendor;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /** Points the SDK at a vendor stand-in, clears the air and starts capturing output. */
    public static void setUp() throws Exception {
        if (vendor == null) {
            vendor = new VendorServer(0, "target/hud-firmware");
            System.setProperty("hudble.server", "http://127.0.0.1:" + vendor.port());
            // The wrapper reads System.out when it is built, before setOut replaces it, so each
            // byte goes to OUT and to the real console; autoflush is on.
            System.setOut(new PrintStream(new java.io.OutputStream() {
                private final PrintStream console = System.out;

                @Override
                public synchronized void write(int b) {
                    OUT.write(b);
                    console.write(b);
                }
            }, true));
        }
        // A new process: the singletons forget the last test's state and Android objects.
        BleHudManager manager = BleHudManager.Companion.getInstance();
        set(manager, "connecting", false);
        set(manager, "reconnectAccumulate", 0);
        set(manager, "firstConnectError", true);
        set(manager, "mBluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        set(manager, "bluetoothHudListener", null);
        set(BleHudNaviManager.Companion.getInstance(), "isNaviStart", false);
        // StandInHud keeps its devices in a private static map named ALL; clearing it removes HUDs
        // added by earlier tests.
        Field huds = StandInHud.class.getDeclaredField("ALL");
        huds.setAccessible(true);
        ((Map<?, ?>) huds.get(null)).clear();
        OUT.reset();
        // android.util.Log output under Robolectric goes to the teed stream, so it lands in the
        // same buffer.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static String printed() {
        // PrintStream writes lock the stream itself, so locking System.out keeps a read from
        // landing in the middle of a print call.
        synchronized (System.out) {
            return OUT.toString();
        }
    }

    /** Lets ms of time pass, for the main looper and in real time for background threads. */
    public static void run(long ms) throws InterruptedException {
        // Each pass sleeps 10 ms and then idles one slice. The last slice is shortened so exactly
        // ms of looper time pass: run(25) idles 10, 10 and 5 ms.
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        }
    }

    public static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        // Checks before each 10 ms step and once more at the end, so it returns true as soon as
        // the condition holds and false only if it still fails after ms.
        for (long left = ms; left > 0 && !condition.getAsBoolean(); left -= 10) {
            run(10);
        }
        return condition.getAsBoolean();
    }

    public static void bluetooth(boolean on) {
        if (on) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /** Creates and starts the service the app asked for last, as the system would. */
    public static Service startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the oldest queued start request; with none queued the intent is null.
        Intent intent = shadowOf(app).getNextStartedService();
        // create() runs onCreate, which registers the navigation receiver and starts the search.
        // onStartCommand is then called by hand, as the system would call it.
        Service service = Robolectric.buildService(BleNaviService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Bluetooth on, the HUD in range, the service started: waits for the link and the settings sync. */
    public static StandInHud connect(String name, String mac) throws InterruptedException {
        bluetooth(true);
        StandInHud hud = StandInHud.add(name, mac);
        // Under Robolectric startService only queues the intent; startRequestedService builds the
        // service from it.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), BleNaviService.class));
        startRequestedService();
        // Waits up to 5 s for the link and the 0A AA frame, then 300 ms more. The result of until
        // is not checked here, so a timeout shows up only in the caller's own assertions.
        until(() -> BleHudManager.Companion.getInstance().getConnectStatus() && printed().contains("got 0A AA"), 5000);
        run(300);
        return hud;
    }

    /** A listener that records each callback as name[args]. */
    public static <T> T listener(Class<T> type, List<String> calls) {
        // Object methods are answered directly: equals is identity, hashCode is 0, and anything
        // else, such as toString, returns the interface's simple name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            // A call with no arguments records as name[]; onConnectError(3) records as
            // onConnectError[3].
            calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            return null;
        }));
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a click. Idling afterwards runs the
        // click, which View posts, and anything it posts in turn.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
