/*
 * Exercises MainActivity's administration dialog on a real start-up against local SalonServers.
 * Each option is opened through adminOption, which returns the admin dialog. The sub-dialog it
 * leads to is then read as the latest dialog. Results are checked in PreferenceStore and on the
 * views, and the reopened admin dialog must show them. The language test also follows the
 * use-guide button into HtmlViewer.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.HtmlViewer;
import com.torrilor.hairapp.StartApp.Device;
import com.torrilor.hairapp.TextToastShadow;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.salon.SalonServer;

/** MainActivity's administration options and use guide, the main screen started as the app starts it for a saved store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class AdminOptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a test can keep advancing the same Device after startMain returns.
     */
    private Device device;

    @After
    public void endPing() {
        ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("/ping"))
                .forEach(ProcessHandle::destroy);
    }

    /**
     * Points the app at the given server and saves STORE_ID 7 before launch, so after advancing
     * 3100 MainActivity is on top; the cast fails otherwise.
     */
    private MainActivity startMain(SalonServer salon) {
        Device.settings("127.0.0.1:" + salon.getPort());
        PreferenceStore.putInt(app, "STORE_ID", 7);
        device = new Device(Device.launcherIntent()).advance(3100);
        return (MainActivity) device.top();
    }

    /**
     * With option 0 only the admin dialog is opened; otherwise the option's view is clicked, then
     * next. The admin dialog is still returned, so callers fetch the sub-dialog with
     * getLatestDialog.
     */
    private Dialog adminOption(MainActivity main, int option) {
        main.findViewById(R.id.administration_options).performClick();
        Dialog admin = ShadowDialog.getLatestDialog();
        if (option != 0) {
            admin.findViewById(option).performClick();
            admin.findViewById(R.id.btn_dialog_next).performClick();
        }
        return admin;
    }

    @Test
    public void accessUrlResolutionAndTimeoutsAreSavedFromTheAdminOptions() throws Exception {
        // Two servers, so the access URL can be moved to a second address that also answers.
        try (SalonServer salon = new SalonServer(0); SalonServer moved = new SalonServer(0)) {
            MainActivity main = startMain(salon);

            adminOption(main, R.id.admin_option_reset_url);
            Dialog url = ShadowDialog.getLatestDialog();
            EditText field = url.findViewById(R.id.admin_data_access_url);
            // The URL dialog opens with the address currently in use.
            assertEquals("127.0.0.1:" + salon.getPort(), field.getText().toString());
            // The default button only rewrites the field; nothing is saved until next.
            url.findViewById(R.id.url_set_to_default).performClick();
            assertEquals("server.example", field.getText().toString());
            field.setText("127.0.0.1:" + moved.getPort());
            url.findViewById(R.id.btn_dialog_next).performClick();
            // Next stores the field's text under ACCESS_URL.
            assertEquals("127.0.0.1:" + moved.getPort(), PreferenceStore.getString(app, "ACCESS_URL", null));
            Dialog admin = ShadowDialog.getLatestDialog();
            // After saving, the latest dialog is the admin dialog again, recognised by its timeout
            // spinner.
            assertTrue(admin.isShowing() && admin.findViewById(R.id.time_out_spinner) != null);

            ((Spinner) admin.findViewById(R.id.time_out_spinner)).setSelection(9);
            ((Spinner) admin.findViewById(R.id.read_time_out_spinner)).setSelection(14);
            // The spinners' selection listeners run only when the Device advances, so the
            // preferences are read after it.
            device.advance(100);
            // Spinner positions are zero-based and the saved values one-based: position 9 becomes
            // 10, position 14 becomes 15.
            assertEquals(10, PreferenceStore.getInt(app, "TIME_OUT", 0));
            assertEquals(15, PreferenceStore.getInt(app, "READ_TIME_OUT", 0));
            assertEquals("10", ((TextView) admin.findViewById(R.id.time_out_tv)).getText().toString());
            admin.findViewById(R.id.btn_dialog_close).performClick();

            // the camera's sizes, as the device reports them
            Camera camera = Camera.open(0);
            // Sets the sizes the camera reports before the resolution option reads them.
            camera.getParameters().set("picture-size-values", "2592x1944,1920x1080,1280x720,800x600,640x480");
            camera.release();
            adminOption(main, R.id.admin_option_select_camera_resolution);
            ShadowAlertDialog sizes = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The offered list leaves out 800x600 and writes sizes with an uppercase X.
            assertEquals(Arrays.asList("2592X1944", "1920X1080", "1280X720", "640X480"), Arrays.asList(sizes.getItems()));
            // Item 2 is "1280X720", saved as width 1280 and height 720.
            sizes.clickOnItem(2);
            assertEquals(1280, PreferenceStore.getInt(app, "CAMERA_RESOLUTION_WIDTH", 0));
            assertEquals(720, PreferenceStore.getInt(app, "CAMERA_RESOLUTION_HEIGHT", 0));
            device.advance(100);
            // The admin dialog shown again after the choice displays the new resolution and keeps
            // the timeout of 10 saved earlier.
            Dialog reopened = ShadowDialog.getLatestDialog();
            assertEquals("1280X720", ((TextView) reopened.findViewById(R.id.admin_option_select_camera_resolution)).getText().toString());
            assertEquals("10", ((TextView) reopened.findViewById(R.id.time_out_tv)).getText().toString());
        }
    }

    @Test
    public void languageRebuildsTheMainScreenAndTheUseGuideOpensItsManual() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            MainActivity main = startMain(salon);
            // Holds the old view so a rebuilt screen can be told apart by identity.
            View before = main.findViewById(R.id.administration_options);

            adminOption(main, R.id.admin_option_select_language);
            Dialog languages = ShadowDialog.getLatestDialog();
            languages.findViewById(R.id.language_options_spanish).performClick();
            languages.findViewById(R.id.btn_dialog_next).performClick();

            // Picking Spanish saves LANGUAGE as 2 and switches the activity's locale to es.
            assertEquals(2, PreferenceStore.getInt(app, "LANGUAGE", -1));
            assertEquals("es", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // A different view object under the same id shows the main layout was inflated again.
            assertNotSame(before, main.findViewById(R.id.administration_options));

            main.findViewById(R.id.btn_use_guide).performClick();
            device.advance(100);
            // The use guide opens HtmlViewer, whose WebView must have loaded the manual page for
            // the chosen language.
            assertTrue(device.top() instanceof HtmlViewer);
            WebView page = device.top().findViewById(R.id.web_view);
            assertEquals("https://colormaster.chi.com/manual/es", shadowOf(page).getLastLoadedUrl());
        }
    }
}
