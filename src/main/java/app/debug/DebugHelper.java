/*
 * Static helper that holds process-wide UI and logging state. It shows one message dialog at a
 * time and runs a background ping process whose output feeds a network indicator on the registered
 * activity. Its logging entry points take the caller's file and line from a fresh stack trace and
 * hand them to writeLog, which appends to a per-day file under the directory from getLogDirectory.
 * setContext must run before any logging reaches the file, and setActivity before ping results
 * reach the screen. mainHandler is created when the class loads, so the class must first be used
 * on a thread with a Looper, normally the main thread.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import app.device.KeyId;
import app.device.KeyState;
import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.DeviceUtils;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.util.AppLog;

/**
 * Every member is static, so all fields are shared by the UI thread and the ping reader threads;
 * of the methods, only writeLog is synchronized.
 */
public class DebugHelper {
    /**
     * Millisecond timestamp of the previous logElapsed call. It is zero after resetTimer, so the
     * first gap printed after a reset is the whole current epoch time.
     */
    private static long lastTime;

    public static void resetTimer() {
        lastTime = 0;
    }

    /**
     * The single OK button is the neutral button, and its click is logged with the method name
     * "showMessageDialog" and the dialog text.
     */
    public static void showMessage(Context context, final String message) {
        showDialog(context, message, context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logDialogButton("showMessageDialog", message, which);
            }
        });
    }

    /**
     * Any message or loading dialog is closed first, so at most one of them is tracked at a time.
     * The dialog is not cancelable, so an empty or null detailButtonText gives a dialog with no
     * button that stays open until dismissMessageDialog runs.
     */
    public static void showDialog(Context context, String message, String detailButtonText, DialogInterface.OnClickListener listener) {
        dismissMessageDialog();

        dismissLoadingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(false);

        builder.setMessage(message);
        if (!TextUtils.isEmpty(detailButtonText)) {
            builder.setNeutralButton(detailButtonText, listener);
        }
        messageDialog = builder.create();
        messageDialog.setCancelable(false);
        // The dialog is shown through DialogManager rather than by calling show on it directly.
        DialogManager.getInstance().show(messageDialog);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that loads the class; the background
     * threads below post their UI work through it.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Stored by setContext and read only by getLogDirectory; it is null until setContext is
     * called.
     */
    private static Context appContext = null;
    /**
     * The dialog last shown by showDialog; dismissMessageDialog clears it.
     */
    private static Dialog messageDialog = null;

    // Pings the PING_TARGET host (a public one by default) and marks the network indicator red when
    // the output cannot be read or parsed.
    public static void startPing(final Context context) {
        // Ending any earlier session first keeps at most one ping process and one pair of reader
        // threads tied to pingThread.
        stopPing();
        final String target = PreferenceStore.getString(context, "PING_TARGET", "8.8.8.8");
        // This thread only starts the process and then two reader threads, one for standard output
        // and one for the error stream, so that neither stream waits on the other.
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The process is stored in pingProcess so stopPing can destroy it. exec with a
                    // single string splits on whitespace, so a target containing spaces becomes
                    // extra arguments.
                    final Process process = pingProcess = Runtime.getRuntime().exec("ping " + target);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                        new BufferedInputStream(process.getInputStream())));
                                String line = null;
                                // The loop checks pingThread between lines and ends at the end
                                // of the stream, when the process exits or stopPing destroys it.
                                while (pingThread != null) {
                                    try {
                                        line = br.readLine();
                                        if (line == null) break;
                                        AppLog.d("PING", line);
                                        // The number is read from just after "time=" up to three
                                        // characters before the end of the line, which drops a
                                        // trailing " ms". For example, "...icmp_seq=1 ttl=117
                                        // time=12.3 ms" gives "12.3", which casts to 12. A line
                                        // without "time=" gives an index of -1, so the substring
                                        // starts at 4 and the parse fails. The inner catch then
                                        // keeps pingValue at its initial value.
                                        int timeIndex = line.indexOf("time=");
                                        int pingValue = 1234;
                                        try {
                                            pingValue = (int)Double.parseDouble(line.substring(timeIndex + 5, line.length() - 3));
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }

                                        if(activity != null) {
                                            final int finalPingValue = pingValue;
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // This logs the value and a quarter of it in hex;
                                                        // for example, 12 is written as "ping : 12, /4 :
                                                        // 0x3".
                                                        AppLog.d("FF", "ping : " + finalPingValue + ", /4 : " + String.format("0x%x", finalPingValue /4));
                                                    }catch(Exception ex){
                                                    }
                                                }
                                            });
                                        }

                                        if (pingValue > 500) {
                                            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                        }
                                    } catch (Exception ex) {
                                        // This catch is reached mainly when readLine fails, for
                                        // instance once the process is destroyed. At that point
                                        // line still holds the previous line, or null. The Wi-Fi
                                        // log entry is limited to one per second through
                                        // lastLogTime, which the error-stream reader also uses.
                                        ex.printStackTrace();
                                        long ctime = Calendar.getInstance().getTimeInMillis();
                                        if ((ctime - lastLogTime) > 1000) {
                                            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                            log(line + ", Wifi : " + wifi.getConnectionInfo());
                                            lastLogTime = ctime;
                                        }
                                        AppLog.d("PING", line);
                                        if(activity != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        AppLog.d("FF", "write red 2");
                                                        // If the indicator view is missing, setImageDrawable
                                                        // throws here and the catch below prints the
                                                        // exception.
                                                        CircleImageView ic_network_state = (CircleImageView)activity.findViewById(R.id.ic_network_state);
                                                        ic_network_state.setImageDrawable(new ColorDrawable(Color.RED));
                                                    }catch(Exception ex){
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();

                    // Any line on the error stream is treated as a failure: it is logged, and the
                    // network indicator is painted red.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                        new BufferedInputStream(process.getErrorStream()))
                                );
                                String line = null;
                                while (pingThread != null) {
                                    // ctime is taken before readLine blocks, so the one-second
                                    // window runs from lastLogTime to the moment this read began,
                                    // not to when the line arrived.
                                    long ctime = Calendar.getInstance().getTimeInMillis();
                                    long duration = (ctime - lastLogTime);
                                    line = br.readLine();
                                    if (line == null) break;
                                    AppLog.d("PING", line);
                                    if (duration > 1000) {
                                        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                        log(line + ", Wifi : " + wifi.getConnectionInfo());
                                        lastLogTime = ctime;
                                    }
                                    if(activity != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    AppLog.d("FF", "write red");
                                                    CircleImageView ic_network_state = (CircleImageView)activity.findViewById(R.id.ic_network_state);
                                                    if(ic_network_state != null) {
                                                        ic_network_state.setImageDrawable(new ColorDrawable(Color.RED));
                                                    }
                                                }catch(Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Returns at once; the process and reader threads are started off the calling thread.
        pingThread.start();
    }

    /**
     * When no ping is running, this only clears the field and sleeps; startPing calls it before
     * starting a new session.
     */
    public static void stopPing() {
        // Clearing pingThread stops the reader threads between lines; destroying the process ends
        // their streams. The short sleep only gives them a chance to observe it.
        pingThread = null;
        if (pingProcess != null) {
            pingProcess.destroy();
            pingProcess = null;
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "hh" is a 12-hour clock with no AM/PM marker, so 1 AM and 1 PM both print as "01". The
     * formatter is used only inside the synchronized writeLog, so calls on it never overlap.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Set by setActivity. The ping readers touch its network indicator only while it is non-null.
     */
    private static BaseConnectActivity activity = null;
    /**
     * Non-null while a ping session runs; both reader loops test it before each line.
     */
    private static Thread pingThread = null;
    private static Process pingProcess = null;

    public static void logClick(View v) {
        logViewClick(v, true);
    }


    /**
     * ste[0] is this method's own frame, so ste[1] is its direct caller. When this is reached
     * through logClick, ste[1] is logClick itself, and the address names this file. The view must
     * have an id that getResourceName can resolve, because that call throws for one it cannot find
     * and nothing here catches it.
     */
    public static void logViewClick(View v, boolean click){
        if(click) SoundPlayer.playClick();
        Context context = v.getContext();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Click : " + context.getResources().getResourceName(v.getId()));
    }

    /**
     * Always plays the click sound, then logs the view's resource name together with the new
     * checked value.
     */
    public static void logCheckedChange(CompoundButton v, boolean value) {
        SoundPlayer.playClick();
        Context context = v.getContext();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Click : " + context.getResources().getResourceName(v.getId()) + ", Checked : " + value);
    }

    /**
     * server must be non-null; its toString text is written as the item.
     */
    public static void logListItemClick(BaseConnectActivity.ServerInfo server) {
        SoundPlayer.playClick();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Click Item : " + server.toString());
    }

    public static void logKeyEvent(KeyId keyId, KeyState state) {
        SoundPlayer.playClick();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "KEY_ID : " + keyId + ", KEY_STATE : " + state);
    }

    /**
     * The three dialog button constants are negative. Any other value of which, such as a list
     * index of 0 or more, is logged as "NONE".
     */
    public static void logDialogButton(String method, String message, int which) {
        SoundPlayer.playClick();
        String buttonString = "NONE";
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                buttonString = "BUTTON_NEUTRAL";
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                buttonString = "BUTTON_NEGATIVE";
                break;
            case DialogInterface.BUTTON_POSITIVE:
                buttonString = "BUTTON_POSITIVE";
                break;
        }
        // For the OK button from showMessage, ste[1] is that listener's onClick, so the address
        // names this file.
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Method : " + method + " Click Dialog : " + message + ", Button : " + buttonString);
    }


    /**
     * job must be non-null; its JSON text is written in full.
     */
    public static void logMethodItem(String method, JSONObject job) {
        SoundPlayer.playClick();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Method : " + method + " Click item : " + job.toString());
    }

    public static void logItem(JSONObject job) {
        SoundPlayer.playClick();
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, "Click Item : " + job.toString());
    }

    /**
     * A null exception is ignored. Only ex.toString(), meaning the class name and message, is
     * written, not the stack trace.
     */
    public static void logException(Exception ex) {
        if (ex != null) {
            try {
                StackTraceElement[] ste = new Exception().getStackTrace();
                String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
                writeLog(addr, ex.toString());
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * When called from the ping reader threads, the address points into this file.
     */
    public static void log(String message) {
        StackTraceElement[] ste = new Exception().getStackTrace();
        String addr = "[" + ste[1].getFileName() + "_" + ste[1].getLineNumber() + "]";
        writeLog(addr, message);
    }

    /**
     * Time of the last Wi-Fi log line written by either ping reader. It limits those lines to
     * about one per second.
     */
    private static long lastLogTime = 0;


    /**
     * Synchronized on the class, so appends from the UI thread and the ping threads do not
     * interleave and timeFormat is never used concurrently. Each call opens the file in append
     * mode, writes one tab-separated line such as "03:15:07\t[Main.java_88]\tClick : ...", and
     * closes it. Any failure, including a null appContext, is printed and dropped; the message has
     * already gone to AppLog.
     */
    public static synchronized void writeLog(String prefix, String message) {
        AppLog.d("CONN", message);
        try {
            Date d = Calendar.getInstance().getTime();
            String messageToWrite = timeFormat.format(d) + "\t" + prefix + "\t" + message + "\n";
            File outputFile = getLogFile();
            FileOutputStream fos = new FileOutputStream(outputFile, true);
            fos.write( messageToWrite.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The folder is created on demand under getLogDirectory, and mkdirs does nothing when it
     * already exists. The date in the name starts a new file each calendar day, in the form
     * server_log_yyyy-MM-dd.txt.
     */
    private static File getLogFile() {
        File parentFile = new File(getLogDirectory(), "jdoe");
        parentFile.mkdirs();
        Date d = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return new File(parentFile, "server_log_" + sdf.format(d) + ".txt");
    }


    /**
     * The decode keeps the file's own pixel size. configureOptions turns off density scaling and
     * does not touch inSampleSize, so a value the caller set there still applies. null options are
     * replaced by a fresh object.
     */
    public static Bitmap decodeFileScaled(String path, BitmapFactory.Options options) {
        options = configureOptions(options);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Errors from dismiss are printed, and the field is cleared either way, so the next call does
     * nothing.
     */
    public static void dismissMessageDialog() {
        if (messageDialog != null) {
            try {
                messageDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            messageDialog = null;
        }
    }

    /**
     * Follows the same pattern as dismissMessageDialog for the loading dialog.
     */
    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    /**
     * The stored context decides where log files go; until this runs, file logging fails inside
     * writeLog and only a stack trace is printed.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Returns 9 when no value has been saved; setBlurRadius writes the same "MODES"/"BLUR" entry.
     */
    public static int getBlurRadius(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MODES", Context.MODE_PRIVATE);
        return prefs.getInt("BLUR", 9);
    }

    /**
     * The buffer starts at half a megabyte and grows by another half megabyte whenever the next
     * chunk would overflow it. Each read brings at most 8192 bytes, so one growth step is always
     * enough; for example, 524288 bytes held plus 8192 read gives a 1048576-byte buffer. A failed
     * read stops the loop and returns the bytes read so far. The stream is closed in every case.
     */
    public static byte[] readBytes(InputStream fis) {
        byte[] buffer1M = new byte[1024 * 1024 / 2];
        byte[] reader = new byte[8192];
        int total = 0;
        try {
            int length = 0;
            while ((length = fis.read(reader)) >= 0) {
                int newTotal = total + length;
                if (newTotal > buffer1M.length) {
                    byte[] newBuffer1M = new byte[buffer1M.length + 1024 * 1024 / 2];
                    System.arraycopy(buffer1M, 0, newBuffer1M, 0, total);
                    buffer1M = newBuffer1M;
                }
                System.arraycopy(reader, 0, buffer1M, total, length);
                total = newTotal;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Copies out exactly total bytes, so an empty stream gives a zero-length array.
        byte[] result = new byte[total];
        System.arraycopy(buffer1M, 0, result, 0, total);
        try {
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Both branches give a centred dialog that fills its window. The other branch also sets a
     * translucent backdrop and, in immersive mode, hides the system bars.
     */
    public static Dialog createFullScreenDialog(final Context applicationContext) {
        Dialog dialog = null;
        if (DeviceUtils.useFullScreenDialog(applicationContext)) {
            dialog = new Dialog(applicationContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.CENTER;
            window.setAttributes(attrs);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            dialog = new Dialog(applicationContext, android.R.style.Theme_Black_NoTitleBar);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.CENTER;
            window.setAttributes(attrs);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            View view = window.getDecorView();
            if (DeviceUtils.isImmersiveMode(applicationContext)) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
            // An alpha of 0x88 is 136 of 255, which is black at about 53% opacity.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0x88, 0x00, 0x00, 0x00)));
        }
        return dialog;
    }

    /**
     * When the dialog is not full screen, the view is padded by 20% of the screen width on each
     * side and 10% of the height top and bottom. On a 1080x1920 screen that is 216 px and 192 px,
     * leaving the middle 60% by 80% for content. This padding replaces any padding the view
     * already had.
     */
    public static Dialog createViewDialog(Context applicationContext, View view) {
        Dialog dialog = createFullScreenDialog(applicationContext);
        if (!DeviceUtils.useFullScreenDialog(applicationContext)) {
            int paddingHor = (int) (applicationContext.getResources().getDisplayMetrics().widthPixels * 0.2);
            int paddingVer = (int) (applicationContext.getResources().getDisplayMetrics().heightPixels * 0.1);
            view.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
            View btnDialogMargin = view.findViewById(R.id.btn_dialog_margin);
            if (btnDialogMargin != null) btnDialogMargin.setVisibility(View.VISIBLE);
        }

        dialog.setContentView(view);
        return dialog;
    }

    /**
     * The result follows the default display's density; at a density of 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    /**
     * Uses the first external media directory of the context stored by setContext; a null
     * appContext throws here.
     */
    public static File getLogDirectory() {
        return appContext.getExternalMediaDirs()[0];
    }

    /**
     * Returns 100 when no value is stored under "MINIMUM_HAIR".
     */
    public static int getMinimumHair(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MODES", Context.MODE_PRIVATE);
        return prefs.getInt("MINIMUM_HAIR", 100);
    }

    /**
     * The options object passed in is changed in place and returned. It is set to 32-bit ARGB with
     * density scaling and dithering off.
     */
    private static BitmapFactory.Options configureOptions(BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inScaled = false;
        options.inDither = false;
        return options;
    }

    /**
     * Returns an empty string when autoUpdate is true; otherwise it returns a new random UUID in
     * its 36-character text form.
     */
    public static String createId(boolean autoUpdate) {
        return autoUpdate ? "" : UUID.randomUUID().toString();
    }

    /**
     * Closed by dismissLoadingDialog, which showDialog calls before it shows a message.
     */
    private static Dialog loadingDialog;

    /**
     * Reads in 1 MB chunks into a buffer that starts at half a megabyte. Because one chunk can be
     * larger than the growth step, the new size is the larger of old size plus half a megabyte and
     * the bytes needed; a first 1048576-byte read on the 524288 buffer gives exactly 1048576. Each
     * chunk posts a progress update. When totalSize is positive, the bar is set to bytes so far
     * over totalSize; otherwise the dialog's view is replaced with a spinner item. The bytes
     * become a String in the platform default charset, and the stream is closed in every case.
     */
    public static String readToString(InputStream responseStream, final int totalSize, final ProgressDialog progress) {
        byte[] buffer1M = new byte[1024 * 1024 / 2];
        byte[] reader = new byte[1024 * 1024];
        int total = 0;
        try {
            int length = 0;
            while ((length = responseStream.read(reader)) >= 0) {
                AppLog.d("TIME", "read, length : " + length);
                final int count = total + length;
                if (count > buffer1M.length) {
                    byte[] newBuffer1M = new byte[Math.max(buffer1M.length + 1024 * 1024 / 2, count)];
                    System.arraycopy(buffer1M, 0, newBuffer1M, 0, total);
                    buffer1M = newBuffer1M;
                }
                System.arraycopy(reader, 0, buffer1M, total, length);
                total = count;
                // avail is used only in the log line below.
                int avail = responseStream.available();
                AppLog.d("PER", "progress : " + progress + ", total : " + count + ", avail : " + avail);
                if (progress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (totalSize > 0) {
                                progress.setMax(totalSize);
                                // count is final for each chunk, so every posted update shows the
                                // total as of its own read, even if later reads have already moved
                                // total on.
                                progress.setProgress(count);
                            } else {
                                View view = LayoutInflater.from(progress.getContext()).inflate(android.R.layout.simple_spinner_item, null);
                                progress.setView(view);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A read that fails midway returns no text rather than the part read so far.
            return null;
        } finally {
            try {
                responseStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        byte[] result = new byte[total];
        System.arraycopy(buffer1M, 0, result, 0, total);
        return new String(result);
    }

    /**
     * Turns the bitmap about its centre; 90 degrees on a 400x300 bitmap gives 300x400. When a new
     * bitmap is made, the input is recycled, so callers must use only the returned object. A null
     * bitmap or an angle of 0 is returned unchanged, and so is the input when memory runs out.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        if (angle != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.preRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            try {
                Bitmap bmpRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != bmpRotated) {
                    bitmap.recycle();
                    bitmap = bmpRotated;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Passing null stops the ping readers from posting indicator updates.
     */
    public static void setActivity(BaseConnectActivity activity) {
        DebugHelper.activity = activity;
    }

    /**
     * commit writes synchronously, so the caller waits until the value is stored.
     */
    public static void setBlurRadius(Context context, int radius) {
        SharedPreferences prefs = context.getSharedPreferences("MODES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BLUR", radius);
        editor.commit();
    }

    /**
     * Enabled buttons get white text on btn_select_red; disabled ones get gray text on btn_select.
     * Errors, such as a null button, are printed and ignored.
     */
    public static void setButtonState(TextView button, boolean state) {
        try {
            if (state) {
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.btn_select_red);
            } else {
                button.setTextColor(Color.GRAY);
                button.setBackgroundResource(R.drawable.btn_select);
            }
            button.setEnabled(state);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the milliseconds since the previous call and then stores the current time; calls at
     * 1000 and 1250 print "code, gab : 250".
     */
    public static void logElapsed(int code) {
        long time = Calendar.getInstance().getTimeInMillis();
        AppLog.d("TIME", code + ", gab : " + (time - lastTime));
        lastTime = time;
    }
}
