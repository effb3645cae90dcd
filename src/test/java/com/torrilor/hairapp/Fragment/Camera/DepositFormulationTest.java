/*
 * Drives the deposit flow end to end under Robolectric. setUp points the predict URL at a local
 * PredictServer and stores a registered client whose personnel id is 23. formulation() then walks
 * from the home screen through capture, colour selection, the 6N and 7N picks and the disclaimer
 * to the formulation screen, and each test taps one action there. The tests check what the camera
 * activity started and what PersonnelApi has stored for personnel 23. Each test must run
 * formulation() first, because it sets the camera field that step() and child() read.
 */
package com.torrilor.hairapp.Fragment.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.HtmlViewer;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.FormulaHost;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.JpegCamera;
import stubs.predict.PredictServer;

/**
 * Deposit mode (the client's own app, store 1, the client registered): the analysed formula is
 * saved and shared with its untact id and photo, or saved and the salon search opened, instead of
 * being sent to a machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DepositFormulationTest {
    /**
     * Created in setUp and closed in tearDown; host.machine is read at the end to confirm that no
     * recipe went to a machine.
     */
    private FormulaHost host;
    private PredictServer predict;
    private CameraActivity camera;

    @Before
    public void setUp() throws Exception {
        host = new FormulaHost(true);
        // Its url() is written into the MODES preferences under PREDICT_URL, so the analysis
        // request goes to this local server.
        predict = new PredictServer(0);
        host.app.getSharedPreferences("MODES", Context.MODE_PRIVATE).edit().putString("PREDICT_URL", predict.url()).commit();
        // Store 1, an empty TARGET_SERVER and a stored PERSONAL_INFO make up the deposit setup;
        // PK_PERSONNEL_ID 23 below is the id the tests later query transactions for.
        PreferenceStore.putInt(host.app, "STORE_ID", 1);
        PreferenceStore.putString(host.app, "TARGET_SERVER", "");
        // the client registered on this phone earlier (RegisterFormFragment keeps it so)
        PreferenceStore.putString(host.app, "PERSONAL_INFO", new JSONObject().put("PK_PERSONNEL_ID", 23)
                .put("FK_PERSONNEL_TYPE_ID", 1).put("FK_STORE_ID", 1).put("FK_GENDER_ID", 2).put("FIRST_NAME", "Mia")
                .put("LAST_NAME", "Lopez").put("ADDRESS_1", "").put("ADDRESS_2", "").put("FK_STATE_ID", 0).put("ZIP_CODE", "")
                .put("PHONE", "5552468").put("EMAIL", "").put("BIRTH_DATE", "20 Oct 1988").put("FK_PERSONNEL_FILE_ID", 0)
                .put("MODIFIED_DATE", "2024-03-01T11:45:00").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Both are closed after every test, so each setUp starts with a new host and a new server.
        host.close();
        predict.close();
    }

    private static void click(View view) {
        // Idling the main looper after the click runs whatever the click posted, so the next
        // lookup sees the screen that results.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment step() {
        // The camera activity's current step fragment; it is valid only after formulation() has
        // assigned camera.
        return camera.fragments.get(camera.fragmentCursor);
    }

    private <T extends Fragment> View child(Class<T> type) {
        // Returns the view of the first child fragment of the current step that has the given
        // class, or null when none matches; callers dereference the result directly.
        for (Fragment f : step().getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    /** Photo, hair area, start 6N and desired 7N from the pickers, disclaimer: the formulation screen. */
    private View formulation() throws Exception {
        MainActivity main = host.startMain();
        View home = main.getWindow().getDecorView();
        // The start button may appear after a delay, so waitFor polls for it; clicking it opens a
        // dialog whose next button leads on to CameraActivity.
        host.waitFor(() -> FormulaHost.shown(home, R.id.start_dianogis) != null);
        click(FormulaHost.shown(home, R.id.start_dianogis));
        click(DialogManager.getInstance().currentDialog.findViewById(R.id.btn_dialog_next));
        // The CameraActivity that main started, obtained through host.follow and kept in the field
        // that step() and child() use.
        camera = host.follow(main, CameraActivity.class).get();
        click(camera.findViewById(R.id.btn_capture));
        host.waitFor(() -> step() instanceof CameraColorFragment && step().getView() != null);
        click(step().getView().findViewById(R.id.next));
        host.waitFor(() -> step() instanceof CameraColorSelector && step().getView() != null);
        // Tapping the analysis child's first hair colour layout opens the picker that host.pick
        // fills with the start level 6N; the desired child's choice button does the same for 7N.
        click(child(CameraAnalysisFragment.class).findViewById(R.id.hair_color_layout_1));
        host.pick(camera, "6N");
        click(child(CameraDesiredFragment.class).findViewById(R.id.btn_color_choice_layout));
        host.pick(camera, "7N");
        // Waits until the first mask view shows a bitmap drawable before tapping next.
        host.waitFor(() -> camera.maskViews.get(0).getDrawable() instanceof BitmapDrawable);
        click(step().getView().findViewById(R.id.next));
        click(DialogManager.getInstance().currentDialog.findViewById(R.id.btn_dialog_next));
        host.waitFor(() -> step() instanceof CameraFormulationFragment && step().getView() != null);
        View screen = step().getView();
        // tv_ful joins the start and desired levels with an arrow, so both picks are confirmed to
        // have reached the formulation.
        assertEquals("6N->7N", ((TextView) screen.findViewById(R.id.tv_ful)).getText().toString());
        // The first tap on next turns that button into the share button, as the next assertion
        // checks; the tests tap it again to act.
        click(screen.findViewById(R.id.next));
        assertEquals(camera.getString(R.string.S_H_A_R_E), ((TextView) screen.findViewById(R.id.next)).getText().toString());
        return screen;
    }

    @Test
    public void shareSavesTheResultAndSendsItsUntactIdAndPhoto() throws Exception {
        click(formulation().findViewById(R.id.next));
        // The share intent starts asynchronously, so the test waits until the shadow has one
        // queued before taking it.
        host.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent share = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is served through the app's content provider authority, and it must be
        // readable for at least one byte, since read() returns -1 only at end of stream.
        assertEquals("com.lghnh.colorformulator.provider", photo.getAuthority());
        assertTrue(camera.getContentResolver().openInputStream(photo).read() >= 0);
        // The first stored transaction for personnel 23 holds the mixer transaction id that the
        // share text is built from.
        JSONObject saved = PersonnelApi.getCurrentStoreTransactions(host.app, 23, null).getJSONObject(0)
                .getJSONObject("TRANSACTIONSERVICES").getJSONObject("TRANSACTIONSERVICE");
        String id = saved.getString("MIXER_TRANSACTION_ID");
        // The text keeps only the first three and last three characters of the id; for an id
        // ABCDEFGHI it would show ABCGHI, followed by the colour line.
        assertEquals("\u318dUntact ID : " + id.substring(0, 3) + id.substring(id.length() - 3) + "\n\u318dCOLOR : 6N -> 7N",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // No recipe reached the machine, because deposit mode saves the result rather than
        // dispensing it.
        assertEquals(0, host.machine.recipes.size());
    }

    @Test
    public void findSalonSavesTheResultAndOpensTheSalonSearch() throws Exception {
        // The findsalon button saves the result too, then opens HtmlViewer with an https address
        // in the FIND_SALON_URL extra.
        click(formulation().findViewById(R.id.findsalon));
        host.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent search = shadowOf(camera).getNextStartedActivity();
        assertEquals(HtmlViewer.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getStringExtra("FIND_SALON_URL").startsWith("https://"));
        // Exactly one transaction is stored for personnel 23, so this path saves the result once.
        assertEquals(1, PersonnelApi.getCurrentStoreTransactions(host.app, 23, null).length());
    }
}
