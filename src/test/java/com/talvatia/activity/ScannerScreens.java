/*
 * Drives a stack of Robolectric activity controllers as the system would, starting from
 * MainActivity with connectivity preferences set. advance() runs the main looper for 100 ms. It
 * then pushes any activity the front screen started, pausing and stopping the one below. Finally
 * it pops a finishing front screen and resumes the one beneath. click, until, openPairing and pair
 * build user steps on top of advance. tapRow and rows read the pairing list's visible rows. A test
 * must call close at the end to destroy every controller left on the stack.
 */
package com.talvatia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.debug.BluetoothUartController;
import app.debug.PreferenceStore;
import app.debug.ScreenState;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.scanner.ScannerStub;

/**
 * The screens the scanner tests walk through, from the main screen in the no-internet mode: the
 * system's part (an activity stack: what a screen starts comes on top, a finished screen gives way
 * to the one below; the main looper's time) and the user's steps on the pairing screen.
 */
public class ScannerScreens {
    /**
     * The front screen is the head; every entry stays set up until popped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /**
     * The ScreenState singleton outlives a test in the same JVM, so a controller left there from
     * an earlier test is destroyed first.
     */
    public ScannerScreens() {
        // A new process: no controller left over from an earlier test in this JVM.
        BluetoothUartController stale = ScreenState.getInstance().getBluetoothController();
        if (stale != null) {
            stale.destroy();
            ScreenState.getInstance().setBluetoothController(null);
        }
        // Written before MainActivity is built, so its setup reads these values.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "PING_TARGET", "127.0.0.1");
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "ACCESS_URL", "no.internet.version");
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Picks up any screen MainActivity starts during its own setup.
        advance();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Taps a view of the screen in front, and follows the screen it opens. */
    public Activity click(int id) {
        View view = top().findViewById(id);
        // Asserted because performClick also fires on hidden views, which a user could not tap.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        advance();
        return top();
    }

    /** 100 ms of the main looper's time. */
    public void advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getNextStartedActivity consumes the intent, so one call handles at most one started
        // screen per advance. The intent must name a component, or getComponent() returns null.
        Intent started = shadowOf(top()).getNextStartedActivity();
        if (started != null) {
            ActivityController<? extends Activity> below = stack.peek();
            // Pause below, set up the new screen, then stop below, the order Android uses when one
            // activity covers another.
            below.pause();
            try {
                stack.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            below.stop();
        }
        // The bottom screen is never popped, even when finishing, so top() always has something to
        // return.
        if (top().isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> gone = stack.pop();
            gone.pause();
            // The screen below restarts and resumes before the finished one stops and is
            // destroyed, as on a back press.
            stack.peek().restart().resume();
            gone.stop().destroy();
        }
    }

    /** Runs the main looper, and the app's background threads in real time, until the condition holds. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 60 seconds, since the background threads run in real time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance();
            // Gives background threads time to post their work before the next looper run.
            Thread.sleep(10);
        }
    }

    /** The user leaves the app for a moment and comes back to the same screen. */
    public void leaveAndReturn() {
        // Same instance, no recreation: stop and restart rather than destroy.
        stack.peek().pause().stop();
        stack.peek().restart().resume();
        advance();
    }

    public void close() {
        // Only the front screen is still resumed. Those below were already paused and stopped when
        // covered, so they only need destroying.
        stack.pop().pause().stop().destroy();
        while (!stack.isEmpty())
            stack.pop().destroy();
    }

    /** The pairing screen from the screen's Bluetooth button, while the given devices advertise. */
    public BluetoothActivity openPairing(ScannerStub... advertising) {
        click(R.id.connect_bluetooth);
        // The devices advertise only after the pairing screen is open, and the advance below lets
        // their scan results reach the list.
        for (ScannerStub scanner : advertising)
            scanner.advertise();
        advance();
        // Throws ClassCastException if the Bluetooth button opened some other screen.
        return (BluetoothActivity) top();
    }

    /** Pairs the scanner from the main screen and waits for the pairing screen to close. */
    public void pair(ScannerStub scanner) throws InterruptedException {
        Activity pairing = openPairing(scanner);
        tapRow(scanner);
        // Done once the pairing screen has finished and been popped, or has been covered by a
        // newly started one.
        until(() -> top() != pairing);
    }

    public void tapRow(ScannerStub scanner) {
        ListView list = top().findViewById(R.id.lv_bluetooth);
        // getChildCount counts only rows currently laid out, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (scanner.device.getName().equals(name(list, i))) {
                // The click goes to the row's ll_bluetooth view, not the row itself.
                list.getChildAt(i).findViewById(R.id.ll_bluetooth).performClick();
                return;
            }
        throw new AssertionError(scanner.device.getName() + " is not listed");
    }

    /** The names the pairing screen lists, in order. */
    public String rows() {
        ListView list = top().findViewById(R.id.lv_bluetooth);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.append(i > 0 ? " " : "").append(name(list, i));
        return rows.toString();
    }

    private static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString();
    }

    /** What the app keeps of the paired scanner: NAME, ADDRESS and the pin under the name. */
    public static String saved(String key) {
        // Returns null for a key never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BLUETOOTH_CONNECT", Context.MODE_PRIVATE)
                .getString(key, null);
    }
}
