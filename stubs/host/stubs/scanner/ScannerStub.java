package stubs.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.talvatia.uart.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Bluetooth colour scanner, a BLE peripheral, played on Robolectric's Bluetooth
 * shadows so that the app's own UartService, BluetoothUartController and BluetoothActivity run
 * unchanged (the app's device protocol, as its code implies it):
 * - it advertises as "ABS_" + the 12 hex digits of its MAC (the name DeviceProfile splits) to the
 *   app's LE scan callbacks, and accepts GATT connections to that MAC;
 * - service FFF0: FFF1 takes the app's UART text, FFF2 notifies the app once its CCCD 0x2902 is
 *   enabled, FFF3 holds a fresh 4-byte challenge r per connection, FFF4 takes the answer
 *   {a0^a2^a4^r0, a1^a3^a5^r1, p0^p1^r2, p2^p3^r3} (a: MAC bytes, p: the 4 ASCII bytes of its pin),
 *   FFF5 is readable only after the right answer; a wrong answer drops the link;
 * - text: "[MT]cmd\r\n" from the app, "[MT]ACK\r\n" to write_index/ccf/led_br/color_sense, and
 *   for the calibration reads "[MT]lb:" + label, "cm0N"/"refw"/"refd"/"dkth"/"dm0N" + 3
 *   big-endian floats, "read_led_br:NNN", "read_ccf:tII,gGG"; color_sense is answered with
 *   "[CS]" + 16 hex digits (a field the app skips, then the raw X, Y, Z counts of its sensor at the
 *   gain/integration time last set by ccf:); keys go out as "PP"/"RR" + SS, UU, DD or MM.
 * Its replies come from its own state: a sensor with a fixed colour response (linear RGB to XYZ)
 * and a dark offset, the calibration that inverts it, and the colour it rests on.
 * It also does the phone's part: Bluetooth on, and the app's UartService bound when the app binds
 * it. No standalone start: it lives in the test's Robolectric process.
 */
public class ScannerStub {
    public static final UUID SERVICE = uuid("FFF0"), UART_IN = uuid("FFF1"), UART_OUT = uuid("FFF2"),
            CHALLENGE = uuid("FFF3"), ANSWER = uuid("FFF4"), RESULT = uuid("FFF5");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** XYZ (D50, white Y = 1) the sensor reads for linear RGB, and its dark offset in the app's units. */
    static final double[][] SENSOR = {{0.4361, 0.3851, 0.1431}, {0.2225, 0.7169, 0.0606}, {0.0139, 0.0971, 0.7141}};
    static final float DARK = 0.5f;

    public final String address;
    public final BluetoothDevice device;
    /** Its pairing pin: MAC bytes 2 and 3 in lower-case hex unless changed, as the app derives it. */
    public String pin;
    public String label = "SCN-0001";
    /** The colour the scanner's head rests on. */
    public volatile int color = Color.rgb(150, 90, 60);
    /** Calibration rows, by the command that reads them. */
    public final Map<String, float[]> calibration = new LinkedHashMap<>();
    public String ccf = "t06,g05";
    public int ledBrightness = 100;
    /** Every command received, without "[MT]" and line end. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The next this many calibration rows go out with a flipped bit. */
    public volatile int garble;
    /** The next reply to this command is lost on the air. */
    public volatile String loseReplyTo;

    final Handler air = new Handler(Looper.getMainLooper());
    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic in = add(UART_IN, BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic out = add(UART_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic challenge = add(CHALLENGE, BluetoothGattCharacteristic.PROPERTY_READ);
    final BluetoothGattCharacteristic answer = add(ANSWER, BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic result = add(RESULT, BluetoothGattCharacteristic.PROPERTY_READ);
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;
    volatile boolean notifying;
    volatile String activeCcf;

    public ScannerStub(String address) {
        this(address, "ABS_" + address.replace(":", ""));
    }

    public ScannerStub(String address, String name) {
        this.address = address;
        pin = address.replace(":", "").substring(4, 8).toLowerCase();
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, UartService.class),
                Robolectric.buildService(UartService.class).create().get().onBind(null));
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));

        double[][] inverse = invert(SENSOR);
        for (int i = 0; i < 9; i++)
            calibration.put(String.format("cm_row%02d", i + 1), i / 3 == 1 ? floats(inverse[i % 3]) : unit(i % 3));
        calibration.put("ref_white", floats(multiply(SENSOR, new double[]{100, 100, 100})));
        calibration.put("ref_dark", new float[]{DARK, DARK, DARK});
        calibration.put("dark_th", new float[]{2, 2, 2});
        for (int i = 0; i < 6; i++)
            calibration.put(String.format("dm_row%02d", i + 1), unit(i % 3));
    }

    /** One advertising event, heard by every LE scan running now; none while connected. */
    public void advertise() {
        if (isConnected())
            return;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            callback.onLeScan(device, -55, new byte[0]);
    }

    /** The scanner's buttons: down, then up. */
    public void pressKey(String key) {
        send("PP" + key + "\r\n");
        send("RR" + key + "\r\n");
    }

    /** The link drops from the scanner's side (out of range, switched off). */
    public void dropLink() {
        air.post(() -> ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address));
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        shadow.addDiscoverableService(service);
        air.post(() -> shadow.notifyConnection(address));
    }

    /** Sits between the shadow GATT client and the app's callback, as the scanner's side of the link. */
    final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            ShadowBluetoothManager.reset();
            if (state == BluetoothProfile.STATE_CONNECTED) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                byte[] r = new byte[4];
                new Random().nextBytes(r);
                challenge.setValue(r);
                result.setValue((byte[]) null);
                notifying = false;
                activeCcf = ccf;
            }
            air.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (c == answer)
                checkAnswer(value);
            else
                onText(new String(value, StandardCharsets.UTF_8));
        }
    };

    void checkAnswer(byte[] value) {
        byte[] a = hex(address.replace(":", "")), r = challenge.getValue(), p = pin.getBytes(StandardCharsets.US_ASCII);
        byte[] expected = {(byte) (a[0] ^ a[2] ^ a[4] ^ r[0]), (byte) (a[1] ^ a[3] ^ a[5] ^ r[1]),
                (byte) (p[0] ^ p[1] ^ r[2]), (byte) (p[2] ^ p[3] ^ r[3])};
        if (Arrays.equals(value, expected))
            result.setValue("OK".getBytes(StandardCharsets.US_ASCII));
        else
            dropLink();
    }

    synchronized void onText(String text) {
        String command = text.replace("[MT]", "").trim();
        if (command.equals("ACK"))
            return;
        received.add(command);
        if (command.equals(loseReplyTo)) {
            loseReplyTo = null;
            return;
        }
        float[] row = calibration.get(command);
        if (row != null) {
            ByteBuffer reply = ByteBuffer.allocate(16).put(prefix(command).getBytes(StandardCharsets.US_ASCII));
            for (float value : row)
                reply.putFloat(value);
            if (garble > 0) {
                --garble;
                reply.put(5, (byte) (reply.get(5) ^ 1));
            }
            send(reply.array());
        } else if (command.equals("label")) {
            send("[MT]lb:" + label);
        } else if (command.equals("read_led_br")) {
            send(String.format("read_led_br:%03d", ledBrightness));
        } else if (command.equals("read_ccf")) {
            send("read_ccf:" + ccf);
        } else if (command.startsWith("write_index:") || command.startsWith("led_br:") || command.startsWith("ccf:")) {
            if (command.startsWith("ccf:"))
                activeCcf = command.substring(4);
            send("[MT]ACK\r\n");
        } else if (command.equals("color_sense")) {
            send("[MT]ACK\r\n");
            send(measure());
        }
    }

    /** Raw counts: the sensor's XYZ of the colour (sRGB with gamma 2) plus its dark offset, scaled by gain and time. */
    String measure() {
        double[] linear = new double[3];
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++)
            linear[i] = Math.pow(rgb[i] / 255.0, 2);
        double[] xyz = multiply(SENSOR, linear);
        double scale = Math.pow(2, Integer.parseInt(activeCcf.substring(1, 3))) * 1024
                / (Math.pow(2, Integer.parseInt(activeCcf.substring(5, 7))) * 5);
        int[] raw = new int[3];
        for (int i = 0; i < 3; i++)
            raw[i] = (int) Math.min(0xffff, Math.round((xyz[i] * 100 + DARK) * scale));
        return String.format("[CS]0000%04x%04x%04x", raw[0], raw[1], raw[2]);
    }

    void send(String text) {
        send(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** A notification on FFF2, delivered on the main thread as the air's next event. */
    void send(byte[] bytes) {
        air.post(() -> {
            if (!notifying || !isConnected())
                return;
            out.setValue(bytes);
            app.onCharacteristicChanged(gatt, out, bytes);
        });
    }

    BluetoothGattCharacteristic add(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    static String prefix(String command) {
        switch (command) {
            case "ref_white": return "refw";
            case "ref_dark": return "refd";
            case "dark_th": return "dkth";
            default: return command.substring(0, 2) + command.substring(6);
        }
    }

    static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static float[] unit(int i) {
        float[] row = new float[3];
        row[i] = 1;
        return row;
    }

    static float[] floats(double[] values) {
        return new float[]{(float) values[0], (float) values[1], (float) values[2]};
    }

    static double[] multiply(double[][] m, double[] v) {
        double[] r = new double[3];
        for (int i = 0; i < 3; i++)
            r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
        return r;
    }

    static double[][] invert(double[][] m) {
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[j][i] = m[(i + 1) % 3][(j + 1) % 3] * m[(i + 2) % 3][(j + 2) % 3]
                        - m[(i + 1) % 3][(j + 2) % 3] * m[(i + 2) % 3][(j + 1) % 3];
        double det = m[0][0] * r[0][0] + m[0][1] * r[1][0] + m[0][2] * r[2][0];
        for (double[] row : r)
            for (int j = 0; j < 3; j++)
                row[j] /= det;
        return r;
    }
}
