/*
 * Runs the Wi-Fi formulator paths against FormulatorStub on the loopback address, with Robolectric
 * faking the phone's Wi-Fi state and binding a real UartService binder. The app's sockets and
 * threads run in real time, so waitFor polls a condition while running the main looper. Every
 * activity started is kept in screens; tearDown stops the stub, destroys the screens newest first
 * and waits for the app's socket threads to end, because the connection target is shared by all
 * screens. The stub's discovery port is fixed, so binding it is retried while another run holds
 * it.
 */
package com.talvatia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.UartService;
import com.torrilor.hairapp.Activity.InitActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Activity.ManualActivity;
import com.torrilor.hairapp.Activity.SplashActivity;
import com.torrilor.hairapp.FormulaHost;
import com.torrilor.hairapp.StartApp;
import com.torrilor.hairapp.TextToastShadow;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.formulator.FormulatorStub;

/** The Wi-Fi formulator jobs (find, connect, send, machine mode) against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class FormulatorWifiTest {
    private Application app;
    /**
     * Null when no stub is running or after a test stops it by hand.
     */
    private FormulatorStub machine;
    /**
     * Every controller started, destroyed in reverse order by closeScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Per the sendManualRecipe helper, without internet the manual screen sends at once.
        StartApp.Device.settings("no.internet.version");
        // Starts at 1 so a later value of 3 shows the machine's own STORE_ID replaced it.
        PreferenceStore.putInt(app, "STORE_ID", 1);
        // The host's part: the phone is on Wi-Fi with the address 127.0.0.1.
        setWifi(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address as an int with the first octet in the low byte: 127, 0, 0, 1
        // read from low to high byte give 0x0100007f.
        dhcp.ipAddress = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Binding to UartService returns this set-up service's binder, so the app's bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                Robolectric.setupService(UartService.class).onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (machine != null) machine.close();
        closeScreens();
    }

    // --- jobs ---

    @Test
    public void rememberedMachineConnectsAndTakesARecipeFromTheManualScreen() throws Exception {
        // Port 0 lets the stub take any free session port; sessionPort() reads the one it got.
        startMachine(0);
        PreferenceStore.addPrevConnectedServer(app, server(machine.sessionPort()));
        MainActivity main = startMain();
        main.findViewById(R.id.connect_formulator).performClick();
        idle();
        // Picks the one remembered machine from the list the connect button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> main.getTarget() != null && main.findViewById(R.id.connect_formulator).isSelected(), 10000);
        // The machine's STORE_ID of 3 from server() is stored on connect.
        assertEquals(3, PreferenceStore.getInt(app, "STORE_ID", -1));
        // The remembered JSON string becomes the stored target unchanged.
        assertEquals(server(machine.sessionPort()).toString(), PreferenceStore.getString(app, "TARGET_SERVER", null));

        ManualActivity manual = sendManualRecipe(main);
        waitFor(() -> text(R.id.dialog_mixing_title).equals(app.getString(R.string.TRANSFER_COMPLETE)), 10000);
        assertEquals(1, machine.recipes.size());
        JSONObject recipe = machine.recipes.get(0);
        // "NO INTERNET" comes from the no-internet settings made in setUp.
        assertEquals("NO INTERNET", recipe.getString("CUSTOMER_NAME"));
        assertTrue(recipe.getJSONArray("RECIPTS").getJSONObject(0).getString("COLOR_CODE").contains("7GN"));
        Dialog mixing = DialogManager.getInstance().currentDialog;
        // The first button on the finished dialog closes it and finishes the manual screen.
        mixing.findViewById(R.id.dialog_mixing_btn_1).performClick();
        idle();
        assertFalse(mixing.isShowing());
        assertTrue(manual.isFinishing());
    }

    @Test
    public void scanFindsNoMachineThenTheTypedAddressConnects() throws Exception {
        startMachine(0);
        MainActivity main = startMain();
        main.findViewById(R.id.connect_formulator).performClick();
        // Nothing remembered: the /24 of the phone's 127.0.0.1 is scanned, all but the phone's own
        // address, and no machine answers there.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
        // The wait above lasts until a dialog other than the progress one shows; 60 s lets the
        // whole /24 sweep finish.
        AlertDialog machines = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, machines.getListView().getAdapter().getCount());
        // The neutral button opens the dialog for typing an address.
        machines.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Dialog find = DialogManager.getInstance().currentDialog;
        EditText address = find.findViewById(R.id.find_machine_name);
        assertEquals("127.0.0.", address.getText().toString());
        address.setText("127.0.0.9");
        find.findViewById(R.id.btn_dialog_next).performClick();
        waitFor(() -> app.getString(R.string.SERVER_NOT_FOUND).equals(ShadowToast.getTextOfLatestToast()), 10000);

        address.setText("127.0.0.1");
        find.findViewById(R.id.btn_dialog_next).performClick();
        waitFor(() -> main.getTarget() != null && main.findViewById(R.id.connect_formulator).isSelected(), 10000);
        // A successful connect closes the address dialog.
        assertFalse(find.isShowing());
        assertEquals(3, PreferenceStore.getInt(app, "STORE_ID", -1));
        assertEquals(server(machine.sessionPort()).toString(), PreferenceStore.getString(app, "TARGET_SERVER", null));
        // The typed machine is also remembered, first in the list.
        assertEquals(server(machine.sessionPort()).toString(), PreferenceStore.getPrevConnectedServers(app).get(0).toString());
    }

    @Test
    public void selectMachineInTheFirstRunWizardShowsThePickedMachine() throws Exception {
        startMachine(0);
        PreferenceStore.addPrevConnectedServer(app, server(machine.sessionPort()));
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        screens.add(controller);
        InitActivity init = controller.get();
        // Steps through the first-run wizard: choose stylist, confirm the dialog, go to the next
        // page, then open the machine picker.
        init.findViewById(R.id.switch_to_stylist).performClick();
        DialogManager.getInstance().currentDialog.findViewById(R.id.btn_dialog_next).performClick();
        init.findViewById(R.id.btn_dialog_next).performClick();
        init.findViewById(R.id.btn_select_machine).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The picked machine's NAME from server() is shown.
        assertEquals("SALON-1", ((TextView) init.findViewById(R.id.tv_machine_name)).getText().toString());
    }

    @Test
    public void machineModeHandsRecipesAndTheBadgeToTheDispensingApp() throws Exception {
        // With the dispensing app installed the app runs in machine mode and hands recipes over
        // instead of sending them.
        StartApp.Device.installDispensingApp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // The extras a launch from the dispensing app carries.
        Intent launch = new Intent().putExtra("STORE_ID", 5).putExtra("BADGE_COUNT", 2).putExtra("MANUAL_MODE", false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        screens.add(splash);
        // Splash forwards to the main screen; the captured intent is replayed to start it with the
        // same extras.
        Intent toMain = shadowOf(splash.get()).getNextStartedActivity();
        // The launch STORE_ID is stored under MACHINE_STORE_ID.
        assertEquals(5, PreferenceStore.getInt(app, "MACHINE_STORE_ID", -1));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        screens.add(controller);
        MainActivity main = controller.get();
        TextView badge = main.findViewById(R.id.machine_badge_text);
        assertEquals("2", badge.getText().toString());
        // A later ACTION_BADGE_COUNT broadcast replaces the badge count from the launch.
        app.sendBroadcast(new Intent("ACTION_BADGE_COUNT").putExtra("BADGE_COUNT", 7));
        idle();
        assertEquals("7", badge.getText().toString());

        ManualActivity manual = sendManualRecipe(main);
        Intent handOff = shadowOf(manual).getNextStartedActivity();
        // In machine mode the recipe goes to the dispensing app's HomeActivity as an extra.
        assertEquals(new ComponentName("com.lghnh.colormaster", "com.lghnh.colormaster.activities.HomeActivity"), handOff.getComponent());
        JSONObject item = new JSONObject(handOff.getStringExtra("COLOR_FORMULATION_ITEM"));
        assertTrue(item.getJSONArray("RECIPTS").getJSONObject(0).getString("COLOR_CODE").contains("7GN"));

        main.findViewById(R.id.machine_badge).performClick();
        Intent badgeClick = shadowOf(main).getNextStartedActivity();
        assertEquals("com.lghnh.colormaster.activities.HomeActivity", badgeClick.getComponent().getClassName());
        assertTrue(badgeClick.getBooleanExtra("BADGE_CLICK", false));
        main.onBackPressed();
        // Back in machine mode also returns to the dispensing app with BADGE_CLICK set.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("BADGE_CLICK", false));
    }

    // --- branches the jobs rest on ---

    @Test
    public void failedSendOffersTheCodeAndSendAgainWhileCancelDropsTheSend() throws Exception {
        startMachine(0);
        int port = machine.sessionPort();
        // Closing the stub after reading its port leaves a stored target that refuses connections.
        machine.close();
        machine = null;
        PreferenceStore.putString(app, "TARGET_SERVER", server(port).toString());
        MainActivity main = startMain();

        // Cancel while sending closes the dialog and the screen; the tries end unseen.
        ManualActivity first = sendManualRecipe(main);
        // The sending dialog is already showing when the manual screen hands over.
        Dialog sending = DialogManager.getInstance().currentDialog;
        sending.findViewById(R.id.dialog_mixing_btn_1).performClick();
        idle();
        assertFalse(sending.isShowing());
        assertTrue(first.isFinishing());
        // Lets the refused tries finish after the cancel.
        awaitSocketThreads();
        idle();
        // The title is unchanged, so the failed tries did not update the dismissed dialog.
        assertEquals(app.getString(R.string.sending_to_the_dispenser), ((TextView) sending.findViewById(R.id.dialog_mixing_title)).getText());

        // With the machine off all three tries fail: the code is shown to key in by hand.
        sendManualRecipe(main);
        // 15 s leaves room for all three tries to fail.
        waitFor(() -> text(R.id.dialog_mixing_title).equals(app.getString(R.string.TRANSFER_FAILED)), 15000);
        assertEquals(app.getString(R.string.Enter_the_following_code_in_the_manual_mode_of_the_machine),
                text(R.id.dialog_mixing_sub_title));
        assertTrue(text(R.id.mixing_code).contains("CODE : "));
        Dialog failed = DialogManager.getInstance().currentDialog;
        // The third button is shown only in this failed state.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.dialog_mixing_btn_3).getVisibility());

        // Restarts the stub on the same port the stored target names.
        startMachine(port);
        failed.findViewById(R.id.dialog_mixing_btn_1).performClick();
        // The title is reset at once when the retry starts, before any network reply.
        assertEquals(app.getString(R.string.sending_to_the_dispenser), text(R.id.dialog_mixing_title));
        // The retry opens the channel itself: the recipe must follow the machine's greeting.
        waitFor(() -> text(R.id.dialog_mixing_title).equals(app.getString(R.string.TRANSFER_COMPLETE)), 15000);
        // Only the retry reached the machine; the cancelled and failed sends left nothing.
        assertEquals(1, machine.recipes.size());
    }

    @Test
    public void withoutWifiTheSearchIsRefusedAndLosingWifiUnmarksTheMachine() throws Exception {
        // The stub's address is stored as target before the main screen starts.
        MainActivity main = startMainWithStoredMachine();
        // The stored machine is connected again on resume.
        waitFor(() -> main.getTarget() != null && main.findViewById(R.id.connect_formulator).isSelected(), 10000);

        setWifi(false);
        // The broadcast makes the app re-read the now empty network state.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertFalse(main.findViewById(R.id.connect_formulator).isSelected());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.connect_formulator).performClick();
        idle();
        assertEquals(app.getString(R.string.WIFI_is_not_connected), ShadowToast.getTextOfLatestToast());
        // The same latest dialog shows no search dialog was opened; only the toast appeared.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlyCodeZeroStaysLocalAndMachineModeCollectsARecipePerStep() throws Exception {
        MainActivity main = startMainWithStoredMachine();
        waitFor(() -> main.getTarget() != null, 10000);
        // A shared template copied into two entries: ZZ0 with CODE "0" and no images, ZZ1 with
        // CODE "10001".
        JSONObject guide = new JSONObject().put("Formulation", "{1} 6N + {1} 20 volume developer")
                .put("Image1", "JPEG-1").put("Image2", "JPEG-5").put("Prelighten", "");
        // The toString round trip gives each entry its own object, so the puts on one do not
        // change the other.
        JSONActivity.formulatorJson.put("ZZ0", new JSONObject(guide.toString()).put("CODE", "0").put("Image1", "").put("Image2", ""));
        JSONActivity.formulatorJson.put("ZZ1", new JSONObject(guide.toString()).put("CODE", "10001"));
        try {
            Dialog local = new Dialog(main);
            main.processFormulation("ZZ0", "6N", "6N", 1, 1, null, 0, null, 0, null, 0, 0, 0, local, 0, 1, true, "T0", null, null);
            assertTrue(local.isShowing());
            // With CODE "0" the code is shown in the given dialog for keying in by hand and
            // nothing is sent.
            assertTrue(((TextView) local.findViewById(R.id.mixing_code)).getText().toString().contains("P6N6N3X2"));
            // No timing image: the dialog's own pictures row is hidden.
            assertEquals(View.GONE, local.findViewById(R.id.mixing_images_layout).getVisibility());
            Dialog sent = new Dialog(main);
            main.processFormulation("ZZ1", "7N", "7N", 1, 1, null, 0, null, 0, null, 0, 0, 0, sent, 0, 1, true, "T1", null, null);
            waitFor(() -> text(R.id.dialog_mixing_title).equals(app.getString(R.string.TRANSFER_COMPLETE)), 10000);
            assertEquals(1, machine.recipes.size());
            JSONObject recipt = machine.recipes.get(0).getJSONArray("RECIPTS").getJSONObject(0);
            // A non-zero code sends the recipe with the code built from the colours and with the
            // given transaction id.
            assertEquals("P7N7N3X2", recipt.getString("COLOR_CODE"));
            assertEquals("T1", recipt.getString("MIXER_TRANSACTION_ID"));

            // In machine mode the recipes of one formulation are collected and handed over after the last.
            StartApp.Device.installDispensingApp();
            // The two calls differ in the step arguments, 0 of 2 then 1 of 2: nothing starts after
            // the first, and the second hands over both recipes in order.
            main.processFormulation("ZZ1", "7N", "7N", 1, 1, null, 0, null, 0, null, 0, 0, 0, new Dialog(main), 0, 2, true, "M0", null, null);
            assertNull(shadowOf(main).getNextStartedActivity());
            main.processFormulation("ZZ1", "6N", "7N", 1, 1, null, 0, null, 0, null, 0, 0, 0, new Dialog(main), 1, 2, true, "M1", null, null);
            JSONArray handed = new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("COLOR_FORMULATION_ITEM"))
                    .getJSONArray("RECIPTS");
            assertEquals(2, handed.length());
            assertEquals("M1", handed.getJSONObject(1).getString("MIXER_TRANSACTION_ID"));
        } finally {
            // formulatorJson is static, so the test entries must be removed even when an assertion
            // fails.
            JSONActivity.formulatorJson.remove("ZZ0");
            JSONActivity.formulatorJson.remove("ZZ1");
        }
    }

    @Test
    public void theConnectionsReaderKeepsOneSelectorOpenWhileConnected() throws Exception {
        MainActivity main = startMainWithStoredMachine();
        waitFor(() -> main.getTarget() != null && main.findViewById(R.id.connect_formulator).isSelected(), 10000);
        // Counts epoll descriptors, which back Java NIO selectors on Linux.
        long before = openFds("anon_inode:[eventpoll]");
        // The reader waits 3 s for a reply each pass: two passes go by.
        Thread.sleep(6500);
        // After two read passes at most one more selector is open, so the reader reuses one
        // instead of opening one per pass.
        assertTrue(openFds("anon_inode:[eventpoll]") <= before + 1);
    }

    @Test
    public void aRefusedConnectClosesItsChannelAndSelector() throws Exception {
        MainActivity main = startMain();
        int closedPort;
        // Binding and at once closing yields a port nothing listens on, so connects to it are
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        long before = openFds("socket:", "anon_inode:[eventpoll]");
        for (int i = 0; i < 3; i++) main.openServerChannel(main.new ServerInfo("SALON-1", "127.0.0.1", closedPort, 3));
        awaitSocketThreads();
        // Fewer than 3 new sockets and selectors after three refused connects shows the failed
        // attempts closed theirs.
        assertTrue(openFds("socket:", "anon_inode:[eventpoll]") < before + 3);
        assertNull(main.getTarget());
    }

    @Test
    public void aHostThatNeverAnswersTheQueryIsLeftAfterTheTimeout() throws Exception {
        MainActivity main = startMain();
        // A host on the discovery port that takes the connection but never replies.
        ServerSocket silent = null;
        // Retries the fixed discovery port every 100 ms, up to 300 times, about 30 s.
        for (int i = 0; silent == null; i++) {
            try {
                silent = new ServerSocket(FormulatorStub.DISCOVERY_PORT, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
        ExecutorService query = Executors.newSingleThreadExecutor();
        try {
            // The executor bounds the wait: a query that hangs fails with a timeout instead of
            // blocking the run; null means the host was given up on.
            assertNull(query.submit(() -> main.queryServerInfo("127.0.0.1")).get(5, TimeUnit.SECONDS));
        } finally {
            silent.close();
            // shutdownNow interrupts the query thread if it is still waiting.
            query.shutdownNow();
        }
    }

    @Test
    public void manualModeIsOffInMachineModeWhileNoLaunchIntentIsSet() {
        MainActivity main = startMain();
        // Started outside machine mode, this process has no launch intent; then the dispensing app arrives.
        main.setLaunchIntent(null);
        StartApp.Device.installDispensingApp();
        // With the dispensing app present and no launch intent, manual mode reads as off.
        assertFalse(main.isManualMode());
    }

    // --- helpers ---

    /** This process's open file descriptors whose target starts with one of the kinds (Linux). */
    private static long openFds(String... kinds) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link naming what the descriptor refers to,
        // such as "socket:[…]".
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (Exception gone) {
                    // A descriptor can close while the list is read; it then counts as "" and
                    // matches no kind.
                    return "";
                }
            }).filter(target -> Arrays.stream(kinds).anyMatch(target::startsWith)).count();
        }
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static JSONObject server(int port) throws Exception {
        // The JSON shape the app remembers servers in; its string form is compared with stored
        // values.
        return new JSONObject().put("IP", "127.0.0.1").put("NAME", "SALON-1").put("PORT", port).put("STORE_ID", 3);
    }

    /** Discovery has the fixed port 7000: wait while another run holds it. */
    private void startMachine(int sessionPort) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 s, before the BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                machine = new FormulatorStub("SALON-1", 3, sessionPort);
                return;
            } catch (BindException e) {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A machine on a free session port, stored as the target, then the main screen. */
    private MainActivity startMainWithStoredMachine() throws Exception {
        startMachine(0);
        PreferenceStore.putString(app, "TARGET_SERVER", server(machine.sessionPort()).toString());
        return startMain();
    }

    private MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Manual screen from the main screen: one colour picked, then Next (sends at once without internet). */
    private ManualActivity sendManualRecipe(MainActivity main) {
        main.findViewById(R.id.start_manual).performClick();
        ActivityController<ManualActivity> controller =
                Robolectric.buildActivity(ManualActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screens.add(controller);
        ManualActivity manual = controller.get();
        manual.findViewById(R.id.manual_add_color).performClick();
        Intent picker = shadowOf(manual).getNextStartedActivityForResult().intent;
        shadowOf(manual).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SELECTED_COLOR", "7GN"));
        manual.findViewById(R.id.next).performClick();
        idle();
        return manual;
    }

    private static String text(int id) {
        Dialog dialog = DialogManager.getInstance().currentDialog;
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real sockets and threads answer in real time; the main looper runs what they post. */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Work posted by the socket threads runs only when the main looper is idled here.
            idle();
            Thread.sleep(20);
        }
    }

    /** The target is shared by all screens: close them and wait for their socket threads to end. */
    private void closeScreens() throws InterruptedException {
        // Newest first, so a screen started from another is destroyed before it; screens already
        // destroyed are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = screens.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        awaitSocketThreads();
        // Runs what the ending threads posted to the main looper.
        idle();
    }

    /** Waits for the app's socket and send threads (connect, read, send tries) to end. */
    private static void awaitSocketThreads() throws InterruptedException {
        // Gives up silently after 15 s, so a thread still running does not fail the test here.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end
                && FormulaHost.threadRunning(e -> e.getClassName().startsWith(BaseConnectActivity.class.getName() + "$")
                        || e.getClassName().equals(SendRecipeTask.class.getName()))) {
            Thread.sleep(20);
        }
    }
}
