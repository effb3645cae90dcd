/*
 * Drives a Bluetooth LE UART colour sensor. It binds a UART service and authenticates the device
 * with a pin built from its address and a random challenge. It then runs two background loops: one
 * sends queued text commands, the other parses replies by substring. Key messages become key
 * events, '[CS]' readings are scaled and converted through per-device calibration matrices into
 * Lab and RGB, and other replies fill firstReply/secondReply for the calibration download in
 * confirmConnection. Almost all state is static, so every instance shares one service, one pair of
 * queues and one set of flags; onConnect must run before the loops start, and onDisconnect or
 * disconnect stops them.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.device.BaseDeviceController;
import app.device.ConnectionState;
import app.device.KeyId;
import app.device.KeyState;
import app.model.DeviceProfile;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.HexUtil;
import com.talvatia.uart.UartService;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ToastHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class BluetoothUartController extends BaseDeviceController {
    /**
     * Stored statically by the constructor and setContext, so the most recently supplied context
     * is the one every instance, receiver callback and file helper uses.
     */
    private static Context appContext;

    /**
     * Non-null only after onServiceConnected succeeds; it is nulled on a failed initialize, on
     * service loss and in disconnect. connectToDevice and registerBluetooth both treat null as the
     * cue to bind again.
     */
    private static UartService uartService;

    private static BluetoothDevice connectedDevice;

    /**
     * A successful bind publishes the service and releases connectToDevice's wait thread. A failed
     * initialize or a lost service leaves uartService null, so later calls rebind.
     */
    private ServiceConnection serviceConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            uartService = ((UartService.LocalBinder) rawBinder).getService();

            Log.d("BL", "onServiceConnected mService= " + uartService);

            // A service that cannot initialize is dropped, so connectToDevice still sees null
            // after its wait and returns false.
            if (!uartService.initialize()) {
                AppLog.error("BL", "Unable to initialize Bluetooth");
                uartService = null;
                cancelTimer();
            }

            // Interrupting and then nulling waitThread lets connectToDevice's join return early.
            // The wait loop exits because it checks both waitThread and uartService on every pass.
            if(waitThread != null)
            {
                try
                {
                    waitThread.interrupt();
                    waitThread = null;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // Losing the service clears it, cancels the timer and also releases any thread still
        // waiting in connectToDevice.
        public void onServiceDisconnected(ComponentName componentName) {
            uartService = null;

            cancelTimer();

            if(waitThread != null)
            {
                try
                {
                    waitThread.interrupt();
                    waitThread = null;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    private static Timer timer;

    /**
     * Hold the first and the latest copy of a reply that matched a download marker. The download
     * loops clear both before each request and accept a record only when the two are byte-for-byte
     * equal.
     */
    private static byte[] firstReply, secondReply;
    /**
     * Number of the file the current record is saved under: 1–9 from cm rows, 10–12 for the white
     * reference, dark reference and dark threshold, and 101–106 from dm rows. calculateColor reads
     * the same numbers back.
     */
    private static int responseIndex;

    /**
     * Label read from the device in writeIndex. Together with sampleIndex it names the label_slot
     * directory that readStoredCcf, readLedBrightness, readSensorValues and calculateColor load
     * from.
     */
    private static String deviceLabel;
    /**
     * Slot whose calibration directory the read helpers use. It must name a slot that has been
     * downloaded, or those reads return null.
     */
    public static int sampleIndex;

    /**
     * Outgoing text commands in FIFO order. The head stays in place until an ACK removes it or the
     * send loop gives up on it. Every access goes through the synchronized helpers because the
     * send loop, the receive loop and callers all touch it.
     */
    private static ArrayList<String> sendQueue = new ArrayList<>();

    /**
     * Starts true, so the loops cannot run before onConnect. Setting it true makes both loops exit
     * at their next check.
     */
    private static boolean disconnected = true;

    /**
     * Returns the head without removing it, so the send loop can resend the same message until it
     * is acknowledged. Returns null when the queue is empty.
     */
    protected static String peekSendMessage() {
        synchronized (sendQueue) {
            if (sendQueue.size() > 0)
                return sendQueue.get(0);
            return null;
        }
    }

    /**
     * Appends under the queue lock, then logs the count and every queued message trimmed, for
     * example 'Count : 2, a, b'.
     */
    public static void enqueueMessage(String message) {
        synchronized (sendQueue) {
            sendQueue.add(message);

            String log = "Count : " + sendQueue.size();
            for (int i = 0; i < sendQueue.size(); ++i)
                log += ", " + sendQueue.get(i).trim();

            AppLog.d("BL", "queue, log : " + log);
        }
    }

    /**
     * Removes and returns the head, or returns null when empty. It is called when an ACK arrives
     * and when the send loop drops a message after repeated sends.
     */
    protected static String pollSendMessage() {
        synchronized (sendQueue) {
            if (sendQueue.size() > 0)
                return sendQueue.remove(0);
            return null;
        }
    }

    /**
     * Last message the send loop wrote. Seeing the same head again on the next pass means no ACK
     * arrived within the 500 ms gap, and that counts as a failed send.
     */
    private static String lastSentMessage = null;

    private static int sendFailCount = 0;

    /**
     * Substring the receive loop treats as an acknowledgement. waitForToken replaces it, and it
     * keeps that value until the next wait, so any later reply containing it also pops the send
     * queue.
     */
    private static String ackToken = "ACK";

    /**
     * Set by the receive loop and polled by waitForToken, which clears it before each wait.
     */
    private static boolean ackReceived = false;

    /**
     * Raw notification payloads. The broadcast receiver appends them and the receive loop removes
     * them from index 0, so replies are handled in arrival order.
     */
    private static List<byte[]> receiveQueue = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Four-character pin derived in handleRandomAction. sendAuthPin uses it, ACTION_CODE saves it
     * under the device name, and savePinCode then clears it.
     */
    private static String lastPinCode = null;

    /**
     * Helper thread that connectToDevice joins while the service binds. The service callbacks
     * interrupt and null it so the join ends early.
     */
    private Thread waitThread = null;

    /**
     * Starts the send and receive loops. Both run while disconnected is false and share the queues
     * and reply fields, so onConnect clears disconnected before calling this.
     */
    private void startCommunicationThreads() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Send loop: writes the queue head every 500 ms until it is acknowledged. Trace
                // for an unanswered message M: M is written on the first three passes while
                // sendFailCount goes 0, 1, 2. On the fourth pass the count reaches 3, M is
                // dropped, and the next head is written in that same pass.
                while (!disconnected) {
                    try {
                        String message = peekSendMessage();
                        // An empty queue is polled every 100 ms rather than blocking.
                        if (TextUtils.isEmpty(message)) {
                            Thread.sleep(100);
                            continue;
                        }
                        if (!TextUtils.isEmpty(lastSentMessage) && lastSentMessage.equals(message)) {
                            ++sendFailCount;
                            AppLog.d("BL_MSG", "send failed, count : " + sendFailCount + ", message " + message);

                            if (sendFailCount >= 3) {
                                AppLog.d("BL_MSG", "send count over 3, remove " + message);
                                pollSendMessage();
                                message = peekSendMessage();
                                sendFailCount = 0;
                            }
                        } else {
                            // A new head resets the counter and becomes the message compared on
                            // the next pass.
                            sendFailCount = 0;
                            lastSentMessage = message;
                        }

                        logMessage("[" + getTimestamp() + "] TX: " + message.trim() + ", this : " + appContext);

                        // Exceptions from encoding or writing are caught at the end of the loop
                        // body, so one failed write does not end the loop.
                        uartService.writeData(message.getBytes("UTF-8"));

                        // The 500 ms gap is how long the device has to ACK before the same head
                        // counts as a failed send.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Receive loop: decodes each payload as UTF-8, trims it, acknowledges it and
                // dispatches it by substring. The order of the else-if checks decides which
                // handler wins when a reply contains several markers.
                while (!disconnected) {
                    try {
                        if (receiveQueue.size() <= 0) {
                            Thread.sleep(50);
                            continue;
                        }

                        byte[] bytes = receiveQueue.remove(0);
                        String text = new String(bytes, "UTF-8");
                        text = text.trim();
                        AppLog.d("BL", "text : " + text);
                        if (text.length() > 0)
                            logMessage("[" + getTimestamp() + "] RX: " + text + ", this : " + appContext);
                        if (TextUtils.isEmpty(text))
                            continue;
                        // A reply that contains the current ackToken both completes a pending
                        // waitForToken and removes the queued head. While a download marker such
                        // as 'cm0' is the token, command replies therefore count as
                        // acknowledgements too.
                        if (text.contains(ackToken)) {
                            ackReceived = true;
                            String removed = pollSendMessage();
                            sendFailCount = 0;
                            AppLog.d("BL_MSG", "remove by ack, removed : " + removed);
                        }

                        // Every reply that is not itself an ACK is answered with '[MT]ACK',
                        // written directly rather than queued.
                        if (!text.contains("ACK"))
                            sendAck(text);

                        // For download replies, the first copy goes to firstReply and every later
                        // one overwrites secondReply; the download compares the two for equality.
                        if (text.contains("lb:")) {
                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("refw")) {
                            // Fixed reply types set the file number directly: refw gives 10, refd
                            // gives 11 and dkth gives 12.
                            responseIndex = 10;

                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("refd")) {
                            responseIndex = 11;

                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("dkth")) {
                            responseIndex = 12;

                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("cm0")) {
                            // The two characters at positions 2–3 of the trimmed reply are parsed
                            // as the row number. A non-numeric pair throws NumberFormatException,
                            // which the loop's catch logs, and the reply is then not stored.
                            int index = Integer.parseInt(text.substring(2, 4));

                            responseIndex = index;

                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("dm0")) {
                            int index = Integer.parseInt(text.substring(2, 4));

                            // dm rows are offset by 100, so row 3 is saved as file 103. This
                            // matches the numbers calculateColor reads for the dark matrices.
                            responseIndex = 100 + index;

                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("read_ccf")) {
                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("read_led_br")) {
                            if (firstReply == null)
                                firstReply = Arrays.copyOf(bytes, bytes.length);
                            else
                                secondReply = Arrays.copyOf(bytes, bytes.length);
                        } else if (text.contains("BT:")) {

                        } else if (text.contains("PP")) {
                            // A press reply ('PP') maps a second marker to a menu key, and release
                            // replies ('RR') below do the same. If none of 'UU', 'DD', 'SS' or
                            // 'MM' is present, the key stays null and is still dispatched.
                            KeyId keyId = null;

                            if (text.contains("UU"))
                                keyId = KeyId.KEY_ID_MENU_UP;
                            else if (text.contains("DD"))
                                keyId = KeyId.KEY_ID_MENU_DOWN;
                            else if (text.contains("SS"))
                                keyId = KeyId.KEY_ID_MENU_CAMERA;
                            else if (text.contains("MM"))
                                keyId = KeyId.KEY_ID_MENU_MODE;

                            dispatchKey(keyId, KeyState.KEY_STATE_DOWN);
                        } else if (text.contains("RR")) {
                            KeyId keyId = null;

                            if (text.contains("UU"))
                                keyId = KeyId.KEY_ID_MENU_UP;
                            else if (text.contains("DD"))
                                keyId = KeyId.KEY_ID_MENU_DOWN;
                            else if (text.contains("SS"))
                                keyId = KeyId.KEY_ID_MENU_CAMERA;
                            else if (text.contains("MM"))
                                keyId = KeyId.KEY_ID_MENU_MODE;

                            dispatchKey(keyId, KeyState.KEY_STATE_UP);
                        } else if (text.contains("[CS]") && text.length() >= 20) {
                            int hexCount = 0;
                            for (int i = 4; i < 20; ++i)
                                if (bytes[i] <= '9' && bytes[i] >= '0' || bytes[i] <= 'f' && bytes[i] >= 'a')
                                    ++hexCount;

                            if (hexCount >= 16) {
                                // Integration time and gain come from the stored ccf of the
                                // current slot, defaulting to 't07,g05'. Characters 1–2 give time
                                // 7 and characters 5–6 give gain 5.
                                String ccf = readStoredCcf();
                                if (TextUtils.isEmpty(ccf))
                                    ccf = "t07,g05";

                                int integrationTime = Integer.parseInt(ccf.substring(1, 3));
                                float integrationPow = integrationTime * 1.0f;
                                double gain = Integer.parseInt(ccf.substring(5, 7)) * 1.0f;
                                // The scale is 2^gain × 5 / (2^time × 1024). With the default, 2^5
                                // × 5 = 160 and 2^7 × 1024 = 131072, so a raw channel of hex 0400
                                // (1024) becomes 1024 × 160 / 131072 = 1.25.
                                float gainPow = (float) Math.pow(2.0, gain) * 5.0f;
                                float integrationDiv = (float) Math.pow(2.0, integrationPow) * 1024f;

                                // The channels sit at characters 8–11, 12–15 and 16–19 as
                                // four-digit hex. Characters 4–7 pass the hex check but are not
                                // used.
                                final int x_val = Integer.parseInt(text.substring(4 + 4, 4 + 8), 16);
                                final int y_val = Integer.parseInt(text.substring(4 + 8, 4 + 12), 16);
                                final int z_val = Integer.parseInt(text.substring(4 + 12, 4 + 16), 16);
                                AppLog.d("CO", "x_val : " + x_val + ", y_val : " + y_val + ", z_val : " + z_val);
                                float[] src = {x_val, y_val, z_val};
                                double[] sampleXYZ = { src[0] * gainPow / integrationDiv, src[1] * gainPow / integrationDiv , src[2] * gainPow / integrationDiv };

                                AppLog.d("CO", "gain : " + gainPow + ", time : " + integrationDiv);
                                AppLog.d("CO", "sampleXYZ[0] : " + sampleXYZ[0] + ", sampleXYZ[1] : " + sampleXYZ[1] + ", sampleXYZ[2] : " + sampleXYZ[2]);
                                final int[] rgb = new int[3];
                                final float[] lab = new float[3];
                                calculateColor(sampleXYZ, lab, rgb);

                                // Hue is atan2(b, a) in degrees, so it runs from −180 to 180; for
                                // example, a = 0 and b = 10 give 90.
                                float hue = (float)(Math.atan2(lab[2], lab[1]) * 180.0 / Math.PI);

                                dispatchTouch(hue, lab[0], lab[1], lab[2], rgb[0], rgb[1], rgb[2]);
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.exception("BL", ex.toString(), ex);
                    }
                }
            }
        }).start();
    }

    /**
     * Written directly rather than queued, so an acknowledgement never waits behind queued
     * commands or gets resent. Errors are only printed.
     */
    private static void sendAck(String responseText) {
        try
        {
            logMessage("[" + getTimestamp() + "] TX: [MT]ACK, src : " + responseText + ", this : " + appContext);
            uartService.writeData("[MT]ACK\r\n".getBytes("UTF-8"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private AlertDialog dialog = null;

    /**
     * Routes service broadcasts: link loss, service discovery, incoming data and the two
     * authentication steps. It runs on the main thread, so data payloads are only queued here and
     * are parsed by the receive loop.
     */
    private BroadcastReceiver uartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A lost link runs onDisconnect, which stops both loops and clears the connected
            // device.
            if(action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                onDisconnect(true);
            }
            // Turns on the service's TX notification once services are discovered. Nothing is done
            // if the service is already gone.
            if(action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                if(uartService != null)
                    uartService.enableTxNotification();
            }
            if(action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE"))
            {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

                receiveQueue.add(txValue);
            }

            // A random challenge from the device is answered with a derived pin by
            // handleRandomAction.
            if(action.equals("ACTION_RanDom"))
            {
                AppLog.d("REC", "random");

                handleRandomAction(intent);
            }

            // Authentication reply, handled on mainHandler. It finds the GATT-connected device
            // whose address equals targetAddress, records it, stores the pending pin under the
            // saved name and runs onConnect to start the loops. Without a matching device nothing
            // happens and the loops stay stopped.
            if(action.equals("ACTION_CODE"))
            {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

                mainHandler.post(new Runnable() {
                    public void run() {
                        try
                        {
                            String pinCode = new String(txValue, "UTF-8");
                            logMessage("[" + getTimestamp() + "]Authencation success!");

                            BluetoothManager bluetoothManager = (BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);

                            List<BluetoothDevice> devList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

                            for(BluetoothDevice dev : devList)
                            {
                                AppLog.d("BL", "device : " + dev + "< mTry : " + targetAddress);

                                if(dev.getAddress().equals(targetAddress))
                                {
                                    setConnectedDevice(dev);

                                    String name = getSavedName();

                                    AppLog.d("BL", "set last pin, name : " + name + ", mLastPinCode : " + lastPinCode);

                                    savePinCode(name, lastPinCode);

                                    onConnect();

                                    break;
                                }
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // A device without the UART service is fully disconnected, which also unbinds the
            // service and unregisters this receiver.
            if(action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"))
            {
                disconnect();
            }
        }
    };

    protected Context getContext() {
        AppLog.d("BL", "return context, mContext : " + appContext);
        return appContext;
    }

    /**
     * Must list every action that onReceive checks, because an action left out here is never
     * delivered to the receiver.
     */
    private static IntentFilter createIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

        intentFilter.addAction("ACTION_CODE");
        intentFilter.addAction("ACTION_RanDom");

        return intentFilter;
    }

    /**
     * Writes the ccf string to <log dir>/DeviceVendor/BluetoothDev/<URL-encoded address>/t/ccf,
     * creating directories as needed; URL encoding turns the address colons into %3A. The t
     * directory is the download's staging area, renamed to label_slot when the download ends.
     * Errors are only logged.
     */
    private static void saveCcfFile(String content)
    {
        FileOutputStream fos = null;

        try
        {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            parent = new File(parent, "t");

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            File destFile = new File(parent, "ccf");
            fos = new FileOutputStream(destFile);

            fos.write(content.getBytes());
            fos.flush();
            fos.close();
        }
        catch(Exception ex)
        {
            AppLog.exception("BL", ex.toString(), ex);
        }
    }

    /**
     * Writes one float per line into the staging file named by index; for example, {1.0, 2.5}
     * becomes '1.0\n2.5\n'. readSensorValues parses these lines back.
     */
    private static void saveSensorValues(int index, float[] values)
    {
        FileOutputStream fos = null;

        try
        {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            parent = new File(parent, "t");

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            File destFile = new File(parent, "" + index);
            fos = new FileOutputStream(destFile);

            for(float value : values)
            {
                fos.write((value + "\n").getBytes());
            }

            fos.flush();
            fos.close();
        }
        catch(Exception ex)
        {
            AppLog.exception("BL", ex.toString(), ex);
        }
    }

    /**
     * Stores the brightness text exactly as received in t/led_br.
     */
    private static void saveLedBrightness(String ledBrightness)
    {
        FileOutputStream fos = null;

        try
        {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            parent = new File(parent, "t");

            if(!parent.exists())
            {
                parent.mkdirs();
            }

            File destFile = new File(parent, "led_br");

            fos = new FileOutputStream(destFile);

            fos.write(ledBrightness.getBytes());
            fos.flush();
            fos.close();
        }
        catch(Exception ex)
        {
            AppLog.exception("BL", ex.toString(), ex);
        }
    }

    /**
     * Reads the first line of ccf from the label_slot directory chosen by deviceLabel and
     * sampleIndex, not from the staging t directory. It returns null when the file is missing or
     * unreadable, and callers then use 't07,g05'.
     */
    private static String readStoredCcf() {
        try {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            File srcFile = new File(parent, deviceLabel + "_" + sampleIndex);
            srcFile = new File(srcFile, "ccf");

            BufferedReader reader = new BufferedReader(new FileReader(srcFile));
            String line = reader.readLine();

            reader.close();

            return line;
        } catch (Exception ex) {
            AppLog.exception("BL", ex.toString(), ex);
            return null;
        }
    }

    /**
     * Reads led_br from the current label_slot directory. It returns null when the file is
     * missing, and sendLedBrightness then falls back to 100.
     */
    private static String readLedBrightness()
    {
        try
        {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            File srcFile = new File(parent, deviceLabel + "_" + sampleIndex);
            srcFile = new File(srcFile, "led_br");

            BufferedReader reader = new BufferedReader(new FileReader(srcFile));
            String line = reader.readLine();

            reader.close();

            return line;
        }
        catch(Exception ex)
        {
            AppLog.exception("BL", ex.toString(), ex);
            return null;
        }
    }

    /**
     * Parses every line of the record file as a float. A missing file or a bad line returns null;
     * calculateColor indexes that result directly, so the exception ends the current [CS]
     * handling.
     */
    private static float[] readSensorValues(int index)
    {
        try
        {
            File parent = new File(DebugHelper.getLogDirectory() +"/DeviceVendor/BluetoothDev/");
            parent = new File(parent, URLEncoder.encode(targetAddress));

            File srcFile = new File(parent, deviceLabel + "_" + sampleIndex);
            srcFile = new File(srcFile, "" + index);

            BufferedReader reader = new BufferedReader(new FileReader(srcFile));

            String line;
            ArrayList<Float> values = new ArrayList<>();

            while((line = reader.readLine()) != null)
            {
                values.add(Float.parseFloat(line));
            }

            float[] result = new float[values.size()];

            for(int i = 0, length = values.size(); i < length; ++i)
            {
                result[i] = values.get(i);
            }

            reader.close();

            return result;
        }
        catch(Exception ex)
        {
            AppLog.exception("BL", ex.toString(), ex);
            return null;
        }
    }

    private static String targetAddress;

    private static void logMessage(String message)
    {
        AppLog.d("BL_MSG", message);
    }

    // Vector logging is disabled.
    private static void logVector(double[] values, String name)
    {
    }

    private static void logFloats(float[] values, String name)
    {
    }

    private static void logInts(int[] values, String name)
    {
    }

    /**
     * Epoch milliseconds as a decimal string, used as the log timestamp.
     */
    protected static String getTimestamp()
    {
        return (Calendar.getInstance().getTimeInMillis()) + "";
    }

    /**
     * Matrix-vector product that uses matrix[0].length as the column count for every row. Each
     * factor is cast to float before multiplying, so the products have single precision while the
     * sum stays double. Example: {{1,2},{3,4}} × {1,1} = {3,7}.
     */
    public static double[] multiplyMatrix(double[][] matrix, double[] vec) {
        final int m = matrix.length;
        final int n = matrix[0].length;
        final double[] result = new double[m];
        if (vec.length != n) {
            throw new RuntimeException("Illegal matrix dimensions.");
        } else {
            for (int i = 0; i < m; i++)
                for (int j = 0; j < n; j++) {
                    result[i] += (float) matrix[i][j] * (float) vec[j];
                }
        }
        return result;
    }

    /**
     * Reinterprets four big-endian bytes as an IEEE-754 float; for example, 3F 80 00 00 gives
     * 1.0f.
     */
    public static float bytesToFloat(byte[] bytes) {
        return Float.intBitsToFloat(bytesToInt(bytes));
    }

    /**
     * Big-endian: byte 0 is the most significant, so {0,0,1,0} gives 256. Only the first four
     * bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] bytes) {
        int offset = 0;
        return (0x000000FF & (bytes[offset++] & 0xFF)) << 24 | (0x000000FF & (bytes[offset++] & 0xFF)) << 16 |

                (0x000000FF & (bytes[offset++] & 0xFF)) << 8 | (0x000000FF & (bytes[offset] & 0xFF));
    }

    /**
     * Converts a scaled XYZ sample into Lab and RGB using the calibration records of the current
     * slot. Both a white path and a dark path are computed in full. The dark path is used only
     * when every sample channel is below its dark threshold; otherwise the white path fills outLab
     * and outRGB.
     */
    protected static void calculateColor(final double[] sampleXYZ, final float[] outLab, final int[] outRGB)
    {
        double[][] mConvert_Matrix_White_K = new double[3][3];
        double[][] mConvert_Matrix_Dark_K = new double[3][3];
        double[][] mConvert_Matrix_White_D50_K = new double[3][3];
        double[][] mConvert_Matrix_Dark_D50_K = new double[3][3];
        // These starting values are overwritten by records 4–6 before use, so the stored
        // calibration always decides this matrix.
        double[][] mXYZ_sRGB_D50 = {
                {+3.2538561, -1.6168667, -0.4906146},
                {-0.9787684, 2.0361415, 0.0334540},
                {+0.0719453, -0.2289914, 1.5652427}
        };

        float[] mWhite_Ref_XYZ;
        float[] mDark_Ref_XYZ;
        float[] mDark_Threshold_XYZ;

        {
            // Each matrix row is one three-float record, and every element re-reads its file, so
            // each record is parsed three times. Records 1–3 form the white matrix, 4–6 the
            // XYZ-to-RGB matrix, 7–9 the white D50 matrix, 10–12 the white reference, dark
            // reference and threshold, 101–103 the dark matrix, and 104–106 the dark D50 matrix.
            mConvert_Matrix_White_K[0][0] = readSensorValues(1)[0];
            mConvert_Matrix_White_K[0][1] = readSensorValues(1)[1];
            mConvert_Matrix_White_K[0][2] = readSensorValues(1)[2];

            mConvert_Matrix_White_K[1][0] = readSensorValues(2)[0];
            mConvert_Matrix_White_K[1][1] = readSensorValues(2)[1];
            mConvert_Matrix_White_K[1][2] = readSensorValues(2)[2];

            mConvert_Matrix_White_K[2][0] = readSensorValues(3)[0];
            mConvert_Matrix_White_K[2][1] = readSensorValues(3)[1];
            mConvert_Matrix_White_K[2][2] = readSensorValues(3)[2];

            logVector(mConvert_Matrix_White_K[0], "mConvert_Matrix_White_K[0]");
            logVector(mConvert_Matrix_White_K[1], "mConvert_Matrix_White_K[1]");
            logVector(mConvert_Matrix_White_K[2], "mConvert_Matrix_White_K[2]");

            mXYZ_sRGB_D50[0][0] = readSensorValues(4)[0];
            mXYZ_sRGB_D50[0][1] = readSensorValues(4)[1];
            mXYZ_sRGB_D50[0][2] = readSensorValues(4)[2];

            mXYZ_sRGB_D50[1][0] = readSensorValues(5)[0];
            mXYZ_sRGB_D50[1][1] = readSensorValues(5)[1];
            mXYZ_sRGB_D50[1][2] = readSensorValues(5)[2];

            mXYZ_sRGB_D50[2][0] = readSensorValues(6)[0];
            mXYZ_sRGB_D50[2][1] = readSensorValues(6)[1];
            mXYZ_sRGB_D50[2][2] = readSensorValues(6)[2];

            logVector(mXYZ_sRGB_D50[0], "mXYZ_sRGB_D50[0]");
            logVector(mXYZ_sRGB_D50[1], "mXYZ_sRGB_D50[1]");
            logVector(mXYZ_sRGB_D50[2], "mXYZ_sRGB_D50[2]");

            mConvert_Matrix_White_D50_K[0][0] = readSensorValues(7)[0];
            mConvert_Matrix_White_D50_K[0][1] = readSensorValues(7)[1];
            mConvert_Matrix_White_D50_K[0][2] = readSensorValues(7)[2];

            mConvert_Matrix_White_D50_K[1][0] = readSensorValues(8)[0];
            mConvert_Matrix_White_D50_K[1][1] = readSensorValues(8)[1];
            mConvert_Matrix_White_D50_K[1][2] = readSensorValues(8)[2];

            mConvert_Matrix_White_D50_K[2][0] = readSensorValues(9)[0];
            mConvert_Matrix_White_D50_K[2][1] = readSensorValues(9)[1];
            mConvert_Matrix_White_D50_K[2][2] = readSensorValues(9)[2];

            logVector(mConvert_Matrix_White_D50_K[0], "mConvert_Matrix_White_D50_K[0]");
            logVector(mConvert_Matrix_White_D50_K[1], "mConvert_Matrix_White_D50_K[1]");
            logVector(mConvert_Matrix_White_D50_K[2], "mConvert_Matrix_White_D50_K[2]");

            mWhite_Ref_XYZ = readSensorValues(10);
            mDark_Ref_XYZ = readSensorValues(11);
            mDark_Threshold_XYZ = readSensorValues(12);

            logFloats(mWhite_Ref_XYZ, "mWhite_Ref_XYZ");
            logFloats(mDark_Ref_XYZ, "mDark_Ref_XYZ");
            logFloats(mDark_Threshold_XYZ, "mDark_Threshold_XYZ");

            mConvert_Matrix_Dark_K[0][0] = readSensorValues(101)[0];
            mConvert_Matrix_Dark_K[0][1] = readSensorValues(101)[1];
            mConvert_Matrix_Dark_K[0][2] = readSensorValues(101)[2];

            mConvert_Matrix_Dark_K[1][0] = readSensorValues(102)[0];
            mConvert_Matrix_Dark_K[1][1] = readSensorValues(102)[1];
            mConvert_Matrix_Dark_K[1][2] = readSensorValues(102)[2];

            mConvert_Matrix_Dark_K[2][0] = readSensorValues(103)[0];
            mConvert_Matrix_Dark_K[2][1] = readSensorValues(103)[1];
            mConvert_Matrix_Dark_K[2][2] = readSensorValues(103)[2];

            logVector(mConvert_Matrix_Dark_K[0], "mConvert_Matrix_Dark_K[0]");
            logVector(mConvert_Matrix_Dark_K[1], "mConvert_Matrix_Dark_K[1]");
            logVector(mConvert_Matrix_Dark_K[2], "mConvert_Matrix_Dark_K[2]");

            mConvert_Matrix_Dark_D50_K[0][0] = readSensorValues(104)[0];
            mConvert_Matrix_Dark_D50_K[0][1] = readSensorValues(104)[1];
            mConvert_Matrix_Dark_D50_K[0][2] = readSensorValues(104)[2];

            mConvert_Matrix_Dark_D50_K[1][0] = readSensorValues(105)[0];
            mConvert_Matrix_Dark_D50_K[1][1] = readSensorValues(105)[1];
            mConvert_Matrix_Dark_D50_K[1][2] = readSensorValues(105)[2];

            mConvert_Matrix_Dark_D50_K[2][0] = readSensorValues(106)[0];
            mConvert_Matrix_Dark_D50_K[2][1] = readSensorValues(106)[1];
            mConvert_Matrix_Dark_D50_K[2][2] = readSensorValues(106)[2];

            logVector(mConvert_Matrix_Dark_D50_K[0], "mConvert_Matrix_Dark_D50_K[0]");
            logVector(mConvert_Matrix_Dark_D50_K[1], "mConvert_Matrix_Dark_D50_K[1]");
            logVector(mConvert_Matrix_Dark_D50_K[2], "mConvert_Matrix_Dark_D50_K[2]");


        }

        logVector(sampleXYZ, "sampleXYZ");

        double[] calibrationXYZ = new double[3];
        // The dark reference is subtracted and the result divided by 100 before either matrix is
        // applied; both paths start from this same vector.
        calibrationXYZ[0] = (sampleXYZ[0] - mDark_Ref_XYZ[0]) / 100.0f;
        calibrationXYZ[1] = (sampleXYZ[1] - mDark_Ref_XYZ[1]) / 100.0f;
        calibrationXYZ[2] = (sampleXYZ[2] - mDark_Ref_XYZ[2]) / 100.0f;

        logVector(calibrationXYZ, "calibrationXYZ");

        double[] calibrated_White_XYZ = multiplyMatrix(mConvert_Matrix_White_K, calibrationXYZ);
        double[] calibrated_Dark_XYZ = multiplyMatrix(mConvert_Matrix_Dark_K, calibrationXYZ);

        logVector(calibrated_White_XYZ, "calibrated_White_XYZ");
        logVector(calibrated_Dark_XYZ, "calibrated_Dark_XYZ");

        // Each RGB channel goes through a square root, is multiplied by 255 and is capped at 255:
        // 0.25 gives 127.5, and 1.0 or 2.0 gives 255. A negative channel gives NaN, which Math.min
        // passes through; the NaN spreads through the D50 product and rounds to 0 at the end.
        double[] calculated_sRGB_White_D50 = multiplyMatrix(mXYZ_sRGB_D50, calibrated_White_XYZ);
        calculated_sRGB_White_D50[0] = Math.min(255.0, Math.sqrt(calculated_sRGB_White_D50[0]) * 255.0);
        calculated_sRGB_White_D50[1] = Math.min(255.0, Math.sqrt(calculated_sRGB_White_D50[1]) * 255.0);
        calculated_sRGB_White_D50[2] = Math.min(255.0, Math.sqrt(calculated_sRGB_White_D50[2]) * 255.0);

        logVector(calculated_sRGB_White_D50, "calculated_sRGB_White_D50");

        double[] calculated_sRGB_Dark_D50 = multiplyMatrix(mXYZ_sRGB_D50, calibrated_Dark_XYZ);
        calculated_sRGB_Dark_D50[0] = Math.min(255.0, Math.sqrt(calculated_sRGB_Dark_D50[0]) * 255.0);
        calculated_sRGB_Dark_D50[1] = Math.min(255.0, Math.sqrt(calculated_sRGB_Dark_D50[1]) * 255.0);
        calculated_sRGB_Dark_D50[2] = Math.min(255.0, Math.sqrt(calculated_sRGB_Dark_D50[2]) * 255.0);

        logVector(calculated_sRGB_Dark_D50, "calculated_sRGB_Dark_D50");

        // The D50 matrices map the 0–255 RGB values to the final RGB, which is rounded but not
        // clamped.
        double[] calculated_pantone_White = multiplyMatrix(mConvert_Matrix_White_D50_K, calculated_sRGB_White_D50);
        logVector(calculated_pantone_White, "calculated_PANTONE_White");

        double[] calculated_pantone_Dark = multiplyMatrix(mConvert_Matrix_Dark_D50_K, calculated_sRGB_Dark_D50);
        logVector(calculated_pantone_Dark, "calculated_PANTONE_Dark");

        double[] calculated_Lab_White_IF = new double[3];
        // Applies the CIE Lab f(t) with t = XYZ / (white reference / 100): the cube root when t is
        // above 0.0088565, otherwise (903.3·t + 16) / 116. For example, t = 1 gives 1 and t =
        // 0.008 gives (7.2264 + 16) / 116 ≈ 0.2002. The dark path below divides by the same white
        // reference.
        calculated_Lab_White_IF[0] = (float)((calibrated_White_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f) > 0.0088565f ? Math.pow((calibrated_White_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_White_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f)) + 16) / 116.0);
        calculated_Lab_White_IF[1] = (float)((calibrated_White_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f) > 0.0088565f ? Math.pow((calibrated_White_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_White_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f)) + 16) / 116.0);
        calculated_Lab_White_IF[2] = (float)((calibrated_White_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f) > 0.0088565f ? Math.pow((calibrated_White_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_White_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f)) + 16) / 116.0);

        logVector(calculated_Lab_White_IF, "calculated_LAB_White_IF");

        double[] calculated_Lab_Dark_IF = new double[3];
        calculated_Lab_Dark_IF[0] = (float)((calibrated_Dark_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f) > 0.0088565f ? Math.pow((calibrated_Dark_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_Dark_XYZ[0] * 1.0) / (mWhite_Ref_XYZ[0] / 100.0f)) + 16) / 116.0);
        calculated_Lab_Dark_IF[1] = (float)((calibrated_Dark_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f) > 0.0088565f ? Math.pow((calibrated_Dark_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_Dark_XYZ[1] * 1.0) / (mWhite_Ref_XYZ[1] / 100.0f)) + 16) / 116.0);
        calculated_Lab_Dark_IF[2] = (float)((calibrated_Dark_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f) > 0.0088565f ? Math.pow((calibrated_Dark_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f), 1 / 3.0) : (903.3f * ((calibrated_Dark_XYZ[2] * 1.0) / (mWhite_Ref_XYZ[2] / 100.0f)) + 16) / 116.0);

        logVector(calculated_Lab_Dark_IF, "calculated_LAB_Dark_IF");

        double[] calculated_Lab_White;
        // L = 116·fY − 16, a = 500·(fX − fY) and b = 200·(fY − fZ). fY = 1 gives L = 100, and
        // equal f values give a = b = 0.
        calculated_Lab_White = new double[]{(116.0 * calculated_Lab_White_IF[1]) - 16.0, 500.0 * (calculated_Lab_White_IF[0] - calculated_Lab_White_IF[1]), 200.0 * (calculated_Lab_White_IF[1] - calculated_Lab_White_IF[2])};

        logVector(calculated_Lab_White, "calculated_LAB_White");

        double[] calculated_Lab_Dark;
        calculated_Lab_Dark = new double[]{(116.0 * calculated_Lab_Dark_IF[1]) - 16.0, 500.0 * (calculated_Lab_Dark_IF[0] - calculated_Lab_Dark_IF[1]), 200.0 * (calculated_Lab_Dark_IF[1] - calculated_Lab_Dark_IF[2])};

        logVector(calculated_Lab_Dark, "calculated_LAB_Dark");

        // whiteCal is false only when all three channels are below their thresholds; a single
        // channel at or above its threshold selects the white path.
        boolean whiteCal = !((mDark_Threshold_XYZ[0] > sampleXYZ[0]) && (mDark_Threshold_XYZ[1] > sampleXYZ[1])
                && (mDark_Threshold_XYZ[2] > sampleXYZ[2]));

        AppLog.d("CO", "whiteCal : " + whiteCal);

        if(whiteCal)
        {
            outRGB[0] = (int)Math.round(calculated_pantone_White[0]);
            outRGB[1] = (int)Math.round(calculated_pantone_White[1]);
            outRGB[2] = (int)Math.round(calculated_pantone_White[2]);

            outLab[0] = (float)calculated_Lab_White[0];
            outLab[1] = (float)calculated_Lab_White[1];
            outLab[2] = (float)calculated_Lab_White[2];
        }
        else
        {
            outRGB[0] = (int)Math.round(calculated_pantone_Dark[0]);
            outRGB[1] = (int)Math.round(calculated_pantone_Dark[1]);
            outRGB[2] = (int)Math.round(calculated_pantone_Dark[2]);

            outLab[0] = (float)calculated_Lab_Dark[0];
            outLab[1] = (float)calculated_Lab_Dark[1];
            outLab[2] = (float)calculated_Lab_Dark[2];
        }

        logInts(outRGB, "outRGB");
        logFloats(outLab, "outLab");
    }



    /**
     * Maps download step 1–20 to its request: steps 1–9 are cm rows, 10–12 the reference requests,
     * 13–18 dm rows numbered from 1 (14 gives dm_row02), 19 LED brightness and 20 ccf. Any other
     * value returns an empty command.
     */
    private String getCommand(int index)
    {
        switch(index)
        {
            case 1: case 2: case 3:
            case 4: case 5: case 6:
            case 7: case 8: case 9:
                // %02d pads the row number, so 5 becomes '[MT]cm_row05' followed by CRLF.
                return String.format("[MT]cm_row%02d\r\n", index);
            case 10:
                return "[MT]ref_white\r\n";
            case 11:
                return "[MT]ref_dark\r\n";
            case 12:
                return "[MT]dark_th\r\n";
            case 13: case 14: case 15:
            case 16: case 17: case 18:
                return String.format("[MT]dm_row%02d\r\n", index - 12);
            case 19:
                return "[MT]read_led_br\r\n";
            case 20:
                return "[MT]read_ccf\r\n";
            default:
                return "";
        }
    }

    /**
     * Reads three big-endian floats at byte offsets 4, 8 and 12, so the reply needs at least 16
     * bytes; the first four bytes are skipped.
     */
    private static float[] parseFloatTriple(byte[] bytes)
    {
        byte[] floatBytes = new byte[4];

        System.arraycopy(bytes, 4, floatBytes, 0, floatBytes.length);
        float v1 = bytesToFloat(floatBytes);

        floatBytes = new byte[4];

        System.arraycopy(bytes, 8, floatBytes, 0, floatBytes.length);
        float v2 = bytesToFloat(floatBytes);

        floatBytes = new byte[4];

        System.arraycopy(bytes, 12, floatBytes, 0, floatBytes.length);
        float v3 = bytesToFloat(floatBytes);

        return new float[] { v1, v2, v3 };
    }

    /**
     * Returns the substring that marks step i's reply. It must match the receive loop's branches,
     * because waitForToken succeeds only when a reply contains it and the reply is stored only
     * when a branch matches.
     */
    private String getAckToken(int index)
    {
        switch(index)
        {
            case 1: case 2: case 3:
            case 4: case 5: case 6:
            case 7: case 8: case 9:
                return "cm0";
            case 10:
                return "refw";
            case 11:
                return "refd";
            case 12:
                return "dkth";
            case 13: case 14: case 15:
            case 16: case 17: case 18:
                return "dm0";
            case 19:
                return "read_led_br";
            case 20:
                return "read_ccf";
            default:
                return "";
        }
    }

    public UartService getUartService() {
        return uartService;
    }

    /**
     * Waits for a reply containing 'ACK'; this also resets the shared token to ACK after a
     * download marker.
     */
    protected boolean waitForAck(long limit) {
        return waitForToken(limit, "ACK");
    }

    /**
     * Interruptions are printed and swallowed, so callers keep waiting; the connect wait loop
     * relies on its own null checks to stop.
     */
    protected void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits in 5 ms steps and counts only the sleeps, so the real elapsed time can exceed limit.
     * With limit 2000 it returns false once dt reaches 2005, after 401 sleeps. ackReceived is
     * cleared first, so a reply that arrives before the wait starts does not count.
     */
    protected boolean waitForToken(long limit, String token) {
        BluetoothUartController.ackToken = token;

        ackReceived = false;

        long dt = 0;
        while (!ackReceived) {
            sleepQuietly(5);

            dt += 5;
            if (dt > limit)
                return false;
        }
        return true;
    }

    /**
     * Writes straight to the service, bypassing the send queue and its resends; callers confirm
     * delivery with waitForAck or waitForToken.
     */
    protected void sendBytes(byte[] bytes) {
        getUartService().writeData(bytes);
    }

    // Builds the 4-byte authentication answer from the device address, the stored pin and the random challenge.
    private void sendAuthPin(byte[] random) {
        // Requires a four-character pin, an address of twelve hex digits once colons are removed,
        // and a four-byte challenge. If any of these fails, an error toast is shown and nothing is
        // written.
        byte[] pinCodeBytes = lastPinCode.getBytes();

        AppLog.d("BL", "try address : " + targetAddress);

        byte[] addressBytes = HexUtil.hexToBytes(targetAddress.replaceAll(":", ""));

        if (pinCodeBytes.length != 4 || addressBytes.length != 6 || random.length != 4) {
            ToastHelper.makeText(getContext(), R.string.ApplicationError, Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] pinCode = new byte[4];
        // Byte 0 XORs address bytes 0, 2 and 4 with challenge byte 0; byte 1 XORs address bytes 1,
        // 3 and 5 with challenge byte 1. Bytes 2 and 3 XOR the pin character pairs with challenge
        // bytes 2 and 3; for example, 'a' (0x61) XOR 'b' (0x62) is 0x03 before the challenge byte.
        pinCode[0] = (byte) ((addressBytes[0] ^ addressBytes[2]) ^ addressBytes[4] ^ random[0]);
        pinCode[1] = (byte) ((addressBytes[1] ^ addressBytes[3]) ^ addressBytes[5] ^ random[1]);
        pinCode[2] = (byte) ((pinCodeBytes[0] ^ pinCodeBytes[1]) ^ random[2]);
        pinCode[3] = (byte) ((pinCodeBytes[2] ^ pinCodeBytes[3]) ^ random[3]);

        uartService.writePinCode(pinCode);

        try {
            // A 200 ms pause separates writing the pin from reading the code characteristic. The
            // result of that read arrives later as ACTION_CODE.
            Thread.sleep(200);

            uartService.readCharacteristic(UartService.CODE_CHARACTERISTIC);

            return;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the challenge: closes any open dialog, needs the target address set by
     * connectToDevice, and answers only when a device name has been saved.
     */
    protected void handleRandomAction(Intent intent) {
        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        AppLog.d("BL", "action random, mTryConnectBluetoothAddress : " + targetAddress);

        if(TextUtils.isEmpty(targetAddress))
        {
            ToastHelper.makeText(getContext(), R.string.ErrorInRandomData, Toast.LENGTH_SHORT).show();
            return;
        }

        final byte[] random = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

        String name = getSavedName();

        if(!TextUtils.isEmpty(name))
        {
            String address = getSavedAddress();

            {
                // The pin is characters 6–7 and 9–10 of the saved colon-separated address, that
                // is, the hex digits of its third and fourth octets, lowercased. It comes from the
                // saved address, while sendAuthPin mixes in targetAddress. An address shorter than
                // 11 characters throws here.
                lastPinCode = address.substring(6, 8) + address.substring(9, 11);
                lastPinCode = lastPinCode.toLowerCase();

                AppLog.d("BL", "name : " + name + ", address : " + address + ", mLastPinCode : " + lastPinCode);

                if(!TextUtils.isEmpty(lastPinCode) && lastPinCode.length() == 4)
                {
                    sendAuthPin(random);
                }
            }
        }
    }

    /**
     * Stores the context statically, binds the service, and then tries an automatic connection if
     * a name, an address and a pin are saved.
     */
    public BluetoothUartController(Context context) {
        appContext = context;
        registerBluetooth(true);
    }

    /**
     * Sends '[MT]ccf:' plus the stored ccf, or 't07,g05' when none is stored, then waits up to 1 s
     * for an ACK. The measured gap is only logged.
     */
    public boolean sendCcfCommand() throws UnsupportedEncodingException {
        String ccf = readStoredCcf();

        if(TextUtils.isEmpty(ccf))
            ccf = "t07,g05";

        String message = "[MT]ccf:" + ccf + "\r\n";

        byte[] bytes = message.getBytes("UTF-8");

        AppLog.d("BL", "send message : " + message);

        sendBytes(bytes);

        long start = Calendar.getInstance().getTimeInMillis();

        long limit = 1000;

        boolean result = waitForAck(limit);

        long end = Calendar.getInstance().getTimeInMillis();

        AppLog.d("BL", "gab : " + (end - start));

        return result;
    }

    /**
     * Parses the stored brightness and falls back to 100 when it is missing or not an integer.
     * %03d pads the value, so 5 becomes '[MT]led_br:005'.
     */
    public boolean sendLedBrightness() throws UnsupportedEncodingException
    {
        String value = readLedBrightness();

        int intValue = 100;
        try
        {
            intValue = Integer.parseInt(value);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        String message = "[MT]led_br:" + String.format("%03d", intValue) + "\r\n";

        byte[] bytes = message.getBytes("UTF-8");

        AppLog.d("BL", "send message : " + message);

        sendBytes(bytes);

        return waitForAck(1000);
    }

    public void setContext(Context context) {
        appContext = context;
    }

    public void setConnectedDevice(BluetoothDevice device)
    {
        connectedDevice = device;
    }

    /**
     * All connection settings live in the private 'BLUETOOTH_CONNECT' preferences, and commit
     * writes them synchronously.
     */
    public void setDeviceAddress(String address) {
        SharedPreferences.Editor prefEditor = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE).edit();

        prefEditor.putString("ADDRESS", address);
        prefEditor.commit();
    }

    public void setDeviceName(String name) {
        SharedPreferences.Editor prefEditor = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE).edit();

        prefEditor.putString("NAME", name);
        prefEditor.commit();
    }

    /**
     * The pin is stored with the device name itself as the key, which tryAutoConnect reads back
     * through getSavedValue(name). lastPinCode is cleared afterwards.
     */
    public void savePinCode(String name, String pinCode) {
        SharedPreferences.Editor prefEditor = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE).edit();

        prefEditor.putString(name, pinCode);
        prefEditor.commit();

        lastPinCode = null;
    }

    public BluetoothDevice getConnectedDevice()
    {
        return connectedDevice;
    }

    public String getSavedAddress()
    {
        SharedPreferences prefs = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE);

        return prefs.getString("ADDRESS", null);
    }

    public String getSavedName()
    {
        SharedPreferences prefs = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE);

        return prefs.getString("NAME", null);
    }

    public String getSavedValue(String key)
    {
        SharedPreferences prefs = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE);

        return prefs.getString(key, null);
    }

    public boolean connect(String address) { return connectToDevice(address); }

    /**
     * Blocks the caller for at least one second, and up to five more while the service binds. The
     * bind callback arrives on the main thread, so this belongs off it, as in tryAutoConnect.
     * Returns false for an empty address or when no service appears, otherwise the result of the
     * service's connect. Authentication and onConnect follow later through broadcasts.
     */
    public boolean connectToDevice(String address)
    {
        if(TextUtils.isEmpty(address))
            return false;

        AppLog.d("BL", "mService : " + uartService);

        if(uartService == null)
        {
            registerBluetooth(false);

            try
            {
                if(waitThread != null)
                {
                    waitThread.interrupt();
                    waitThread = null;
                }

                // Polls every 100 ms until the service is set or the service callbacks clear
                // waitThread; the join below caps the wait at 5 s.
                waitThread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        while(waitThread != null && uartService == null)
                        {
                            AppLog.d("BL", "wait connect...");
                            sleepQuietly(100);
                        }
                    }
                });

                waitThread.start();
                waitThread.join(5000);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            waitThread = null;

            if(uartService == null)
                return false;
        }

        // targetAddress is recorded before connecting so the challenge and code handlers can match
        // the device that answers.
        targetAddress = address;

        AppLog.d("REC", "this : " + this + ", mService : " + uartService + ", mTryConnectBluetoothAddress : " + targetAddress);

        try
        {
            // Fixed 1 s pause before connecting. The service is checked again afterwards because
            // it may have been lost in the meantime.
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }

        if(uartService == null)
            return false;

        return uartService.connect(targetAddress);
    }

    public void destroy() {
        // disconnect() also unbinds the service and unregisters the receiver.
        disconnect();
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. The service is closed and
     * nulled first, so the disconnect call inside onDisconnect is skipped. After unbinding and
     * unregistering, registerBluetooth must run again before a reconnect.
     */
    protected void disconnect()
    {
        try
        {
            uartService.close();
            uartService = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            onDisconnect(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            appContext.unbindService(serviceConnection);
            appContext.unregisterReceiver(uartReceiver);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        disconnected = true;
    }

    public void connectDevice(DeviceProfile profile, Runnable completion) { confirmConnection(profile, completion); }

    /**
     * Downloads slot 0's calibration on a pool thread behind a progress dialog, then marks the
     * profile downloaded and ready and runs completion. A null profile does nothing and completion
     * is not run. A cancelled task skips onPostExecute, so completion does not run then either.
     */
    public void confirmConnection(final DeviceProfile profile, final Runnable completion)
    {
        if(profile != null)
        {
            new AsyncTask<DeviceProfile, String, DeviceProfile>() {
                private ProgressDialog dialog = null;

                @Override
                protected DeviceProfile doInBackground(DeviceProfile... params) {
                    DeviceProfile result = params[0];

                    // Only slot 0 is fetched. The result is logged but does not change what
                    // onPostExecute does.
                    boolean success = downloadSlot(0);

                    AppLog.d("DAT", "0 result : " + success);

                    return result;
                }

                // Selects the slot and reads its label, then returns at once if label_slot already
                // exists. Otherwise it fetches records 1–20 into the staging t directory and
                // renames t to label_slot at the end.
                private boolean downloadSlot(int slot) {
                    File parent = new File(DebugHelper.getLogDirectory() + "/DeviceVendor/BluetoothDev/");

                    parent = new File(parent, URLEncoder.encode(targetAddress));

                    byte[] bytes = new byte[20];

                    sleepQuietly(100);

                    publishProgress(appContext.getString(R.string.initializing));

                    boolean sendSuccess = writeIndex(slot);

                    if (!sendSuccess)
                        return false;

                    File destFile = new File(parent, deviceLabel + "_" + slot);

                    if (destFile.exists())
                        return true;

                    // Each step is requested twice and accepted only when both replies arrived and
                    // are equal; otherwise i is stepped back so a step repeats.
                    for (int i = 1; i < 21; ++i) {
                        publishProgress(appContext.getString(R.string.initializing) + " " + i + " / 21");

                        String command = getCommand(i);

                        try
                        {
                            bytes = command.getBytes("UTF-8");
                        }
                        catch(UnsupportedEncodingException ex)
                        {
                            ex.printStackTrace();
                        }

                        // Both replies are cleared before each step, so only replies to this
                        // request are compared.
                        secondReply = null;
                        firstReply = null;

                        for(int count = 0; count < 2; ++count)
                        {
                            if(isCancelled())
                                return false;

                            AppLog.d("BL", "send message : " + command);

                            sendBytes(bytes);

                            AppLog.d("BL", ", sendSuccess : " + sendSuccess);

                            // Waits up to 2 s for a reply containing this step's marker.
                            sendSuccess = waitForToken(2000, getAckToken(i));

                            if(!sendSuccess)
                            {
                                // A timeout ends the inner loop and steps back one command. Trace
                                // at i = 5: i becomes 4, the reply check below makes it 3, and the
                                // loop increment brings it back to 4, so step 4 is requested again
                                // before step 5. At i = 1 the max keeps i at 1, so step 1 repeats.
                                i = Math.max(1, i - 1);
                                count = 10;

                                secondReply = null;
                                firstReply = null;
                            }

                            sleepQuietly(100);
                        }

                        // A missing or mismatched pair also decrements i, and the loop increment
                        // undoes that, so the same step is retried.
                        if (firstReply == null || secondReply == null || !Arrays.equals(firstReply, secondReply))
                        {
                            --i;
                            continue;
                        }

                        // Steps 1–18 carry three floats, saved under the responseIndex set by the
                        // receive loop. Steps 19 and 20 carry text after a fixed prefix, read from
                        // character 12 and character 9.
                        if(i < 19)
                        {
                            float values[] = parseFloatTriple(firstReply);

                            saveSensorValues(responseIndex, values);
                        }
                        else if(i == 19)
                        {
                            String ledBrightness = new String(firstReply);

                            ledBrightness = ledBrightness.substring(12);

                            AppLog.d("BL", "led_br : " + ledBrightness);

                            saveLedBrightness(ledBrightness);
                        }
                        else if(i == 20)
                        {
                            String ccfString = new String(firstReply);

                            ccfString = ccfString.substring(9);

                            AppLog.d("BL", "ccfString : " + ccfString);

                            saveCcfFile(ccfString);
                        }
                    }

                    // Renaming the staging directory publishes the whole record set at once under
                    // label_slot, where the read helpers look.
                    File srcDir = new File(parent, "t");

                    if(srcDir.exists())
                    {
                        srcDir.renameTo(destFile);
                    }

                    return true;
                }

                // Sends write_index until an ACK arrives, retrying every 2 s with no limit other
                // than cancellation. It then requests the label until two equal replies containing
                // 'lb:' are stored. The label is the reply text from character 7 onward, trimmed,
                // and is kept in deviceLabel for the directory name.
                private boolean writeIndex(int index) {
                    // %01d prints the index unchanged, so slot 0 gives '[MT]write_index:0'.
                    String command = String.format("[MT]write_index:%01d\r\n", index);

                    byte[] bytes = null;
                    try
                    {
                        bytes = command.getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                    }

                    AppLog.d("BL", "send message : " + command);

                    int count = 0;

                    boolean sendSuccess = false;

                    while(!sendSuccess)
                    {
                        if(isCancelled())
                            return false;

                        ++count;

                        sendBytes(bytes);

                        sendSuccess = waitForAck(2000);

                        AppLog.d("BL", "send message : " + command.trim() + ", sendSuccess : " + sendSuccess + ", count : " + count);
                    }

                    try
                    {
                        bytes = "[MT]label\r\n".getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                    }

                    firstReply = null;
                    secondReply = null;

                    while(true)
                    {
                        for(int count2 = 0; count2 < 2; ++count2)
                        {
                            AppLog.d("BL", "send message : " + "[MT]label\r\n");

                            if(isCancelled())
                                return false;

                            sendBytes(bytes);

                            sendSuccess = waitForToken(2000, "lb:");

                            AppLog.d("BL", "send message : " + "[MT]label\r\n" + ", sendSuccess : " + sendSuccess);

                            // A timeout clears both replies and resets count2 to 0, which the
                            // increment turns into 1, so one more request is sent. A single reply
                            // then fails the equality check and the outer loop starts over.
                            if(!sendSuccess)
                            {
                                firstReply = null;
                                secondReply = null;

                                count2 = 0;
                            }

                            sleepQuietly(1000);
                        }

                        if(firstReply == null || secondReply == null || !Arrays.equals(firstReply, secondReply))
                            continue;

                        break;
                    }

                    deviceLabel = new String(firstReply);

                    deviceLabel = deviceLabel.substring(7);

                    deviceLabel = deviceLabel.trim();

                    return true;
                }

                @Override
                protected void onPostExecute(DeviceProfile deviceProfile) {
                    if(dialog != null)
                    {
                        dialog.dismiss();
                        dialog = null;
                    }

                    if(deviceProfile != null) {
                        deviceProfile.setDownloaded(true);
                        deviceProfile.setReady(true);
                    }

                    if(completion != null)
                    {
                        completion.run();
                    }
                }

                @Override
                protected void onProgressUpdate(String... values)
                {
                    String message = values[0];

                    if(dialog != null)
                    {
                        dialog.setMessage(message);
                    }
                }

                @Override
                protected void onPreExecute()
                {
                    AppLog.d("OK", "getBluetoothData, mContexct : " + appContext);

                    final String waiting = appContext.getString(R.string.Waiting);

                    dialog = new ProgressDialog(appContext);
                    dialog.setMessage(waiting);
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.Cancel), new
                            DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    DebugHelper.logDialogButton("getBluetoothData", waiting, which);

                                    cancel(true);

                                    disconnect();

                                    ToastHelper.makeText(appContext, R.string.The_connection_was_terminated_by_stopping_the_download, Toast.LENGTH_SHORT).show();
                                }
                            });

                    DialogManager.getInstance().register(dialog);

                    File parent = new File(DebugHelper.getLogDirectory() + "/DeviceVendor/BluetoothDev/");

                    parent = new File(parent, URLEncoder.encode(targetAddress));

                    File srcFile = new File(parent, "t");

                    if(srcFile.exists())
                    {
                        srcFile.delete();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profile);
        }
    }

    /**
     * Created in the instance initializer, so it is bound to the Looper of the thread that
     * constructs the controller; ACTION_CODE work is posted to it.
     */
    private Handler mainHandler;

    {
        mainHandler = new Handler();
    }

    /**
     * Clears disconnected before starting the loops, since they exit as soon as it is true, then
     * reports the Bluetooth connection state.
     */
    protected void onConnect() {
        AppLog.d("OK", "onConnect()");

        BluetoothDevice dev = getConnectedDevice();

        final String devName = (dev == null) ? "null" : dev.getName();

        logMessage("[" + getTimestamp() + "] Connected to: " + devName);

        disconnected = false;

        startCommunicationThreads();

        setCurrentState(ConnectionState.CONNECTION_STATE_BLUETOOTH);
    }

    /**
     * Setting disconnected first stops both loops at their next check; queued messages and pending
     * payloads are kept. It then disconnects the link if the service still exists, closes any
     * dialog, clears the device and reports the disconnected state. The flag is only logged.
     */
    protected void onDisconnect(boolean saveDeviceInfo) {
        disconnected = true;

        AppLog.d("BL", "onDisConnect(), saveDeviceInfo : " + saveDeviceInfo + ", device :" + getConnectedDevice());

        BluetoothDevice dev = getConnectedDevice();

        String name = (dev == null) ? "null" : dev.getName();

        logMessage("[" + getTimestamp() + "] Disconnected to: " + name);

        if(uartService != null)
        {
            uartService.disconnect();
        }

        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        setConnectedDevice(null);

        setCurrentState(ConnectionState.CONNECTION_STATE_DISCONNECTED);
    }

    /**
     * Reconnects only when a name, an address and a pin saved under that name all exist and the
     * controller is disconnected. connectToDevice runs on a new thread because it blocks.
     */
    public void tryAutoConnect()
    {
        final String name = getSavedName();
        final String address = getSavedAddress();
        final String pinCode = getSavedValue(name);

        AppLog.d("REC", "name : " + name + ", address : " + address + ", pin : " + pinCode + ", mIsBluetoothDisconnected : " + disconnected);

        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(pinCode))
        {
            if(disconnected)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        boolean tryResult = connectToDevice(address);

                        AppLog.d("REC", "tryResult : " + tryResult);
                    }
                }).start();
            }
        }
    }

    /**
     * Binds the service and registers the receiver only while no service is held. On TIRAMISU and
     * later, the receiver is registered with RECEIVER_NOT_EXPORTED, so only this app's broadcasts
     * reach it.
     */
    public void registerBluetooth(boolean tryConnect)
    {
        AppLog.d("BL", "registBluetooth, mService : " + uartService);
        if(uartService == null)
        {
            Intent bindIntent = new Intent(appContext, UartService.class);
            boolean bindResult = appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            AppLog.d("BL", "bindResult : " + bindResult);

            AppLog.d("OK", "register, mContext : " + appContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appContext.registerReceiver(uartReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            else
                appContext.registerReceiver(uartReceiver, createIntentFilter());
        }

        if(tryConnect)
        {
            tryAutoConnect();
        }
    }

    /**
     * Clears every stored setting, including the saved name, the address and all pins, so
     * tryAutoConnect has nothing to reconnect to.
     */
    public void resetConnection()
    {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE).edit();

        editor.clear();
        editor.commit();
    }

    /**
     * Cancels and drops the shared timer if one is set. It is called when the service fails to
     * initialize or is lost.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
