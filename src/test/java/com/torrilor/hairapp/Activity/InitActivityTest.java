/*
 * Walks the first-run wizard that SplashActivity starts on a fresh install. It covers the language
 * choice, the client path straight to MainActivity, and the professional path: store form, PIN
 * check against the salon server, machine and stylist choice, phone check and legal consent.
 * openWizard and openProfessionalStoreStep bring the wizard to a given step. wifiOn and salon set
 * up the network and the server preferences, which must be in place before the wizard reads them.
 * waitUntil and latestToast let the tests wait on work the app finishes off the main thread.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.TextToastShadow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.formulator.FormulatorStub;
import stubs.salon.SalonServer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The first-run wizard as SplashActivity opens it on a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class InitActivityTest {

    /** Fresh install, permissions allowed: the splash routes to the wizard after its 3 seconds. */
    static InitActivity openWizard() {
        Application app = RuntimeEnvironment.getApplication();
        // All of these are granted up front so the splash goes on without asking, and its routing
        // to the wizard depends on that.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by 3 seconds fires the splash's delayed routing
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The intent is taken from the splash and reused, so the wizard starts with whatever the
        // splash put in it.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InitActivity.class, intent).setup().get();
    }

    /** The wizard switched to professional mode (confirmed), English picked, at the store step. */
    private static InitActivity openProfessionalStoreStep() {
        InitActivity init = openWizard();
        init.findViewById(R.id.switch_to_stylist).performClick();
        // The dialog's Next is the confirmation; without it the switch stays on the client path.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        init.findViewById(R.id.language_options_english).performClick();
        init.findViewById(R.id.btn_dialog_next).performClick();
        return init;
    }

    /** The host's part: Wi-Fi connected, the device's address 127.0.0.1. */
    public static void wifiOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reports an active, connected Wi-Fi network so the app's network checks pass.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Points the app at the salon stand-in (and its ping at this machine). */
    public static SalonServer salon() throws Exception {
        // Port 0 lets the server pick a free port, and getPort gives the real one. The caller owns
        // the server and must close it.
        SalonServer server = new SalonServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Stored as host:port with no scheme, the form the app reads from ACCESS_URL.
        PreferenceStore.putString(app, "ACCESS_URL", "127.0.0.1:" + server.getPort());
        PreferenceStore.putString(app, "PING_TARGET", "127.0.0.1");
        return server;
    }

    /** Runs the main looper until the background work the app started has shown its result. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds. Each pass runs what is queued on the main looper and checks
        // the condition, then sleeps 20 ms so background threads can post their results. On
        // timeout the test fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    static String latestToast() {
        // Returns null before any toast and converts the CharSequence, so callers can compare with
        // String.equals.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static int prefInt(String key) {
        // -1 marks a key that was never saved.
        return PreferenceStore.getInt(RuntimeEnvironment.getApplication(), key, -1);
    }

    @Test
    public void languageButtonSavesTheLanguageAndRedrawsTheStepInIt() {
        InitActivity init = openWizard();
        assertEquals(0, prefInt("LANGUAGE")); // guessed from the en-US system locale
        // Next stays disabled until a language button is pressed.
        assertFalse(init.findViewById(R.id.btn_dialog_next).isEnabled());

        View french = init.findViewById(R.id.language_options_french);
        french.performClick();

        // 3 is the value saved for French, and the next test expects fr-rCA to guess the same.
        assertEquals(3, prefInt("LANGUAGE"));
        assertEquals("fr", init.getResources().getConfiguration().getLocales().get(0).getLanguage());
        View redrawn = init.findViewById(R.id.language_options_french);
        // The activity redraws the step in the new locale, so the old button view is replaced
        // rather than restyled.
        assertNotSame(french, redrawn);
        assertEquals(R.drawable.btn_select_red, shadowOf(redrawn.getBackground()).getCreatedFromResId());
        assertTrue(init.findViewById(R.id.btn_dialog_next).isEnabled());
    }

    /** With no language saved, the first screen guesses it from the system locale's country or language. */
    @Test
    public void firstStartGuessesTheLanguageFromTheSystemLocale() {
        String[][] cases = {{"fr-rCA", "3"}, {"es-rMX", "2"}, {"nl-rBE", "7"}, {"el-rGR", "10"}, {"ru-rRU", "12"}, {"ko-rKR", "1"}, {"pt-rBR", "0"}};
        for (String[] c : cases) {
            // Resetting to -1 on each pass makes the splash guess again instead of keeping the
            // previous case's value.
            PreferenceStore.putInt(RuntimeEnvironment.getApplication(), "LANGUAGE", -1);
            RuntimeEnvironment.setQualifiers(c[0]);
            // Only create is needed, because the guess is saved during creation.
            Robolectric.buildActivity(SplashActivity.class).create();
            // The locale string is the failure message, so a failure names the case that broke.
            assertEquals(c[0], Integer.parseInt(c[1]), prefInt("LANGUAGE"));
        }
    }

    @Test
    public void clientPathSetsStoreOneAndOpensTheMainScreen() {
        InitActivity init = openWizard();
        init.findViewById(R.id.language_options_english).performClick();
        init.findViewById(R.id.btn_dialog_next).performClick();

        ShadowActivity.IntentForResult main = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        // The wizard starts the main screen for a result so that it can react to how that screen
        // closes.
        assertEquals(3333, main.requestCode);
        // The client path saves store 1, marks the install as a client and leaves an empty
        // personnel user name.
        assertEquals(1, prefInt("STORE_ID"));
        assertEquals("YES", PreferenceStore.getString(init, "IS_CLIENT", null));
        assertEquals("", PreferenceStore.getString(init, "PERSONNEL_USER_NAME", null));

        // The main screen closing with result 2 closes the wizard with it.
        shadowOf(init).receiveResult(main.intent, 2, null);
        assertTrue(init.isFinishing());
        assertEquals(2, shadowOf(init).getResultCode());
    }

    @Test
    public void switchToProfessionalAsksFirstAndThenShowsTheStoreForm() {
        InitActivity init = openWizard();
        TextView switchText = init.findViewById(R.id.switch_to_stylist);
        assertEquals(init.getString(R.string.switch_to_pro), switchText.getText().toString());

        switchText.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Answering no leaves both the mode and the switch's text unchanged.
        ask.findViewById(R.id.btn_dialog_close).performClick(); // "no"
        assertFalse(ask.isShowing());
        assertEquals(init.getString(R.string.switch_to_pro), switchText.getText().toString());

        switchText.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick(); // "yes"
        // After the yes, the switch offers the way back to the client path.
        assertEquals(init.getString(R.string.switch_to_client), switchText.getText().toString());

        init.findViewById(R.id.language_options_english).performClick();
        init.findViewById(R.id.btn_dialog_next).performClick();
        assertEquals("NO", PreferenceStore.getString(init, "IS_CLIENT", null));
        assertTrue(init.findViewById(R.id.et_pin).isShown());
        // Next stays off while the store form is empty, and no screen has been started yet.
        assertFalse(init.findViewById(R.id.btn_dialog_next).isEnabled());
        assertEquals(null, shadowOf(init).getNextStartedActivity());

        // company "0000" is the promotion store: no machine, no PIN, just its store id
        ((EditText) init.findViewById(R.id.et_initialize_company)).setText("0000");
        // With company 0000, btn_select_machine changes the form instead of offering machines,
        // which is why no alert dialog appears.
        init.findViewById(R.id.btn_select_machine).performClick();
        assertFalse(init.findViewById(R.id.et_pin).isShown());
        assertFalse(init.findViewById(R.id.btn_select_machine).isShown());
        assertEquals("PROMOTION STORE ID", ((TextView) init.findViewById(R.id.tv_initialize_store_title)).getText().toString());
        assertTrue(init.findViewById(R.id.btn_dialog_next).isEnabled());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The promotion store (company "0000") with no store id: Next says the store info is wrong, and nothing is kept. */
    @Test
    public void promotionStoreWithoutAStoreIdIsRefused() {
        InitActivity init = openProfessionalStoreStep();
        ((EditText) init.findViewById(R.id.et_initialize_company)).setText("0000");
        init.findViewById(R.id.btn_select_machine).performClick();
        init.findViewById(R.id.btn_dialog_next).performClick();
        // This is the same IncorrectStoreInfo toast that a wrong PIN gets.
        assertEquals(init.getString(R.string.IncorrectStoreInfo), latestToast());
        // A null PROMOTION_VERSION shows the refused store left no preference behind.
        assertNull(PreferenceStore.getString(init, "PROMOTION_VERSION", null));
    }

    @Test
    public void professionalPathChecksTheStoreThenTheStylistsPhoneAndConnects() throws Exception {
        // Both servers close when the test ends, pass or fail. The machine is named SALON-7 with
        // store id 7, matching the remembered entry below.
        try (SalonServer server = salon(); FormulatorStub machine = new FormulatorStub("SALON-7", 7, 0)) {
            wifiOn();
            // Remembers a machine on this host at the machine's session port, so the machine
            // picker lists it as item 0.
            PreferenceStore.putJsonArray(RuntimeEnvironment.getApplication(), "PREV_CONNECTED_SERVER", new JSONArray().put(
                    new JSONObject().put("NAME", "SALON-7").put("IP", "127.0.0.1").put("PORT", machine.sessionPort()).put("STORE_ID", 7)));
            InitActivity init = openProfessionalStoreStep();

            ((EditText) init.findViewById(R.id.et_initialize_company)).setText("1001");
            ((EditText) init.findViewById(R.id.et_initialize_store)).setText("7");
            ((EditText) init.findViewById(R.id.et_pin)).setText("1111");
            init.findViewById(R.id.btn_select_machine).performClick(); // the remembered machine is offered
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("SALON-7", ((TextView) init.findViewById(R.id.tv_machine_name)).getText().toString());
            View next = init.findViewById(R.id.btn_dialog_next);
            assertTrue(next.isEnabled());

            // The PIN is checked against the salon server off the main thread, so the toast is
            // awaited. The PIN field still showing means the step did not advance.
            next.performClick(); // wrong PIN
            waitUntil(() -> init.getString(R.string.IncorrectStoreInfo).equals(latestToast()));
            assertTrue(init.findViewById(R.id.et_pin).isShown());

            ((EditText) init.findViewById(R.id.et_pin)).setText("2468");
            next.performClick();
            // The stylist button appears once the correct PIN has moved the wizard to its next
            // step.
            waitUntil(() -> init.findViewById(R.id.btn_select_stylist) != null);

            // The stylists fail to load once: "no" on the retry question closes the picker as Close does.
            PreferenceStore.putString(init, "ACCESS_URL", "127.0.0.1:" + server.getPort() + "/down");
            init.findViewById(R.id.btn_select_stylist).performClick();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && init.getString(R.string.failed_stylist)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling runs the posted dismissal, so the picker fragment is gone when it is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(init.getSupportFragmentManager().findFragmentByTag("dialog"));
            PreferenceStore.putString(init, "ACCESS_URL", "127.0.0.1:" + server.getPort());

            init.findViewById(R.id.btn_select_stylist).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment picker = (DialogFragment) init.getSupportFragmentManager().findFragmentByTag("dialog");
            GridView grid = picker.getView().findViewById(R.id.designer_grid_layout);
            // The stylist list loads in the background; one stylist is served for store 7.
            waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
            // performItemClick needs a row view, so one is made from the adapter rather than
            // waiting for the grid to lay out its children.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            picker.getView().findViewById(R.id.btn_dialog_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Reyes Dana", ((TextView) init.findViewById(R.id.tv_stylist_name)).getText().toString());

            EditText phone = init.findViewById(R.id.et_phone_number);
            phone.setText("5550199");
            init.findViewById(R.id.btn_dialog_next).performClick();
            // This number is refused. The next one is accepted and moves the wizard on to the
            // legal text.
            assertEquals(init.getString(R.string.WrongPhoneNumber), latestToast());
            phone.setText("5550100");
            init.findViewById(R.id.btn_dialog_next).performClick();

            assertFalse(init.findViewById(R.id.btn_dialog_next).isEnabled()); // legal text, not yet accepted
            // The group toggle ticks the all-consent box, which enables Next.
            init.findViewById(R.id.cb_all_group).performClick();
            assertTrue(((CheckBox) init.findViewById(R.id.cb_all)).isChecked());
            init.findViewById(R.id.btn_dialog_next).performClick();
            // The wizard finishes only after the background connection to the remembered machine
            // completes.
            waitUntil(init::isFinishing);
            assertEquals(InitActivity.RESULT_OK, shadowOf(init).getResultCode());
            assertEquals(7, prefInt("STORE_ID"));
            // TARGET_SERVER holds the chosen machine as JSON, with the store id it was remembered
            // with.
            assertEquals(7, new JSONObject(PreferenceStore.getString(init, "TARGET_SERVER", null)).getInt("STORE_ID"));
        }
    }
}
