package com.torrilor.hairapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.HtmlSelector;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.UartService;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.model.Personnel;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.formulator.FormulatorStub;
import stubs.salon.SalonServer;

/**
 * The host's part for the formula screens' tests: the salon server and the formulator stand-ins on
 * 127.0.0.1 (or the no-internet setting), Wi-Fi connected at 127.0.0.1, the UART service bound, and
 * the user's moves on the screens (picking a colour on a picker page, following a started screen).
 */
public class FormulaHost implements AutoCloseable {
    /**
     * The Robolectric application; every preference below is written through it before any
     * activity starts.
     */
    public final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created before the preferences are written, since TARGET_SERVER needs its session port.
     */
    public final FormulatorStub machine;
    /**
     * Null when built offline; close checks for that.
     */
    public SalonServer salon;
    public ActivityController<MainActivity> main;
    /**
     * True while follow has paused MainActivity; follow and close read it so pause is never called
     * twice in a row.
     */
    private boolean mainPaused;

    public FormulaHost(boolean online) throws Exception {
        // Must run first, or work left from an earlier test can reach this test's screens through
        // shared statics.
        awaitEarlierWork();
        machine = machine();
        if (online) {
            salon = new SalonServer(0);
            PreferenceStore.putString(app, "ACCESS_URL", "127.0.0.1:" + salon.getPort());
            // Consent is saved as the current time in seconds since the epoch.
            PreferenceStore.putLong(app, "LEGAL_CONSENT_STATUS", System.currentTimeMillis() / 1000);
        } else {
            // Offline, the URL preference holds this marker instead of an address and no salon
            // server runs.
            PreferenceStore.putString(app, "ACCESS_URL", "no.internet.version");
        }
        PreferenceStore.putString(app, "PING_TARGET", "127.0.0.1");
        PreferenceStore.putInt(app, "STORE_ID", 7);
        // Names SALON-1 on store 7 at the machine's session port, the same name and store the
        // machine object is created with.
        PreferenceStore.putString(app, "TARGET_SERVER", new JSONObject().put("IP", "127.0.0.1").put("NAME", "SALON-1")
                .put("PORT", machine.sessionPort()).put("STORE_ID", 7).toString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The real UartService is created, and its binder is returned to any bindService call for
        // that component.
        UartService uart = Robolectric.setupService(UartService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                uart.onBind(new Intent()));
    }

    /** The machine stand-in; its fixed discovery port may still be held by another run for a moment. */
    private static FormulatorStub machine() throws Exception {
        // Retries on BindException every 200 ms, up to 300 retries or about a minute, then
        // rethrows; any other exception ends the loop at once.
        for (int tries = 0; ; tries++) {
            try {
                return new FormulatorStub("SALON-1", 7, 0);
            } catch (java.net.BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Earlier tests' screens may still run background work (the formulator wait, customer loads)
     * whose results reach this test's screens through the shared statics and the dialog manager:
     * let that work, and what its results start, end first.
     */
    private static void awaitEarlierWork() throws InterruptedException {
        // Gives up silently after 20 s, so a stuck task delays the next test but does not fail it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Checks before and after idling the main looper, because idling can deliver a result
            // that starts new work; only two clean checks in a row end the wait.
            boolean busy = threadRunning(FormulaHost::appTask);
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !threadRunning(FormulaHost::appTask)) return;
            Thread.sleep(50);
        }
    }

    private static boolean appTask(StackTraceElement frame) {
        // Matches doInBackground frames in classes whose names start with com.t, a prefix the
        // app's packages share.
        return frame.getMethodName().equals("doInBackground") && frame.getClassName().startsWith("com.t");
    }

    /** Whether some thread is running a frame of this kind. */
    public static boolean threadRunning(Predicate<StackTraceElement> frame) {
        // Samples each live thread's stack once, so a task that starts just after the sample is
        // missed; awaitEarlierWork checks twice for that reason.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(frame));
    }

    public MainActivity startMain() {
        // setup drives the activity through create, start, resume and visible, so the returned
        // screen is already resumed.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 30 s of real time, adding the latest alert's message to the failure when
        // there is one.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                fail("timed out" + (alert == null ? "" : "; latest alert: " + shadowOf(alert).getMessage()));
            }
            // Each pass runs the main-looper tasks due within 100 ms of scheduled time, while the
            // real sleep gives other threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits until the mixing dialog says TRANSFER_COMPLETE (the machine's answer can come first) and returns it. */
    public Dialog transferComplete() throws InterruptedException {
        // The machine's reply can come before the dialog reaches this title, so only the title
        // text decides; currentDialog may still be null or lack the view.
        String done = app.getString(R.string.TRANSFER_COMPLETE);
        waitFor(() -> {
            Dialog d = DialogManager.getInstance().currentDialog;
            TextView title = d == null ? null : (TextView) d.findViewById(R.id.dialog_mixing_title);
            return title != null && done.equals(title.getText().toString());
        });
        return DialogManager.getInstance().currentDialog;
    }

    /** The main screen coming back to the front after the started screen closed. */
    public void resumeMain() {
        // Clears mainPaused so that a later follow from main pauses it again and close pauses it
        // before stopping.
        main.resume();
        mainPaused = false;
    }

    /** Taps the customer's row on the home list, which opens the customer's history. */
    public void openCustomer(int personnelId) throws InterruptedException {
        final ListView list = main.get().findViewById(R.id.list_customer);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        while (((Personnel) list.getAdapter().getItem(row)).personnelId != personnelId) row++;
        shadowOf(list).performItemClick(row);
    }

    /** Waits for the history card of the transaction holding this COLOR_CODE and taps it. */
    public void openTransaction(String colorCode) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local; it ends up holding the
        // last matching position.
        final int[] at = {-1};
        waitFor(() -> {
            AdapterView<?> history = main.get().findViewById(R.id.horizontal_list_view);
            for (int i = 0; history != null && history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
                // Matches on the item's JSON text, so the code must appear exactly as
                // "COLOR_CODE":"..." with no spaces.
                if (history.getAdapter().getItem(i).toString().contains("\"COLOR_CODE\":\"" + colorCode + "\"")) at[0] = i;
            }
            return at[0] >= 0;
        });
        AdapterView<?> history = main.get().findViewById(R.id.horizontal_list_view);
        // The position is passed as both position and id, together with the child view at that
        // index.
        history.performItemClick(history.getChildAt(at[0]), at[0], at[0]);
    }

    /** Builds the screen the given one started last, as the system would; the starter pauses. */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) throws InterruptedException {
        // Waits because the start can follow a background result; getNextStartedActivity then
        // removes the intent from the queue.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only MainActivity is paused, and only once, because only its controller is kept for
        // resumeMain and close.
        if (main != null && from == main.get() && !mainPaused) {
            main.pause();
            mainPaused = true;
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Opens the picker the screen started for result, taps the page's button of this colour, then
     * Next, and hands the result back.
     */
    public Intent pick(Activity from, String label) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(HtmlSelector.class.getName(), request.intent.getComponent().getClassName());
        // A request started from a fragment carries the fragment's index in the upper 16 bits, so
        // only the lower 16 bits are compared with 3030.
        assertEquals(3030, request.requestCode & 0xffff);
        // Also takes the same intent off the plain started-activity queue, so later peeks on that
        // screen find nothing left over.
        assertEquals(request.intent, shadowOf(from).getNextStartedActivity());
        HtmlSelector selector = Robolectric.buildActivity(HtmlSelector.class, request.intent).setup().get();
        alert(selector, label);
        selector.findViewById(R.id.next).performClick();
        Intent result = shadowOf(selector).getResultIntent();
        // Returns the selector's own result code and intent to the starter, then idles so the
        // starter's result handling has run before pick returns.
        shadowOf(from).receiveResult(request.intent, shadowOf(selector).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * The page's alert('label') as the WebView hands it to the app's WebChromeClient (Robolectric's
     * WebView runs no script).
     */
    public static void alert(HtmlSelector selector, String label) {
        WebView web = selector.findViewById(R.id.web_view);
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), label,
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
    }

    /** The shown view of this id (several screens' layouts share ids), or null. */
    public static View shown(View root, int id) {
        // Depth-first, returning the first visible match, so a hidden view with the same id from
        // another layout is skipped.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = shown(group.getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The text the TextView of this id shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static View row(ListView list, int position) {
        // Passes no view to reuse, so the adapter builds the row from its item again on each call.
        return list.getAdapter().getView(position, null, list);
    }

    @Override
    public void close() throws Exception {
        // pause is skipped when follow already paused main; stop and destroy always run, and the
        // servers close afterwards.
        if (main != null) (mainPaused ? main : main.pause()).stop().destroy();
        if (salon != null) salon.close();
        machine.close();
    }
}
