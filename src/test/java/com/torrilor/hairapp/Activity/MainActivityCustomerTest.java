/*
 * Exercises the home screen's customer jobs end to end: listing, search and sort, photos, history
 * cards, register, edit and delete, and the retry questions after failed calls. startApp seeds the
 * preferences, lets the app bind its UartService, builds MainActivity and waits for the three
 * seeded customers. stopServer closes whichever SalonServer the server field holds at the end. The
 * app makes its calls on background threads and posts the results to the main looper, so the
 * helpers idle that looper: click after each tap, waitFor in a polling loop, and content before
 * reading the fragment.
 */
package com.torrilor.hairapp.Activity;

import static com.torrilor.hairapp.FormulaHost.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.UartService;
import com.torrilor.hairapp.Fragment.Customer.CustomerHistoryFragment;
import com.torrilor.hairapp.Fragment.Register.RegisterFormFragment;
import com.torrilor.hairapp.Fragment.Register.RegisterTermFragment;
import com.torrilor.hairapp.View.HorizontalListView;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.TextToastShadow;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.salon.SalonServer;

/**
 * The customer jobs on the home screen against the salon server stand-in (seed.json), started on a
 * free port of 127.0.0.1. The install is a store without a connected machine (STORE_ID 7,
 * PROMOTION_VERSION YES), so each home load follows MainActivity's 10-pass probe for a machine.
 * A phone of 360x780dp; its toasts as a device gives them (TextToastShadow).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp", shadows = TextToastShadow.class)
public class MainActivityCustomerTest {
    /**
     * Reassigned by failedCallsOfferARetry each time it restarts the server on the same port, so
     * stopServer closes the latest one.
     */
    SalonServer server;
    MainActivity main;

    @Before
    public void startApp() throws Exception {
        server = new SalonServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // The preferences are written before the activity is built, so its first home load already
        // uses this server and store.
        PreferenceStore.putString(app, "ACCESS_URL", "127.0.0.1:" + server.getPort());
        PreferenceStore.putString(app, "PING_TARGET", "127.0.0.1");
        PreferenceStore.putString(app, "PROMOTION_VERSION", "YES");
        PreferenceStore.putInt(app, "STORE_ID", 7);
        // The system's part: binding the app's own UartService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                Robolectric.setupService(UartService.class).onBind(null));
        // setup runs create, start and resume, which begin the home load. The wait below lasts
        // until the list holds the three seeded customers.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        waitFor(() -> names().size() == 3);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void homeListShowsTheStoreCustomersAndSearchesAndSorts() {
        // This is the starting order, before any sort box is ticked.
        assertEquals(asList("Mia Lopez", "Zoe Carter", "Alice Brown"), names());
        click(main.findViewById(R.id.cb_alpha));
        assertEquals(asList("Alice Brown", "Mia Lopez", "Zoe Carter"), names());
        TextView search = main.findViewById(R.id.search);
        // Search ignores case: zO finds Zoe Carter.
        search.setText("zO");
        assertEquals(asList("Zoe Carter"), names());
        // A digit string finds Mia Lopez, so search also matches a field other than the name.
        search.setText("2468");
        assertEquals(asList("Mia Lopez"), names());
        search.setText("");
        // Clearing the search keeps the alphabetical sort chosen earlier.
        assertEquals(asList("Alice Brown", "Mia Lopez", "Zoe Carter"), names());
        click(main.findViewById(R.id.cb_last));
        assertEquals(asList("Mia Lopez", "Zoe Carter", "Alice Brown"), names());
    }

    @Test
    public void customerRowAndHistoryShowTheDownloadedPhoto() {
        ListView list = main.findViewById(R.id.list_customer);
        // Row 2 is Alice Brown in the starting order. Her photo must arrive circle-cropped, and
        // the wait covers the download.
        waitFor(() -> list.getChildCount() == 3 && showsPhoto((ImageView) list.getChildAt(2).findViewById(R.id.imv_profile), true));
        // The download is kept in HairCache under the log directory, and a non-empty file shows it
        // was written.
        File cached = new File(DebugHelper.getLogDirectory(), "HairCache/501_200_200");
        assertTrue(cached.length() > 0);
        // A customer without a photo keeps the placeholder.
        assertFalse(showsPhoto((ImageView) list.getChildAt(0).findViewById(R.id.imv_profile), false));

        CustomerHistoryFragment history = openCustomer("Alice Brown");
        // The history header shows the same photo round, while the newest card shows it uncropped.
        waitFor(() -> showsPhoto(history.getView().findViewById(R.id.imv_customer), true));
        // The newest transaction's card shows its analysis photo.
        waitFor(() -> showsPhoto(card(history, 0).findViewById(R.id.profileImage), false));

        // While another download runs, two views ask for one photo: both show it.
        ImageView header = history.getView().findViewById(R.id.imv_customer);
        ImageView cardPhoto = card(history, 0).findViewById(R.id.profileImage);
        // Deleting the cache file makes the next 501 loads download again.
        assertTrue(cached.delete());
        // The 999 request starts first, so a download is already running when the two 501 requests
        // arrive. cardPhoto's later 501 request must win over its earlier 999 one.
        ImageLoader.loadImage(this, main, 999, cardPhoto, null, -1, -1);
        ImageLoader.loadImage(this, main, 501, header, null, -1, -1);
        ImageLoader.loadImage(this, main, 501, cardPhoto, null, -1, -1);
        waitFor(() -> showsPhoto(header, false) && showsPhoto(cardPhoto, false));
    }

    @Test
    public void aBirthDateShorterThanFiveCharactersIsShownWhole() {
        // Saves a customer straight through PersonnelApi with a four-character birth date; a
        // positive return is taken as success.
        assertTrue(PersonnelApi.savePersonnel(main, -1, 1, 7, 1, "Nora", "Quinn", "", "", "", 0, "", "5550199", "",
                "1990", "", null, null) > 0);
        // The home button reloads the list from the server, which now holds four customers.
        click(main.findViewById(R.id.btn_home));
        waitFor(() -> names().size() == 4);
        CustomerHistoryFragment history = openCustomer("Nora Quinn");
        // The tv_phone view shows the birth date text without shortening it.
        assertEquals("1990", text(history.getView(), R.id.tv_phone));
    }

    @Test
    public void aRecordOfSeveralServicesShowsItsDispenseDate() throws Exception {
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        waitFor(() -> history.adapter.getCount() == 2);
        JSONObject services = history.adapter.getItem(0).getJSONObject("TRANSACTIONSERVICES");
        // The single TRANSACTIONSERVICE object is wrapped in an array together with a second
        // service, so the record becomes one of several services.
        services.put("TRANSACTIONSERVICE", new JSONArray().put(services.get("TRANSACTIONSERVICE"))
                .put(new JSONObject().put("COLOR_CODE", "P6N7N2X1")));
        // getView is called with no recycled view and no parent, so it binds the edited item
        // directly. The expected text is a prefix character, a space and the dispense date.
        assertEquals("\u24D3 2024-01-10 09:30:00", text(history.adapter.getView(0, null, null), R.id.tvDispenseDate));
    }

    @Test
    public void whenScrollingStopsEveryVisibleCardIsRebound() throws Exception {
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        waitFor(() -> history.adapter.getCount() == 2);
        HorizontalListView cards = history.getView().findViewById(R.id.horizontal_list_view);
        // Called only for its wait, so the cards are laid out before the drag.
        card(history, 0);
        // A 120-pixel drag to the left brings a second card into view, so two cards are visible.
        drag(cards, -120);
        int last = cards.getLastVisiblePosition();
        assertEquals(1, last - cards.getFirstVisiblePosition());
        // The item is changed without telling the adapter, so only a rebind can show the new name.
        history.adapter.getItem(last).put("STYLIST_NAME", "Kim Park");
        // A small drag back to the right ends with the list still. Stopping rebinds every visible
        // card, including the changed one.
        drag(cards, 40);
        assertEquals(main.getString(R.string.by) + " Kim Park",
                text(cards.getChildAt(last - cards.getFirstVisiblePosition()), R.id.tvStylist));
    }

    @Test
    public void requestsFailingAfterTheirCustomerWasLeftOfferNoRetry() throws Exception {
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        View card = card(history, 0);
        int port = server.getPort();
        // The server is closed and its port reused below, so the app's address stays valid while
        // nothing answers.
        server.close();
        // A server that takes connections and never answers: each request fails at the read
        // timeout, in the order started.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // With a backlog of 50, the app's connections complete even though accept is never
            // called, so every request waits until its read timeout.
            click(card.findViewById(R.id.btn_close));
            // Four requests start in turn: deleting card 0, opening that card, Zoe Carter's
            // history and Mia Lopez's history.
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            HorizontalListView cards = history.getView().findViewById(R.id.horizontal_list_view);
            cards.performItemClick(card, 0, 0);
            openCustomer("Zoe Carter");
            // the history loads 200 ms after it shows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            openCustomer("Mia Lopez");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Mia Lopez's history request is the last to fail and belongs to the customer still
            // shown, so its retry question is the one expected last.
            waitFor(() -> main.getString(R.string.TransactionFailedMessage).equals(message()));
        }
    }

    @Test
    public void registerACustomer() {
        click(main.findViewById(R.id.btn_add));
        View next = content().getView().findViewById(R.id.btn_next);
        // Next without accepting the terms does nothing.
        click(next);
        assertTrue("terms not accepted: still on the terms", content() instanceof RegisterTermFragment);
        click(content().getView().findViewById(R.id.cb_all));
        // next is the terms step's button, captured before the box was ticked.
        click(next);
        View form = content().getView();
        assertTrue(content() instanceof RegisterFormFragment);
        TextView store = form.findViewById(R.id.customer_edit_tv_store);
        // The store name loads from the server, so the form is awaited before typing.
        waitFor(() -> store.getText().toString().equals("Main Street Salon"));
        View register = form.findViewById(R.id.btn_register);
        ((TextView) form.findViewById(R.id.customer_edit_et_first_name)).setText("Nora");
        // Register stays disabled until the last name is entered.
        assertFalse("last name is required", register.isEnabled());
        ((TextView) form.findViewById(R.id.customer_edit_et_last_name)).setText("Quinn");
        ((TextView) form.findViewById(R.id.customer_edit_et_phone)).setText("5550199");
        click(register);
        waitFor(() -> main.getString(R.string.savecomplete).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> names().size() == 4);
        // In the starting order, the new customer leads the list.
        assertEquals("Nora Quinn", names().get(0));
        // Saving returns to the home screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_main).getVisibility());
    }

    @Test
    public void editACustomerAndDeleteOne() {
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        click(history.getView().findViewById(R.id.lin_profile_edit));
        View form = history.getChildFragmentManager().findFragmentById(R.id.edit_layout).getView();
        assertEquals("Alice", text(form, R.id.customer_edit_et_first_name));
        // The edit form is filled from the customer's record.
        assertEquals("Texas", text(form, R.id.customer_edit_tv_state));
        assertEquals("73301", text(form, R.id.customer_edit_et_zip_code));
        assertTrue(((RadioButton) form.findViewById(R.id.segment_female)).isChecked());
        waitFor(() -> text(form, R.id.customer_edit_tv_store).equals("Main Street Salon"));
        ((TextView) form.findViewById(R.id.customer_edit_et_phone)).setText("5554321");
        click(form.findViewById(R.id.btn_register));
        waitFor(() -> main.getString(R.string.savecomplete).equals(ShadowToast.getTextOfLatestToast()));
        // The reloaded list keeps three customers, with Alice Brown first and her new phone.
        waitFor(() -> customers().size() == 3 && customers().get(0).phone.equals("5554321"));
        assertEquals("Alice Brown", names().get(0));

        history = openCustomer("Zoe Carter");
        click(history.getView().findViewById(R.id.lin_profile_edit));
        click(history.getChildFragmentManager().findFragmentById(R.id.edit_layout).getView().findViewById(R.id.btn_delete));
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) password.findViewById(R.id.admin_password_et)).setText("1234");
        click(password.findViewById(R.id.btn_dialog_next));
        waitFor(() -> main.getString(R.string.DeletePersonnel).equals(message()));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Zoe Carter is gone once the confirmation is accepted.
        waitFor(() -> names().equals(asList("Alice Brown", "Mia Lopez")));
    }

    @Test
    public void historyOpensDeletesLoadsByUntactCodeAndContinuesUnregistered() {
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        waitFor(() -> history.adapter.getCount() == 2);
        // Newest first: an analysis opens the camera screen with its photo.
        clickCard(history, 0);
        // The newest card is an analysis, which opens the camera screen in mode 1 with image 501.
        assertCamera(waitForStart(), 501);

        // The untact code of that analysis finds it again.
        click(history.getView().findViewById(R.id.load_untact));
        AlertDialog untact = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) untact.findViewById(R.id.untact_et)).setText("A1B5F6");
        // The code A1B5F6 loads the same analysis as the card did.
        click(untact.findViewById(R.id.btn_dialog_next));
        assertCamera(waitForStart(), 501);

        click(card(history, 0).findViewById(R.id.btn_close));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> history.adapter.getCount() == 1);
        // The remaining transaction has id 31.
        assertEquals(31, history.adapter.getItem(0).optInt("PK_TRANSACTION_ID"));

        // A manual (M...) one opens the manual screen with its code.
        clickCard(history, 0);
        Intent manual = waitForStart();
        assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(1, manual.getIntExtra("MODE", -1));
        // M6N2X1 is the manual record's colour code, passed to the manual screen.
        assertEquals("M6N2X1", manual.getStringExtra("COLOR_CODE"));

        click(main.findViewById(R.id.continue_without_registering));
        View unregistered = main.customerHistoryFragment.getView();
        assertEquals(main.getString(R.string.UNREGISTER), text(unregistered, R.id.tv_name));
        assertEquals(View.GONE, unregistered.findViewById(R.id.load_untact).getVisibility());
        // With no customer, the untact loader and the history are hidden.
        assertEquals(View.GONE, unregistered.findViewById(R.id.lin_history).getVisibility());
    }

    /** Back before the history's delayed refresh has run: the home shows again. */
    @Test
    public void backRightAfterOpeningAHistoryGoesHome() {
        openCustomer("Alice Brown");
        main.onBackPressed();
        // 300 ms passes the history's 200 ms delayed load, so any late refresh has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_main).getVisibility());
    }

    @Test
    public void failedCallsOfferARetry() throws Exception {
        int port = server.getPort();
        // The home list.
        click(main.findViewById(R.id.btn_home));
        server.close();
        // The failed list load asks whether to retry.
        waitFor(() -> main.getString(R.string.failed_customer).equals(message()));
        server = new SalonServer(port);
        // Meanwhile another tablet registered a customer.
        assertTrue(PersonnelApi.savePersonnel(main, -1, 1, 7, 1, "Nora", "Quinn", "", "", "", 0, "", "5550199", "",
                "01 Jan 1990", "", null, null) > 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> names().size() == 4);

        // A customer's history.
        server.close();
        CustomerHistoryFragment history = openCustomer("Alice Brown");
        // Each part closes the server, triggers a call, waits for its retry question, then starts
        // a new server on the same port and retries.
        waitFor(() -> main.getString(R.string.TransactionFailedMessage).equals(message()));
        server = new SalonServer(port);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> history.adapter.getCount() == 2);

        // Opening a transaction.
        server.close();
        clickCard(history, 0);
        waitFor(() -> main.getString(R.string.failed_transaction_service).equals(message()));
        server = new SalonServer(port);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertCamera(waitForStart(), 501);

        // Deleting a transaction.
        server.close();
        click(card(history, 0).findViewById(R.id.btn_close));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> main.getString(R.string.DeleteFailed).equals(message()));
        // A failed delete keeps both cards.
        assertEquals(2, history.adapter.getCount());
        server = new SalonServer(port);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> history.adapter.getCount() == 1);

        // Saving a new customer: savefail, and the form stays.
        click(main.findViewById(R.id.btn_add));
        click(content().getView().findViewById(R.id.cb_all));
        click(content().getView().findViewById(R.id.btn_next));
        View form = content().getView();
        waitFor(() -> text(form, R.id.customer_edit_tv_store).equals("Main Street Salon"));
        ((TextView) form.findViewById(R.id.customer_edit_et_first_name)).setText("Nora");
        ((TextView) form.findViewById(R.id.customer_edit_et_last_name)).setText("Quinn");
        server.close();
        click(form.findViewById(R.id.btn_register));
        waitFor(() -> main.getString(R.string.savefail).equals(ShadowToast.getTextOfLatestToast()));
        // A failed save keeps the filled form open.
        assertTrue(content() instanceof RegisterFormFragment);
    }

    static void click(View view) {
        view.performClick();
        // Idles after the tap so that work the click posted has run before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag of dx pixels across the view, held still before lifting (no fling). */
    static void drag(View view, int dx) {
        long t = SystemClock.uptimeMillis();
        // Each row holds an action, a time offset in ms and an x offset. The finger goes down at
        // the centre, reaches dx/2 at 100 ms and dx at 200 ms, and is held at dx until it lifts at
        // 1000 ms. For dx -120 it moves to centre -60, then centre -120; the 800 ms hold leaves no
        // speed to fling.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, 100, dx / 2}, {MotionEvent.ACTION_MOVE, 200, dx},
                {MotionEvent.ACTION_MOVE, 1000, dx}, {MotionEvent.ACTION_UP, 1000, dx}};
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t + m[1], m[0], view.getWidth() / 2 + m[2], view.getHeight() / 2, 0);
            view.dispatchTouchEvent(e);
            // Each event goes back to the pool once dispatched.
            e.recycle();
        }
    }

    /** Idles the main looper (its clock moving with real time) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before idling, so one that is already true returns at once; the
        // wait fails after 60 seconds.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // 50 ms of looper time fires delayed tasks, and the 20 ms sleep lets background
            // threads finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The home list's customers in the order shown. */
    List<Personnel> customers() {
        ListView list = main.findViewById(R.id.list_customer);
        List<Personnel> customers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's items, so customers scrolled out of view are included.
            customers.add((Personnel) list.getAdapter().getItem(i));
        }
        return customers;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Personnel p : customers()) {
            names.add(p.fullName);
        }
        return names;
    }

    /** Taps the customer's row; the history then loads. */
    CustomerHistoryFragment openCustomer(String name) {
        ListView list = main.findViewById(R.id.list_customer);
        int row = names().indexOf(name);
        // The row's child index is its position minus the first visible one, so the customer's row
        // must be on screen.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the fragment MainActivity keeps for the opened history.
        return main.customerHistoryFragment;
    }

    static View card(CustomerHistoryFragment history, int position) {
        HorizontalListView cards = history.getView().findViewById(R.id.horizontal_list_view);
        // Waits until the card at this child index is laid out. The index equals the data position
        // only while the first card is visible.
        waitFor(() -> cards.getChildCount() > position);
        return cards.getChildAt(position);
    }

    static void clickCard(CustomerHistoryFragment history, int position) {
        HorizontalListView cards = history.getView().findViewById(R.id.horizontal_list_view);
        cards.performItemClick(card(history, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent waitForStart() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one found is kept in the array, which
        // the lambda can write to.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    static void assertCamera(Intent intent, int imageId) {
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("MODE", -1));
        assertEquals(imageId, intent.getIntExtra("IMAGE_URL", -1));
    }

    Fragment content() {
        // Idles first so pending fragment transactions are committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing, so a dismissed dialog's message never satisfies
        // a wait.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Whether the view shows the seeded photo (colour B0703A), circle-cropped when round. */
    static boolean showsPhoto(ImageView view, boolean round) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        if (b == null) return false;
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Each channel of the centre pixel must be within 12 of B0703A. For example, B5 6A 3A
        // passes with differences of 5, 6 and 0.
        boolean photo = Math.abs(Color.red(c) - 0xB0) < 12 && Math.abs(Color.green(c) - 0x70) < 12 && Math.abs(Color.blue(c) - 0x3A) < 12;
        // When round is asked for, the top-left corner must be fully transparent, as a circle crop
        // leaves it.
        return photo && (!round || Color.alpha(b.getPixel(0, 0)) == 0);
    }
}
