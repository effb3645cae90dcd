/*
 * Launches the app the way a home screen would, runs it for a fixed time, then renders the top
 * activity to a PNG. start() turns system properties into preferences, an installed package and
 * launcher extras, builds a Device from the launcher intent and advances it. Device keeps its own
 * stack of Robolectric activity controllers. After every 100 ms of main-looper time, settle()
 * answers permission prompts, opens the activities the top one started and closes finished ones
 * until nothing changes. Only activities in the app's own package join the stack; other started
 * intents are printed.
 */
package com.torrilor.hairapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.debug.PreferenceStore;

import com.talvatia.uart.UartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The README's start command: starts the app from its launcher, Robolectric doing the host's part
 * and no more (the launcher intent from the manifest, the user's "allow" on the permission prompt,
 * time passing on the main looper, the activities the app starts followed as the system would),
 * then prints the screen that shows and writes it as start-screen.png in the build dir.
 *   mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Options: -DSTORE_ID=n -DBADGE_COUNT=n -DMANUAL_MODE=true (the extras the dispensing app sends),
 * -DMACHINE_MODE=true (com.lghnh.colormaster installed), -DACCESS_URL=127.0.0.1:port (the salon
 * server; default the no-internet mode), -DSECONDS=n (default 10). Not named *Test: the suite skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TextToastShadow.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The settings are written before the Device is built, so they are already in place when
        // the first activity is created.
        Device.settings(System.getProperty("ACCESS_URL", "no.internet.version"));
        if (Boolean.getBoolean("MACHINE_MODE")) Device.installDispensingApp();
        Intent launch = Device.launcherIntent();
        // Integer.getInteger returns null when a property is absent or not a number, so only the
        // options actually given become extras.
        Integer storeId = Integer.getInteger("STORE_ID"), badgeCount = Integer.getInteger("BADGE_COUNT");
        if (storeId != null) launch.putExtra("STORE_ID", storeId.intValue());
        if (badgeCount != null) launch.putExtra("BADGE_COUNT", badgeCount.intValue());
        // MANUAL_MODE is added whenever the property exists, and Boolean.getBoolean treats any
        // value other than true, in any case, as false.
        if (System.getProperty("MANUAL_MODE") != null) launch.putExtra("MANUAL_MODE", Boolean.getBoolean("MANUAL_MODE"));
        // SECONDS defaults to 10, which gives 10000 ms, and advance covers that in 100 slices of
        // 100 ms.
        Device device = new Device(launch).advance(Long.getLong("SECONDS", 10) * 1000);
        if (device.top() == null) {
            // An empty stack means every activity has finished; the latest toast text is printed
            // to show what the app displayed last.
            System.out.println("Screen: none, the app has ended (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            return;
        }
        File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        View decor = device.top().getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects a zero size, which a decor view
        // that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + device.top().getClass().getName() + ", picture: " + png.getAbsolutePath());
    }

    /** The system's part for the running app: its activity stack, the permission prompt and the clock. */
    public static class Device {
        /**
         * One activity on the stack: its controller, its request code (-1 for the launch), whether
         * it got as far as resume, whether it is stopped under another, and the permission request
         * already answered, so the same request is not answered twice.
         */
        private static class Entry {
            ActivityController<? extends Activity> controller;
            int requestCode;
            boolean started, stopped;
            ShadowActivity.PermissionsRequest asked;
        }

        /**
         * The head of the deque is the front activity; push and peek work on it.
         */
        private final Deque<Entry> stack = new ArrayDeque<>();

        /** The app's settings a run needs: the ping target and the server on this machine. */
        public static void settings(String accessUrl) {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceStore.putString(app, "PING_TARGET", "127.0.0.1");
            PreferenceStore.putString(app, "ACCESS_URL", accessUrl);
        }

        /** Machine mode: the dispensing app com.lghnh.colormaster is installed beside this one. */
        public static void installDispensingApp() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.lghnh.colormaster";
            // Registering a PackageInfo with the shadow package manager lets package lookups by
            // that name find it installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }

        /** The MAIN/LAUNCHER intent the manifest declares, as the home screen gets it. */
        public static Intent launcherIntent() {
            Application app = RuntimeEnvironment.getApplication();
            // The manifest must declare a launcher activity, because open reads this intent's
            // component.
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }

        public Device(Intent launch) {
            // The system runs the app's own service when the app binds it.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), UartService.class),
                    Robolectric.setupService(UartService.class).onBind(null));
            // The launch uses request code -1, so closing it never delivers a result; settle then
            // handles whatever the first activity did while starting.
            open(launch, -1);
            settle();
        }

        /** The activity in front, or null once the app has ended. */
        public Activity top() {
            return stack.isEmpty() ? null : stack.peek().controller.get();
        }

        public Device advance(long millis) {
            // Time passes in 100 ms slices with a settle after each; a value that is not a
            // multiple of 100 rounds up, so 250 ms runs three slices.
            for (long t = 0; t < millis; t += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
            return this;
        }

        private void settle() {
            // Repeats until a full pass changes nothing or the stack is empty, since each change
            // (a prompt answered, an activity opened or closed) can expose another one on the new
            // top.
            for (boolean changed = true; changed && !stack.isEmpty(); ) {
                changed = false;
                Entry top = stack.peek();
                Activity activity = top.controller.get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // getLastRequestedPermission keeps returning the same request, so comparing it by
                // identity with top.asked answers each request only once.
                if (request != null && request != top.asked) {
                    // The prompt covers the activity; the user allows everything it asks for.
                    top.asked = request;
                    top.controller.pause();
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    // Every requested permission is reported as granted, in the order it was
                    // requested.
                    int[] granted = new int[request.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    top.controller.resume();
                    changed = true;
                }
                // Taking the next started activity removes it from the shadow's queue, so each
                // start is handled once.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started != null) {
                    ComponentName component = started.intent.resolveActivity(activity.getPackageManager());
                    // The caller is paused before the new activity is created and stopped after it
                    // is shown, as on a device, but only if the caller had started.
                    if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                        if (top.started) top.controller.pause();
                        open(started.intent, started.requestCode);
                        if (top.started) top.controller.stop();
                        // Marks the caller as covered, so close does not pause or stop it a second
                        // time; restart clears the flag when it comes back.
                        top.stopped = true;
                    } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                        System.out.println("Started outside the app: " + started.intent);
                    }
                    changed = true;
                }
                // Closing changes the stack while it is being iterated, so only one finished entry
                // is closed per pass and the outer loop looks again.
                for (Entry entry : stack) {
                    if (entry.controller.get().isFinishing()) {
                        close(entry);
                        changed = true;
                        break;
                    }
                }
            }
        }

        private void open(Intent intent, int requestCode) {
            Entry entry = new Entry();
            try {
                // The class named by the intent's component is built with that intent, so the
                // activity's getIntent() carries its extras.
                entry.controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                // An unknown class name ends the run with an IllegalStateException.
                throw new IllegalStateException(e);
            }
            entry.requestCode = requestCode;
            stack.push(entry);
            // An activity that finishes in onCreate goes straight to onDestroy, as on a device.
            if (!entry.controller.create().get().isFinishing()) {
                entry.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
                entry.started = true;
            }
        }

        /**
         * Tears down in device order: the closing activity is paused if it was running, the one
         * below is restarted, gets its result and is resumed, and then the closed one is stopped
         * and destroyed.
         */
        private void close(Entry entry) {
            boolean wasTop = stack.peek() == entry;
            stack.remove(entry);
            // An entry that never started, or that is already stopped under another, skips pause
            // and stop and goes straight to destroy.
            boolean running = entry.started && !entry.stopped;
            if (running) entry.controller.pause();
            // Only closing the top entry brings the one below back; an entry that finishes lower
            // in the stack is removed without resuming anyone.
            if (wasTop && !stack.isEmpty()) {
                // The one below comes back and gets the result it asked for before it resumes.
                Entry below = stack.peek();
                below.controller.restart();
                below.stopped = false;
                // A negative request code, such as the launch's -1, delivers no result; otherwise
                // the code, result code and data are read from the finished activity's shadow.
                if (entry.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(entry.controller.get());
                    shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.controller.resume();
            }
            if (running) entry.controller.stop();
            entry.controller.destroy();
        }
    }
}
