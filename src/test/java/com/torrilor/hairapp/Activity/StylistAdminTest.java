/*
 * Drives stylist management end to end on a Robolectric device. Each test starts a local
 * SalonServer on a free port, points the app at it and launches from the launcher intent. It then
 * opens Admin options, passes the password dialog and works the stylist list and edit screens.
 * Results are checked twice: on screen, and by reading the server back through PersonnelApi, both
 * the stylist record found by first name and the uploaded photo. Server calls finish on other
 * threads, so every wait goes through until, which advances the device clock while it polls. The
 * dialog helpers always act on the latest dialog, so each must run right after the click that
 * opens it.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.StartApp.Device;
import com.torrilor.hairapp.TextToastShadow;
import com.torrilor.hairapp.util.PersonnelApi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.salon.SalonServer;

/** Admin options -> manage stylists against the salon stand-in (store 7, admin password 1234, stylist Dana Reyes). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TextToastShadow.class)
public class StylistAdminTest {
    /**
     * Both intents get a resolvable activity in startMain, so the photo choices on the edit screen
     * have a picture app to start.
     */
    static final Intent CAMERA = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    static final Intent GALLERY = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    /**
     * Robolectric's application for the running test; preferences, strings and the package manager
     * are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startMain; until and the helpers read the top screen and advance its clock through
     * it, so startMain must run before any of them.
     */
    private Device device;

    /** MainActivity's network indicator runs the system ping (toward 127.0.0.1): end it with the test. */
    @After
    public void endPing() {
        // Destroys only descendants of the test JVM whose command path ends in /ping; a process
        // with no known command falls to the empty default and is left alone.
        ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("/ping"))
                .forEach(ProcessHandle::destroy);
    }

    /** The saved store's start: splash, then the main screen. */
    private MainActivity startMain(SalonServer salon) {
        // SalonServer(0) takes any free port, so the address is built from the port the server
        // reports rather than a fixed one.
        Device.settings("127.0.0.1:" + salon.getPort());
        // Saved before launch, so the app starts with store 7 chosen; this is the same store id
        // the stylist lookup reads.
        PreferenceStore.putInt(app, "STORE_ID", 7);
        // the phone's camera and gallery apps
        for (Intent intent : new Intent[] {CAMERA, GALLERY}) {
            // A bare ResolveInfo with only a package and class name is enough for the shadow
            // package manager to report an app for the intent.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "host.pictures";
            info.activityInfo.name = "host.pictures.Picker";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        // 3100 ms of device time takes the launch past the splash; the top screen is then cast to
        // MainActivity, and the cast fails if the splash is still on top.
        device = new Device(Device.launcherIntent()).advance(3100);
        return (MainActivity) device.top();
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time for up to 30 s, advancing the device clock 100 ms each
        // round so posted callbacks keep running while background threads wait for the server.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Fails inside the loop, so a condition that never holds ends the test with "timed
            // out" instead of spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            device.advance(100);
        }
    }

    /**
     * getLatestDialog is read right after the first click, so it is the admin dialog only as long
     * as no other dialog opens in between.
     */
    private void adminOption(int option) {
        device.top().findViewById(R.id.administration_options).performClick();
        Dialog admin = ShadowDialog.getLatestDialog();
        admin.findViewById(option).performClick();
        admin.findViewById(R.id.btn_dialog_next).performClick();
    }

    /**
     * Expects the password dialog opened by adminOption to be the latest dialog; callers check the
     * outcome later through until.
     */
    private void enterPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.admin_password_et)).setText(password);
        dialog.findViewById(R.id.btn_dialog_next).performClick();
    }

    /**
     * Returns once the list screen is on top and its adapter is set; the adapter only arrives
     * after the server answers.
     */
    private ListView openStylists() throws InterruptedException {
        adminOption(R.id.admin_option_manage_stylist);
        enterPassword("1234");
        until(() -> device.top() instanceof StylistListActivity);
        ListView list = device.top().findViewById(R.id.list_stylist);
        until(() -> list.getAdapter() != null);
        return list;
    }

    private void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads store 7's stylists straight from the server and returns the first whose FIRST_NAME
     * matches, or null when none does; the delete test relies on that null.
     */
    private JSONObject stylist(String firstName) throws Exception {
        JSONArray stylists = PersonnelApi.getStylists(app, 7, null);
        for (int i = 0; i < stylists.length(); i++) {
            if (stylists.getJSONObject(i).getString("FIRST_NAME").equals(firstName)) return stylists.getJSONObject(i);
        }
        return null;
    }

    /** A JPEG as the phone's camera or gallery app would hand it over. */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        // Closes the stream it is given, so callers can pass a content resolver stream or a file
        // stream without closing it themselves.
        try (OutputStream o = out) {
            // A blank RGB image of the given size is enough, because the tests only compare the
            // uploaded photo's dimensions.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    private BufferedImage uploaded(JSONObject person) throws Exception {
        // The image URL comes from the person's FK_PERSONNEL_FILE_ID, so the record must carry
        // that id or getInt throws.
        URLConnection conn = new URL(PersonnelApi.getPersonImageUrlById(app, person.getInt("FK_PERSONNEL_FILE_ID"))).openConnection();
        // Sends a bearer token from the app's own API helper; ImageIO.read returns null when the
        // body is not a decodable image.
        conn.addRequestProperty("Authorization", "bearer " + PersonnelApi.createAuthToken());
        try (InputStream in = conn.getInputStream()) {
            return ImageIO.read(in);
        }
    }

    /**
     * Adds a second stylist through the form and checks the fields the server stored, including
     * ones never typed.
     */
    @Test
    public void addsAStylistWithStateBirthDateAndAPickedSquarePhoto() throws Exception {
        // try-with-resources closes the server even when an assert fails, which frees the port for
        // the next test.
        try (SalonServer salon = new SalonServer(0)) {
            startMain(salon);
            ListView list = openStylists();
            // The server starts with one stylist, so a successful add must bring the count to 2.
            assertEquals(1, list.getAdapter().getCount());

            device.top().findViewById(R.id.btn_add).performClick();
            until(() -> device.top() instanceof StylistEditActivity);
            Activity edit = device.top();
            // Waits for the store name loaded from the server before filling in the form.
            until(() -> "Main Street Salon".equals(((TextView) edit.findViewById(R.id.styler_edit_et_store)).getText().toString()));
            TextView update = edit.findViewById(R.id.stylist_edit_update);
            text(edit, R.id.styler_edit_et_first_name, "Lee");
            text(edit, R.id.styler_edit_et_last_name, "Park");
            text(edit, R.id.styler_edit_et_phone, "5550177");
            // First name, last name and phone alone leave Update disabled; the license number is
            // also required.
            assertFalse(update.isEnabled());
            text(edit, R.id.styler_edit_et_license_number, "CO-2002");
            assertFalse(update.isEnabled()); // a new stylist needs a photo too

            edit.findViewById(R.id.styler_edit_et_state).performClick();
            // List position 42 is Texas, and the server later stores FK_STATE_ID 43, so the saved
            // id is the position plus one.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(42);
            assertEquals("Texas", ((TextView) edit.findViewById(R.id.styler_edit_et_state)).getText().toString());
            edit.findViewById(R.id.styler_edit_et_dob).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, so month 2 is March and the field must read 05 Mar
            // 1990.
            date.updateDate(1990, 2, 5);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Gives the dialog's click callback one device tick to write the field before it is
            // read.
            device.advance(100);
            assertEquals("05 Mar 1990", ((TextView) edit.findViewById(R.id.styler_edit_et_dob)).getText().toString());

            // Written where the app's FileProvider authority can hand out a content uri for it,
            // which is what the pick result carries.
            File picked = new File(app.getExternalMediaDirs()[0], "gallery/square.jpg");
            picked.getParentFile().mkdirs();
            // 64 by 64 is already square, so the uploaded width stays 64.
            writeJpeg(new FileOutputStream(picked), 64, 64);
            edit.findViewById(R.id.stylist_edit_designer_image).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // SelectPicture
            Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The result's data uri is the only photo source here; with it every required field is
            // set and Update turns on.
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                    FileProvider.getUriForFile(app, "com.lghnh.colorformulator.provider", picked)));
            assertTrue(update.isEnabled());

            update.performClick();
            // The edit screen finishes only after the save completes; the toast and the list
            // reload are checked after that.
            until(edit::isFinishing);
            assertEquals(app.getString(R.string.savecomplete), ShadowToast.getTextOfLatestToast());
            // The list reloads from the server, so its adapter can be briefly null before the
            // count reaches 2.
            until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

            JSONObject lee = stylist("Lee");
            // Type 2 and gender 1 are never entered on the form, but the test expects them on a
            // stylist added this way.
            assertEquals(2, lee.getInt("FK_PERSONNEL_TYPE_ID"));
            assertEquals(43, lee.getInt("FK_STATE_ID"));
            assertEquals("05 Mar 1990", lee.getString("BIRTH_DATE"));
            assertEquals(1, lee.getInt("FK_GENDER_ID"));
            assertEquals(64, uploaded(lee).getWidth());
        }
    }

    /**
     * Edits the server's one stylist with a camera photo, checks the square crop and the refreshed
     * row, deletes her and leaves the list.
     */
    @Test
    public void editsWithACameraPhotoCroppedSquareDeletesAndGoesBackToTheAdminOptions() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            startMain(salon);
            ListView list = openStylists();
            // getView builds a fresh row for position 0; clicking it opens the edit screen for the
            // server's existing stylist, Dana.
            list.getAdapter().getView(0, null, list).performClick();
            until(() -> device.top() instanceof StylistEditActivity);
            Activity edit = device.top();
            assertEquals("Dana", ((TextView) edit.findViewById(R.id.styler_edit_et_first_name)).getText().toString());
            assertEquals("Texas", ((TextView) edit.findViewById(R.id.styler_edit_et_state)).getText().toString());
            // The city change is what the server record and the list row are checked against
            // below.
            text(edit, R.id.styler_edit_et_city, "Dallas");

            edit.findViewById(R.id.stylist_edit_designer_image).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // TakePicture
            // On the device's API level the capture intent carries an EXTRA_OUTPUT content uri,
            // which the test fills as a camera app would.
            Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
            // An 80 by 60 photo that uploads as 60 by 60, so the app crops it square to its
            // shorter side.
            writeJpeg(app.getContentResolver().openOutputStream(output), 80, 60);
            // The result intent is empty, so the app has to read the photo back from the uri it
            // handed out.
            shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent());
            edit.findViewById(R.id.stylist_edit_update).performClick();
            until(edit::isFinishing);

            JSONObject dana = stylist("Dana");
            assertEquals("Dallas", dana.getString("CITY"));
            BufferedImage photo = uploaded(dana);
            assertEquals(60, photo.getWidth());
            assertEquals(60, photo.getHeight());

            // Waits until a freshly built row shows Dallas, so the delete below acts on the
            // reloaded data and not the row from before the edit.
            until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                    && list.getAdapter().getView(0, null, list).findViewById(R.id.tv_city) != null
                    && "Dallas".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_city)).getText().toString()));
            // Delete only asks for confirmation; the stylist leaves the server only after the
            // positive button.
            list.getAdapter().getView(0, null, list).findViewById(R.id.tv_delete).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.DeleteStylist), shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> list.getAdapter().getCount() == 0);
            assertEquals(null, stylist("Dana"));

            Activity stylists = device.top();
            // Backing out of the list returns to MainActivity with the admin options dialog
            // showing again.
            stylists.onBackPressed();
            until(() -> device.top() instanceof MainActivity);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.admin_option_manage_stylist) != null);
        }
    }

    /** Below API 24 the camera gets no output target and hands back only its thumbnail, which becomes the photo. */
    @Test
    public void cameraThumbnailBelowApi24BecomesTheNewStylistsPhoto() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            startMain(salon);
            openStylists();
            device.top().findViewById(R.id.btn_add).performClick();
            until(() -> device.top() instanceof StylistEditActivity);
            Activity edit = device.top();
            text(edit, R.id.styler_edit_et_first_name, "Lee");
            text(edit, R.id.styler_edit_et_last_name, "Park");
            text(edit, R.id.styler_edit_et_phone, "5550177");
            text(edit, R.id.styler_edit_et_license_number, "CO-2002");
            // SDK_INT is lowered only around the click that builds the capture intent and is
            // restored in finally, so the rest of the test and later tests see the real level.
            int sdk = Build.VERSION.SDK_INT;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            try {
                edit.findViewById(R.id.stylist_edit_designer_image).performClick();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // TakePicture
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
            // Below API 24 no output uri is given, so the result's "data" bitmap is the only photo
            // source.
            assertFalse(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
            // The 80 by 60 thumbnail, cropped square, uploads 60 wide.
            shadowOf(edit).receiveResult(capture, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
            edit.findViewById(R.id.stylist_edit_update).performClick();
            until(edit::isFinishing);
            assertEquals(60, uploaded(stylist("Lee")).getWidth());
        }
    }

    /** A stylist the server sends without a photo id still gets its row's taps, opens and saves. */
    @Test
    public void stylistWithoutAPhotoIdOpensAndSaves() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            startMain(salon);
            ListView list = openStylists();
            ((JSONObject) list.getAdapter().getItem(0)).remove("FK_PERSONNEL_FILE_ID");
            View row = list.getAdapter().getView(0, null, list);
            // The delete handler must still be attached to the row even though the photo id is
            // missing.
            assertTrue(row.findViewById(R.id.tv_delete).hasOnClickListeners());
            row.performClick();
            until(() -> device.top() instanceof StylistEditActivity);
            Activity edit = device.top();
            text(edit, R.id.styler_edit_et_city, "Dallas");
            edit.findViewById(R.id.stylist_edit_update).performClick();
            until(edit::isFinishing);
            assertEquals("Dallas", stylist("Dana").getString("CITY"));
        }
    }

    /**
     * Five wrong passwords lock the option; once the saved failure time is more than 30 minutes
     * old, the right password opens the list again.
     */
    @Test
    public void fiveWrongPasswordsLockStylistManagementForThirtyMinutes() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            startMain(salon);
            // Each wrong password raises WRONG_PASSWORD_COUNT by one; waiting for the exact count
            // keeps the five attempts from overlapping.
            for (int i = 1; i <= 5; i++) {
                adminOption(R.id.admin_option_manage_stylist);
                enterPassword("0000");
                // Copied into a final local because the lambda below needs an effectively final
                // value.
                final int failures = i;
                until(() -> PreferenceStore.getInt(app, "WRONG_PASSWORD_COUNT", 0) == failures);
                assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
            }
            // Kept so the test can show that after the lock a new password dialog opens rather
            // than this one.
            Dialog passwordDialog = ShadowDialog.getLatestDialog();
            adminOption(R.id.admin_option_manage_stylist);
            // With five failures saved, the sixth attempt only shows WrongPasswordInput, and the
            // latest dialog has no password field.
            assertEquals(app.getString(R.string.WrongPasswordInput), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.admin_password_et) == null);

            // half an hour after the last failure the password is asked again, and the right one opens the list
            PreferenceStore.putLong(app, "WRONG_PASSWORD_TIME", System.currentTimeMillis() - 31 * 60 * 1000);
            // WRONG_PASSWORD_TIME was just moved back 31 minutes, past the 30-minute lock, so this
            // attempt asks for the password again.
            adminOption(R.id.admin_option_manage_stylist);
            assertNotEquals(passwordDialog, ShadowDialog.getLatestDialog());
            enterPassword("1234");
            until(() -> device.top() instanceof StylistListActivity);
            // The default of -1 tells a missing key apart from a reset; the right password must
            // leave 0.
            assertEquals(0, PreferenceStore.getInt(app, "WRONG_PASSWORD_COUNT", -1));
        }
    }
}
