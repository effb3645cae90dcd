/*
 * Checks how the app routes a launch among SplashActivity, InitActivity and MainActivity, and what
 * it does on refused permissions and machine-started intents. Device wraps the launch and moves
 * the main looper clock forward with advance, and top gives the foreground activity, or null once
 * the app has ended. Every test starts offline through the Before hook, and the tests that need a
 * server point Device.settings at a local SalonServer. After each test, any ping processes the app
 * started are ended and checked to have targeted only 127.0.0.1. The until helper alternates real
 * sleeps with clock steps, so background network threads can finish while the looper runs.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.HtmlViewer;
import com.talvatia.activity.JSONActivity;
import com.torrilor.hairapp.StartApp.Device;
import com.torrilor.hairapp.TextToastShadow;
import com.torrilor.hairapp.model.Personnel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.salon.SalonServer;

/** Start-up from the launcher and the routing of SplashActivity, InitActivity and MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class StartUpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void offline() {
        // Runs before every test, so any test that wants a server must override this setting
        // itself.
        Device.settings("no.internet.version");
    }

    /** MainActivity's network indicator runs the system ping: never toward anything but this machine. */
    @After
    public void pingOnlyThisMachine() {
        List<String> targets = new ArrayList<>();
        // Each ping is destroyed before the assertions, so none is left running even when a target
        // check fails.
        ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("/ping")).forEach(p -> {
            targets.add(String.join(" ", p.info().arguments().orElse(new String[0])));
            p.destroy();
        });
        // Each ping's whole argument list must be exactly the loopback address.
        for (String target : targets) assertEquals("127.0.0.1", target);
    }

    private Activity startFromLauncher() {
        // 3100 ms is just past the three-second splash, so top is whatever the splash routed to.
        return new Device(Device.launcherIntent()).advance(3100).top();
    }

    @Test
    public void freshInstallShowsTheSplashForThreeSecondsThenInitActivity() {
        Device device = new Device(Device.launcherIntent());
        assertTrue(device.advance(2900).top() instanceof SplashActivity);
        // Together with the 2900 ms step this makes 3100 ms in all, so the switch happens between
        // 2.9 s and 3.1 s.
        assertTrue(device.advance(200).top() instanceof InitActivity);
    }

    /** The user refuses the permissions (or chose not to be asked again): the app ends instead of asking again. */
    @Test
    public void refusedPermissionsEndTheAppInsteadOfAskingAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The same request object means no second permission request was made after the denial.
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());
        assertEquals(app.getString(R.string.PermissionsRequired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedStoreOpensMainActivity() {
        PreferenceStore.putInt(app, "STORE_ID", 7);
        assertTrue(startFromLauncher() instanceof MainActivity);
    }

    @Test
    public void storeZeroOpensMainActivityWithPersonalInfo() {
        PreferenceStore.putInt(app, "STORE_ID", 0);
        PreferenceStore.putString(app, "PERSONAL_INFO", "{\"PK_PERSONNEL_ID\":5,\"FIRST_NAME\":\"Ann\"}");
        assertTrue(startFromLauncher() instanceof MainActivity);
    }

    @Test
    public void storeZeroWithoutPersonalInfoOpensInitActivity() {
        PreferenceStore.putInt(app, "STORE_ID", 0);
        assertTrue(startFromLauncher() instanceof InitActivity);
        // With no PERSONAL_INFO, store 0 is not kept: the store id reads back as -1.
        assertEquals(-1, JSONActivity.readStoreId(app));
    }

    @Test
    public void machineStartWithStoreIdOpensMainActivityWithTheSameExtras() {
        Device.installDispensingApp();
        // With the dispensing app installed, a launch carrying STORE_ID opens MainActivity with no
        // splash step and passes its extras on.
        Activity main = new Device(Device.launcherIntent().putExtra("STORE_ID", 7).putExtra("BADGE_COUNT", 3)).top();
        assertTrue(main instanceof MainActivity);
        assertEquals(7, main.getIntent().getIntExtra("STORE_ID", 0));
        assertEquals(3, main.getIntent().getIntExtra("BADGE_COUNT", 0));
        assertEquals(7, ((MainActivity) main).getStoreId());
        assertEquals("3", ((TextView) main.findViewById(R.id.machine_badge_text)).getText().toString());
    }

    @Test
    public void machineStartWithoutBadgeCountCannotRunAlone() {
        Device.installDispensingApp();
        // A null top means the app ended without any activity left.
        assertNull(new Device(Device.launcherIntent().putExtra("STORE_ID", 7)).top());
        assertEquals(app.getString(R.string.CannotBeAlone), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The client's first run: InitActivity opens MainActivity, the registration stores the customer
     * as PERSONAL_INFO, back from its history gives result 2, which ends the app; the next start
     * opens MainActivity with that customer.
     */
    @Test
    public void clientRegistrationIsKeptAndBackFromItsHistoryEndsTheApp() throws Exception {
        // Port 0 lets the server take any free port, which is then read back for the settings.
        try (SalonServer salon = new SalonServer(0)) {
            Device.settings("127.0.0.1:" + salon.getPort());
            Device device = new Device(Device.launcherIntent()).advance(3100);
            device.top().findViewById(R.id.language_options_english).performClick();
            device.top().findViewById(R.id.btn_dialog_next).performClick();
            until(device, () -> device.top() instanceof MainActivity && device.top().findViewById(R.id.cb_all) != null);
            MainActivity main = (MainActivity) device.top();
            main.findViewById(R.id.cb_all).performClick();
            main.findViewById(R.id.btn_next).performClick();
            until(device, () -> main.findViewById(R.id.customer_edit_et_first_name) != null);
            ((EditText) main.findViewById(R.id.customer_edit_et_first_name)).setText("Nora");
            ((EditText) main.findViewById(R.id.customer_edit_et_last_name)).setText("Kim");
            main.findViewById(R.id.btn_register).performClick();
            until(device, () -> main.findViewById(R.id.tv_name) != null);

            Personnel customer = new Personnel();
            customer.parse(new JSONObject(PreferenceStore.getString(app, "PERSONAL_INFO", null)));
            assertEquals("Nora Kim", customer.fullName);
            // The stored id must come back as at least 1000.
            assertTrue(customer.personnelId >= 1000);

            device.advance(300); // the history loads the customer's transactions
            // The history shows a loading dialog, and back is pressed only once it has closed.
            until(device, () -> !ShadowDialog.getLatestDialog().isShowing());
            main.onBackPressed();
            // Back from the history ends the app, so no activity is left on top.
            assertNull(device.advance(100).top());

            Device next = new Device(Device.launcherIntent()).advance(3100);
            until(next, () -> next.top().findViewById(R.id.tv_name) != null);
            assertEquals("Nora Kim", ((TextView) next.top().findViewById(R.id.tv_name)).getText().toString());
        }
    }

    /**
     * The salon server is down at the start: the user backs out of the wait, opens the guide and
     * comes back (which ends no wait); once the server answers, the main screen opens the guide again.
     */
    @Test
    public void mainScreenOpensTheGuideAfterTheInternetWaitEnds() throws Exception {
        int port;
        // The socket is closed at once, so the port is free but nothing answers on it until
        // SalonServer binds it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Device.settings("127.0.0.1:" + port);
        PreferenceStore.putInt(app, "STORE_ID", 7);
        Device device = new Device(Device.launcherIntent()).advance(3100);
        MainActivity main = (MainActivity) device.top();
        until(device, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the wait dialog does not end the internet wait, so the guide opens only in
        // the loop below, once the server answers.
        ShadowDialog.getLatestDialog().cancel();
        main.findViewById(R.id.btn_use_guide).performClick();
        assertTrue(device.advance(100).top() instanceof HtmlViewer);
        device.top().onBackPressed();
        assertSame(main, device.advance(100).top());
        try (SalonServer salon = new SalonServer(port)) {
            // Each round clicks the guide button and steps 100 ms. It succeeds once the server
            // answers and the click opens HtmlViewer.
            until(device, () -> {
                main.findViewById(R.id.btn_use_guide).performClick();
                return device.advance(100).top() instanceof HtmlViewer;
            });
        }
    }

    /** Lets the main looper's clock and the app's background work run until the condition holds. */
    private static void until(Device device, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms real sleep and 100 ms looper time: about 4 s of wall time and
        // 20 s of app time. The last assert fails the test if the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            device.advance(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
