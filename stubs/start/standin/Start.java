package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.dorbevan.blenavi.MainActivity;
import com.pelrovan.hudble.HUDBluetoothSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: not a test, though it runs under Robolectric, which stands in for Android. It plays
 * Android's part for the app (launch, taps, system broadcasts, permission answers, requested
 * services, time passing) and lets stand-in HUDs come and go. Commands, one a line, come from the
 * file named by the property start.input, or from standard input; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Application app;
    private ActivityController<MainActivity> main;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest asked;
    private ShadowActivity.PermissionsRequest seen;
    private Dialog dialog;
    private int toasts;
    private int bluetoothState;

    public static void main(String[] args) throws Exception {
        System.setProperty("start.input", args.length > 0 ? args[0] : "-");
        System.setProperty("robolectric.logging", "stdout");
        VendorServer vendor = new VendorServer(0, System.getProperty("firmware.dir", "stubs/firmware"));
        ObdServer obd = new ObdServer(Integer.getInteger("obd.port", 9099));
        System.setProperty("hudble.server", "http://127.0.0.1:" + vendor.port());
        System.out.println("start: vendor server on port " + vendor.port() + ", OBD platform on port " + obd.port());
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        vendor.stop();
        obd.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bluetoothState = BluetoothAdapter.getDefaultAdapter().getState();
        String input = System.getProperty("start.input", "-");
        BufferedReader reader = new BufferedReader(input.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(input));
        settle();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line.isEmpty() ? new String[0] : line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + line + ": " + e);
            }
            settle();
        }
    }

    private void command(String[] c) throws Exception {
        String what = c.length > 0 ? c[0] : "";
        if (what.equals("start")) {
            if (main == null) {
                main = Robolectric.buildActivity(MainActivity.class).setup();
            } else {
                main.restart().resume();
            }
        } else if (what.equals("home") && main != null) {
            main.pause().stop();
        } else if (what.equals("tap") && c.length == 2) {
            tap(c[1]);
        } else if (what.equals("screen") && c.length == 2) {
            screen(c[1]);
        } else if (what.equals("broadcast") && c.length >= 2) {
            Intent intent = new Intent(c[1]);
            for (int i = 2; i + 2 < c.length; i += 3) {
                if (c[i].equals("--ei")) {
                    intent.putExtra(c[i + 1], Integer.parseInt(c[i + 2]));
                } else if (c[i].equals("--ez")) {
                    intent.putExtra(c[i + 1], Boolean.parseBoolean(c[i + 2]));
                } else {
                    intent.putExtra(c[i + 1], c[i + 2]);
                }
            }
            app.sendBroadcast(intent);
        } else if (what.equals("bluetooth") && c.length == 2) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (c[1].equals("on")) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        } else if (what.equals("permission") && c.length == 2 && asked != null) {
            int[] results = new int[asked.requestedPermissions.length];
            if (c[1].equals("grant")) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            asked = null;
        } else if (what.equals("hud") && c.length == 4 && c[1].equals("add")) {
            StandInHud.add(c[2], c[3]);
        } else if (what.equals("hud") && c.length == 3 && c[1].equals("remove")) {
            StandInHud.remove(c[2]);
        } else if (what.equals("hud") && c.length == 4 && c[1].equals("obd")) {
            int colon = c[2].lastIndexOf(':');
            for (StandInHud hud : StandInHud.inRange()) {
                hud.obd(c[2].substring(0, colon), Integer.parseInt(c[2].substring(colon + 1)), hex(c[3]));
            }
        } else if (what.equals("sdk") && c.length >= 2) {
            sdk(c[1], Arrays.copyOfRange(c, 2, c.length));
        } else if (what.equals("wait") && c.length == 2) {
            for (long left = Long.parseLong(c[1]); left > 0; left -= 10) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
                observe();
            }
        } else {
            System.out.println("error: unknown command: " + String.join(" ", c));
        }
    }

    /** A touch down and up on the view with this id, in the dialog on top or else on the screen. */
    private void tap(String id) {
        View view = find(id);
        if (view == null || !view.isShown()) {
            System.out.println("error: no view " + id + " on the screen");
            return;
        }
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View find(String id) {
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        View view = null;
        if (res != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.getWindow().getDecorView().findViewById(res);
        }
        if (res != 0 && view == null && main != null) {
            view = main.get().findViewById(res);
        }
        return view;
    }

    /** Prints each view with an id and saves a picture of the screen. */
    private void screen(String file) throws Exception {
        if (main == null) {
            System.out.println("error: nothing on the screen");
            return;
        }
        View root = main.get().getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            print(top);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + file);
    }

    private void print(View view) {
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            System.out.println("  " + app.getResources().getResourceEntryName(view.getId())
                    + (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "")
                    + " shown=" + view.isShown() + " enabled=" + view.isEnabled()
                    + (view instanceof Checkable ? " checked=" + ((Checkable) view).isChecked() : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Calls a public method of HUDBluetoothSDK.getInstance(); a listener argument prints its callbacks. */
    private void sdk(String name, String[] args) throws Exception {
        for (int pass = 0; pass < 2; pass++) {
            for (Method method : HUDBluetoothSDK.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(name) || types.length != args.length
                        || (pass == 0 && Arrays.asList(types).contains(String.class))) {
                    continue;
                }
                Object[] values = new Object[args.length];
                try {
                    for (int i = 0; i < args.length; i++) {
                        values[i] = value(types[i], args[i]);
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                Object result = method.invoke(HUDBluetoothSDK.getInstance(), values);
                System.out.println("sdk " + name + (method.getReturnType() == void.class ? " done" : " -> " + result));
                return;
            }
        }
        System.out.println("error: no sdk method " + name + " for " + args.length + " arguments");
    }

    private static Object value(Class<?> type, String arg) {
        if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        } else if (type == double.class) {
            return Double.parseDouble(arg);
        } else if (type == float.class) {
            return Float.parseFloat(arg);
        } else if (type == byte[].class) {
            return hex(arg);
        } else if (type == int[].class) {
            return Arrays.stream(arg.split(",")).mapToInt(Integer::parseInt).toArray();
        } else if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, margs) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == margs[0] : method.getName().equals("hashCode") ? 0 : "listener";
                }
                System.out.println("callback " + method.getName() + (margs == null ? "()" : Arrays.deepToString(margs)));
                return null;
            });
        }
        return arg;
    }

    private static byte[] hex(String text) {
        if (text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("not hex: " + text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void settle() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        observe();
    }

    /** What the system does after the app acts, and what the user sees. */
    private void observe() throws Exception {
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        if (state != bluetoothState) {
            System.out.println("system: Bluetooth " + (state == BluetoothAdapter.STATE_ON ? "on" : "off"));
            // This one broadcast goes straight from the old state to the new one, unlike Android,
            // which also broadcasts the STATE_TURNING_ON or STATE_TURNING_OFF step in between.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetoothState).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            bluetoothState = state;
        }
        // Only the Bluetooth enable request gets a line of its own; any other started activity is
        // just printed and never launched, unlike Android, which would start it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                System.out.println("system asks the user to turn Bluetooth on (answer: bluetooth on)");
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("activity asked for: " + intent);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            System.out.println("service started: " + type.getSimpleName());
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create().get());
            }
            // The start id passed is the number of distinct services created so far, and the flags
            // are always 0. So repeated starts of one service get the same id, unlike Android,
            // which gives each start request a new id.
            services.get(type).onStartCommand(intent, 0, services.size());
        }
        ShadowActivity.PermissionsRequest request = main == null ? null : shadowOf(main.get()).getLastRequestedPermission();
        if (request != null && request != seen) {
            seen = asked = request;
            System.out.println("permission asked: " + String.join(", ", asked.requestedPermissions) + " (answer: permission grant|deny)");
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog shown:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
