/*
 * Drives CameraActivity the way MainActivity starts it, against a local SalonServer, a
 * PredictServer and the JpegCamera shadow. setUp starts the servers, points the app at them and
 * binds UartService. The helpers then build on each other: cameraIntent, startCamera, photoTaken,
 * atSelector, then pick with pickStart or pickDesired, and finally disclaimerNext. Every
 * asynchronous step is awaited with waitFor, which idles the paused main looper. The main and
 * camera controllers are kept in fields so tearDown can destroy whatever a test created.
 * AnalysisState and PaintView.brushIndex are static, so tests reset or overwrite what they rely
 * on.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.jsibbold.zoomage.ZoomageView;
import com.lghnh.colorformulator.R;
import com.sun.net.httpserver.HttpServer;
import com.talvatia.activity.HtmlSelector;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.UartService;
import com.torrilor.hairapp.Dialog.CompareDialog;
import com.torrilor.hairapp.Fragment.Camera.CameraAnalysisFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraColorEffectFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraColorFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraColorSelector;
import com.torrilor.hairapp.Fragment.Camera.CameraDesiredFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraFormulationFragment;
import com.torrilor.hairapp.View.PaintView;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.ColorMath;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.HairTinter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPorterDuffColorFilter;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.JpegCamera;
import stubs.predict.PredictServer;
import stubs.salon.SalonServer;

/**
 * The camera analysis flow as MainActivity starts it (continue without registering, start, the
 * formulation-option dialog), with the camera's picture from JpegCamera, the salon server and the
 * hair-predict server stand-ins on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CameraActivityTest {
    private Context app;
    private SalonServer salon;
    private PredictServer predict;
    /**
     * Set only by tests that build MainActivity, so tearDown checks it for null.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by startCamera; a test that destroys the activity itself nulls it to avoid a second
     * destroy.
     */
    private ActivityController<CameraActivity> camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both servers are created with 0 and addressed through the port or URL they report, so
        // runs never collide on a fixed port.
        salon = new SalonServer(0);
        predict = new PredictServer(0);
        PreferenceStore.putString(app, "PING_TARGET", "127.0.0.1");
        PreferenceStore.putString(app, "ACCESS_URL", "127.0.0.1:" + salon.getPort());
        // Binding to UartService from the app yields the binder of a service set up by
        // Robolectric, so the activities' bindService calls connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), Robolectric.setupService(UartService.class).onBind(null));
        // commit writes synchronously, so the URL is in place before any activity reads MODES.
        modes().putString("PREDICT_URL", predict.url()).commit();
    }

    @After
    public void tearDown() {
        // The camera is torn down before the main activity that launched it; both are skipped when
        // the test never built them.
        if (camera != null) camera.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        salon.close();
        predict.close();
    }

    private SharedPreferences.Editor modes() {
        return app.getSharedPreferences("MODES", Context.MODE_PRIVATE).edit();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including messages posted from
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /** Idles the main looper while the app's background tasks run on their threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s of wall-clock time; the 10 ms sleep lets background threads make
        // progress between idles.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** MainActivity's way in: continue without registering, start, then the option dialogs' next buttons. */
    private Intent cameraIntent(int... options) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The home screen is laid out once the salon server answered (MainActivity's first goHome).
        Field homePending = MainActivity.class.getDeclaredField("initialHomePending");
        homePending.setAccessible(true);
        waitFor(() -> {
            try {
                return !homePending.getBoolean(main.get());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        click(main.get().findViewById(R.id.continue_without_registering));
        click(main.get().findViewById(R.id.content_layout).findViewById(R.id.start_dianogis));
        // Each given option view is clicked on the dialog DialogManager currently holds.
        for (int option : options) click(DialogManager.getInstance().currentDialog.findViewById(option));
        click(DialogManager.getInstance().currentDialog.findViewById(R.id.btn_dialog_next));
        // With options chosen, a second next is pressed on the dialog then current; with none, one
        // next starts the camera.
        if (options.length > 0) click(DialogManager.getInstance().currentDialog.findViewById(R.id.btn_dialog_next));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The intent must target CameraActivity with MODE 0; the test fails here if the flow
        // started anything else.
        assertEquals(0, intent.getIntExtra("MODE", -1));
        return intent;
    }

    private CameraActivity startCamera(Intent intent) {
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();
        return camera.get();
    }

    private static Fragment step(CameraActivity activity) {
        // The current step is the fragment at fragmentCursor in the activity's list.
        return activity.fragments.get(activity.fragmentCursor);
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Returns the first child fragment of the type, or null, so a test can also check that a
        // child is absent.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private CameraActivity photoTaken() throws Exception {
        CameraActivity activity = startCamera(cameraIntent());
        click(activity.findViewById(R.id.btn_capture));
        // Waits for the view too, since the fragment can become current before its view exists.
        waitFor(() -> step(activity) instanceof CameraColorFragment && step(activity).getView() != null);
        return activity;
    }

    private CameraColorSelector atSelector() throws Exception {
        CameraActivity activity = photoTaken();
        click(step(activity).getView().findViewById(R.id.next));
        waitFor(() -> step(activity) instanceof CameraColorSelector && step(activity).getView() != null);
        return (CameraColorSelector) step(activity);
    }

    /** Opens the picker from the view and answers its request as HtmlSelector would. */
    private Intent pick(View opener, String color) {
        Activity activity = camera.get();
        click(opener);
        Intent request;
        // Skips earlier for-result starts until the one aimed at HtmlSelector; the colour layouts
        // can start other activities first.
        do request = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!request.getComponent().getClassName().equals(HtmlSelector.class.getName()));
        // Answers with the chosen label as SELECTED_COLOR and index 1, then idles so the result
        // handlers run.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SELECTED_COLOR", color).putExtra("SELECTED_INDEX", 1));
        idle();
        return request;
    }

    private void pickStart(CameraColorSelector selector, String color) {
        Intent request = pick(child(selector, CameraAnalysisFragment.class).getView().findViewById(R.id.hair_color_layout_1), color);
        assertTrue(request.getBooleanExtra("IS_STARTING", false));
    }

    private void pickDesired(CameraColorSelector selector, String color) throws Exception {
        pick(child(selector, CameraDesiredFragment.class).getView().findViewById(R.id.btn_color_choice_layout), color);
        // Waits until mask view 0 holds a BitmapDrawable with a bitmap, which the desired colour's
        // tint produces off the main thread.
        waitFor(() -> camera.get().maskViews.get(0).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) camera.get().maskViews.get(0).getDrawable()).getBitmap() != null);
    }

    private void disclaimerNext(CameraColorSelector selector) throws Exception {
        click(selector.getView().findViewById(R.id.next));
        // The disclaimer is the dialog DialogManager holds right after next.
        Dialog disclaimer = DialogManager.getInstance().currentDialog;
        click(disclaimer.findViewById(R.id.btn_dialog_next));
        waitFor(() -> step(camera.get()) instanceof CameraFormulationFragment && step(camera.get()).getView() != null);
    }

    private static int rgb(String label) {
        // Colours are compared through the app's own label-to-RGB mapping, so the test does not
        // fix any RGB values.
        return new ColorNameResolver(RuntimeEnvironment.getApplication()).resolveColor(label);
    }

    @Test
    public void photoGoesToThePredictServerAndItsMaskLiesOverTheFace() throws Exception {
        CameraActivity activity = photoTaken();
        // The 640x480 picture is cropped to its square and saved before it is sent.
        assertEquals("480x480", predict.lastFields.get("image"));
        // The blur and hairCutColor fields sent must match what the app posts by default.
        assertEquals("9", predict.lastFields.get("blur"));
        assertEquals("100", predict.lastFields.get("hairCutColor"));
        // The saved file is the square crop, so its width is 480 like the field sent.
        assertEquals(480, BitmapFactory.decodeFile(new File(DebugHelper.getLogDirectory(), "taken/taken_image.jpg").getPath()).getWidth());
        // The mask is white over the dark hair of the upper part and clear over the chin.
        Bitmap mask = AnalysisState.getState().bitmap;
        assertEquals(activity.imvFace.getWidth(), mask.getWidth());
        assertEquals(Color.WHITE, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 8));
        assertEquals(0, mask.getPixel(mask.getWidth() / 2, mask.getHeight() * 15 / 16));
        // imageLoaded becomes 1 once the predicted mask is shown in the PaintView.
        assertEquals(1, activity.imvMask.imageLoaded);
        // Each covered pixel falls on the dark hair of the picture as the frame shows it (fitCenter).
        BufferedImage photo = ImageIO.read(new File(DebugHelper.getLogDirectory(), "taken/taken_image.jpg"));
        // Maps mask pixels onto the photo as fitCenter does. For example, a 960x720 mask over a
        // 480x480 photo gives scale min(2, 1.5) = 1.5, left (960-720)/2 = 120 and top 0.
        float scale = Math.min((float) mask.getWidth() / photo.getWidth(), (float) mask.getHeight() / photo.getHeight());
        float left = (mask.getWidth() - photo.getWidth() * scale) / 2, top = (mask.getHeight() - photo.getHeight() * scale) / 2;
        int covered = 0, onHair = 0;
        // Samples every fourth pixel in each direction to keep the loop short.
        for (int y = 0; y < mask.getHeight(); y += 4) {
            for (int x = 0; x < mask.getWidth(); x += 4) {
                if (mask.getPixel(x, y) != Color.WHITE) continue;
                covered++;
                // White pixels that map outside the photo are counted as covered but never as on
                // hair.
                int px = (int) ((x - left) / scale), py = (int) ((y - top) / scale);
                if (px < 0 || py < 0 || px >= photo.getWidth() || py >= photo.getHeight()) continue;
                int rgb = photo.getRGB(px, py);
                // A pixel whose average channel is below 110 counts as dark hair.
                if (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3 < 110) onHair++;
            }
        }
        // Needs more than 100 covered samples and more than 95% of them on dark pixels.
        assertTrue(onHair + " of " + covered, covered > 100 && onHair > covered * 0.95);
    }

    @Test
    public void failedPredictionAsksAndRetries() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback, so the first prediction fails
        // to connect.
        modes().putString("PREDICT_URL", "http://127.0.0.1:1").commit();
        CameraActivity activity = startCamera(cameraIntent());
        click(activity.findViewById(R.id.btn_capture));
        String retry = app.getString(R.string.Send_Photo_Failed_Re_Try);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && retry.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The failed request never reaches the PredictServer.
        assertNull(predict.lastFields.get("image"));
        // A mask that cannot be fetched asks again too.
        HttpServer noMask = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The /predict path answers with a mask path; every other path, that mask included, gets
        // 404 with no body (length -1).
        noMask.createContext("/", e -> {
            e.getRequestBody().readAllBytes();
            byte[] answer = e.getRequestURI().getPath().startsWith("/predict") ? "{\"path\":\"/gone.png\"}".getBytes() : new byte[0];
            e.sendResponseHeaders(answer.length > 0 ? 200 : 404, answer.length > 0 ? answer.length : -1);
            e.getResponseBody().write(answer);
            e.close();
        });
        noMask.start();
        modes().putString("PREDICT_URL", "http://127.0.0.1:" + noMask.getAddress().getPort()).commit();
        // Keeps the first alert so the wait below can tell a new one from it.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(first.getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first
                && retry.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        noMask.stop(0);
        // While the mask cannot be fetched, the flow does not reach CameraColorFragment.
        assertFalse(step(activity) instanceof CameraColorFragment);
        modes().putString("PREDICT_URL", predict.url()).commit();
        // With the URL back on the PredictServer, one more retry completes the prediction.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> step(activity) instanceof CameraColorFragment);
        assertEquals("480x480", predict.lastFields.get("image"));
    }

    @Test
    public void reverseOpensTheFrontCameraAndItsPictureIsSent() throws Exception {
        CameraActivity activity = startCamera(cameraIntent());
        click(activity.findViewById(R.id.btn_reverse));
        // Reverse saves the front-facing choice and opens that camera, and the capture afterwards
        // still sends a 480x480 image.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, PreferenceStore.getInt(app, "CAMERA_FACING", 0));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        click(activity.findViewById(R.id.btn_capture));
        waitFor(() -> step(activity) instanceof CameraColorFragment);
        assertEquals("480x480", predict.lastFields.get("image"));
    }

    @Test
    public void eraserDragBeforeThePictureLeavesTheMaskAlone() throws Exception {
        // brushIndex is static; 3 selects the eraser and is reset to 0 so later tests start with
        // the brush.
        PaintView.brushIndex = 3;
        PaintView mask = startCamera(cameraIntent()).imvMask;
        long t = SystemClock.uptimeMillis();
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        PaintView.brushIndex = 0;
        // With no picture yet, the drag must leave the mask unloaded.
        assertEquals(0, mask.imageLoaded);
    }

    @Test
    public void leavingWhileTheHairIsSplitStaysQuiet() throws Exception {
        CameraActivity activity = photoTaken();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on a paused executor, so the split runs only at runAll;
        // performClick is not followed by idle, to keep the result unposted.
        ShadowPausedAsyncTask.overrideExecutor(background);
        step(activity).getView().findViewById(R.id.next).performClick();
        // The layers are split; their result waits on the main thread while the screen goes.
        background.runAll();
        // The activity is destroyed before idle delivers the split's result to the main thread.
        camera.pause().stop().destroy();
        camera = null;
        idle();
        // The result still lands in AnalysisState without an exception from the destroyed screen.
        assertEquals(1, AnalysisState.getState().splitHairArray.size());
    }

    @Test
    public void pictureGivenAsBitmapExtraIsPredicted() throws Exception {
        File file = new File(app.getCacheDir(), "given.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 320x320 JPEG from JpegCamera is written to a file whose path is passed as the
            // BITMAP extra.
            out.write(JpegCamera.picture(320, 320));
        }
        CameraActivity activity = startCamera(cameraIntent().putExtra("BITMAP", file.getPath()));
        waitFor(() -> step(activity) instanceof CameraColorFragment);
        assertEquals("320x320", predict.lastFields.get("image"));
        // The picture is predicted at its own size, and the extra is removed from the intent once
        // used.
        assertFalse(activity.getIntent().hasExtra("BITMAP"));
    }

    @Test
    public void hairAreaIsEditedThenSplitAndBackRestarts() throws Exception {
        CameraActivity activity = photoTaken();
        View hair = step(activity).getView();
        PaintView mask = activity.imvMask;
        click(hair.findViewById(R.id.menu_erase));
        // The erase and brush menus switch the static brushIndex between 3 and 0.
        assertEquals(3, PaintView.brushIndex);
        click(hair.findViewById(R.id.menu_brush));
        assertEquals(0, PaintView.brushIndex);
        ((SeekBar) hair.findViewById(R.id.width_line)).setProgress(30);
        long t = SystemClock.uptimeMillis();
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        Field canvas = PaintView.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        // The legacy canvas shadow records each drawn path with its paint; one drag must give one
        // path at width 30.
        ShadowLegacyCanvas strokes = Shadow.extract(canvas.get(mask));
        assertEquals(1, strokes.getPathPaintHistoryCount());
        assertEquals(30f, strokes.getDrawnPathPaint(0).getStrokeWidth(), 0f);
        // Colour balance tints the mask frame; the blur chosen is kept for the next prediction.
        ((SeekBar) hair.findViewById(R.id.r_bar)).setProgress(255);
        // Red progress 255 appears as the FF red byte of the filter colour on mask view 0.
        assertEquals(0x64FF0000, ((ShadowPorterDuffColorFilter) Shadow.extract(
                (PorterDuffColorFilter) activity.maskViews.get(0).getColorFilter())).getColor());
        click(hair.findViewById(R.id.button_for_blur));
        // Item 2 of the blur list saves radius 3 and shows it on the button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(3, DebugHelper.getBlurRadius(app));
        assertEquals("3", ((TextView) hair.findViewById(R.id.button_for_blur)).getText().toString());

        click(hair.findViewById(R.id.next));
        waitFor(() -> step(activity) instanceof CameraColorSelector);
        assertEquals(1, AnalysisState.getState().splitHairArray.size());
        // The split layer is as wide as the mask view.
        assertEquals(activity.imvMask.getWidth(), AnalysisState.getState().splitHairArray.get(0).getWidth());
        // Back from the colours returns to the hair area; back from there starts the camera anew.
        idle();
        click(step(activity).getView().findViewById(R.id.close));
        assertTrue(step(activity) instanceof CameraColorFragment);
        // Returning to the hair step turns touch on the mask back on.
        assertEquals(1, mask.touchEnabled);
        // The first Back returns to step 0 of the colour step, the second leaves it.
        click(step(activity).getView().findViewById(R.id.back));
        click(step(activity).getView().findViewById(R.id.back));
        // Leaving the colour step starts a fresh CameraActivity with MODE 0 and finishes this one.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(0, again.getIntExtra("MODE", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void effectsTabOpensAfterComingBackToTheColourStep() throws Exception {
        CameraActivity activity = photoTaken();
        CameraColorFragment colors = (CameraColorFragment) step(activity);
        // Shut until the hair has been processed.
        click(colors.getView().findViewById(R.id.tab_effect));
        assertNull(child(colors, CameraColorEffectFragment.class));
        // Next processes the hair; close on the selector then returns to the colour step, where
        // the tab opens.
        click(colors.getView().findViewById(R.id.next));
        waitFor(() -> step(activity) instanceof CameraColorSelector && step(activity).getView() != null);
        click(step(activity).getView().findViewById(R.id.close));
        click(colors.getView().findViewById(R.id.tab_effect));
        CameraColorEffectFragment effects = child(colors, CameraColorEffectFragment.class);
        // The effect tab sets effectDraw.mode to 1.
        assertEquals(1, activity.effectDraw.mode);
        click(effects.getView().findViewById(R.id.menu_glow));
        // Glow replaces the face image with a bitmap other than formulationBitmap.
        assertTrue(((BitmapDrawable) activity.imvFace.getDrawable()).getBitmap() != activity.formulationBitmap);
        // Back returns to step 0 on the hair tab.
        click(colors.getView().findViewById(R.id.back));
        // Back leaves the effect tab with step 0 and mode 0.
        assertEquals(0, colors.step);
        assertEquals(0, activity.effectDraw.mode);
        assertTrue(step(activity) instanceof CameraColorFragment);
    }

    @Test
    public void startingColourComesFromThePicker() throws Exception {
        CameraColorSelector selector = atSelector();
        View next = selector.getView().findViewById(R.id.next);
        // Next starts disabled on the selector.
        assertFalse(next.isEnabled());
        pickStart(selector, "6N");
        // The starting colour is stored as the resolved RGB in dyeColorList[0] and its label shown
        // in slot 1.
        assertEquals(rgb("6N"), (int) AnalysisState.getState().dyeColorList.get(0));
        assertEquals("6N", ((TextView) child(selector, CameraAnalysisFragment.class).getView().findViewById(R.id.tv_select_color_1)).getText().toString());
        // Without a desired colour Next stays off and asks for one.
        assertFalse(next.isEnabled());
        // performClick runs the listener even on a disabled view, so the prompt for a desired
        // colour can be checked.
        click(next);
        assertEquals(app.getString(R.string.Please_Select_Desired_Color), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void desiredColourTintsTheHairShowsPrelightenAndLeadsToTheFormula() throws Exception {
        CameraColorSelector selector = atSelector();
        pickDesired(selector, "8N");
        // A desired colour alone enables Next, which still wants the starting colour.
        View next = selector.getView().findViewById(R.id.next);
        assertTrue(next.isEnabled());
        click(next);
        assertEquals(app.getString(R.string.Please_Select_Starting_Color), ShadowToast.getTextOfLatestToast());
        Bitmap tinted = ((BitmapDrawable) camera.get().maskViews.get(0).getDrawable()).getBitmap();
        // The tint is visible over the hair near the top and fully clear near the chin.
        assertTrue(Color.alpha(tinted.getPixel(tinted.getWidth() / 2, tinted.getHeight() / 8)) > 0);
        assertEquals(0, tinted.getPixel(tinted.getWidth() / 2, tinted.getHeight() * 15 / 16));

        pickStart(selector, "3N");
        // The desired colour is kept in endColors[0].
        assertEquals(rgb("8N"), (int) AnalysisState.getState().endColors.get(0));
        // 3N to 8N needs a prelightening step.
        assertEquals(View.VISIBLE, camera.get().mPreLighteningLayout.getVisibility());
        disclaimerNext(selector);
        // One formula row for the one zone.
        CameraFormulationFragment formula = (CameraFormulationFragment) step(camera.get());
        // Only the first formula row is visible, and the compare button appears.
        assertEquals(View.VISIBLE, formula.imvColorList.get(0).getVisibility());
        assertEquals(View.GONE, formula.imvColorList.get(1).getVisibility());
        assertEquals(View.VISIBLE, camera.get().compareButton.getVisibility());
    }

    @Test
    public void compareShowsBeforeAndAfterAndZoomsIn() throws Exception {
        CameraColorSelector selector = atSelector();
        pickStart(selector, "6N");
        pickDesired(selector, "7N");
        disclaimerNext(selector);
        CameraActivity activity = camera.get();
        click(activity.compareButton);
        // The compare dialog is found by its tag SHOW; the compare button stays hidden while it is
        // open.
        CompareDialog compare = (CompareDialog) activity.getSupportFragmentManager().findFragmentByTag("SHOW");
        assertEquals(View.GONE, activity.compareButton.getVisibility());
        // The before image is the formulation bitmap.
        assertEquals(activity.formulationBitmap, ((BitmapDrawable) ((android.widget.ImageView) compare.getView().findViewById(R.id.imv_before)).getDrawable()).getBitmap());
        click(compare.getView().findViewById(R.id.imv_after));
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        ActivityController<ZoomActivity> zoomed = Robolectric.buildActivity(ZoomActivity.class, zoom).setup();
        // Tapping after opens ZoomActivity, which shows the dialog's afterBitmap; its close button
        // finishes it.
        assertEquals(compare.afterBitmap, ((BitmapDrawable) ((ZoomageView) zoomed.get().findViewById(R.id.myZoomageView)).getDrawable()).getBitmap());
        click(zoomed.get().findViewById(R.id.close));
        assertTrue(zoomed.get().isFinishing());
        click(compare.getView().findViewById(R.id.btn_dialog_close));
        // Closing the dialog shows the compare button again.
        assertEquals(View.VISIBLE, activity.compareButton.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void greyFullCoverageNeedsOnlyTheDesiredColour() throws Exception {
        // The grey option is chosen in the start dialogs and saved as GREY_OPTION 100.
        CameraActivity activity = startCamera(cameraIntent(R.id.hair_color_option_grey));
        assertEquals(100, PreferenceStore.getInt(app, "GREY_OPTION", 0));
        click(activity.findViewById(R.id.btn_capture));
        waitFor(() -> step(activity) instanceof CameraColorFragment && step(activity).getView() != null);
        click(step(activity).getView().findViewById(R.id.next));
        waitFor(() -> step(activity) instanceof CameraColorSelector && step(activity).getView() != null);
        CameraColorSelector selector = (CameraColorSelector) step(activity);
        // Grey coverage hides the starting-colour container, so only the desired colour is picked.
        assertEquals(View.GONE, selector.getView().findViewById(R.id.selected_layout_container).getVisibility());
        pickDesired(selector, "8N");
        disclaimerNext(selector);
        // Fully grey hair starts from the 8N it is named.
        View formula = step(activity).getView();
        View row = ((android.view.ViewGroup) formula.findViewById(R.id.formulation_items_layout)).getChildAt(0);
        // The row reads start and desired labels joined by an arrow.
        assertEquals("8N->8N", ((TextView) row.findViewById(R.id.tv_ful)).getText().toString());
        // On this phone screen the rows have room beside the picture, and more once Next hides it.
        View rows = formula.findViewById(R.id.formulation_layout);
        assertTrue(rows.getHeight() > 0);
        click(formula.findViewById(R.id.next));
        // After Next the rows take more than half of the window's height.
        assertTrue(rows.getHeight() > activity.getWindow().getDecorView().getHeight() / 2);
    }

    @Test
    public void combinationDesiredColourKeepsItsSlot() throws Exception {
        CameraColorSelector selector = atSelector();
        // Switching to the combination type with 3 zones after the selector is built lets slot 3
        // be picked.
        PreferenceStore.putInt(app, "ANALYSIS_TYPE", 1);
        PreferenceStore.putInt(app, "COMBINATION_ZONE_COUNT", 3);
        CameraDesiredFragment desired = child(selector, CameraDesiredFragment.class);
        TextView first = desired.getView().findViewById(R.id.tv_select_color_1);
        String unpicked = first.getText().toString();
        pick(desired.getView().findViewById(R.id.btn_color_choice_layout3), "8N");
        // The third slot's colour goes to index 2 of endColors.
        assertEquals(rgb("8N"), (int) AnalysisState.getState().endColors.get(2));
        desired.onResume();
        // Resuming redraws slot 1 as unpicked, and the fragment is still not complete.
        assertEquals(unpicked, first.getText().toString());
        assertFalse(desired.isComplete());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grey face as drawn
    public void tintSpansTheMaskedBrightnessRange() {
        // A 2x1 face with grey levels 100 and 200 serves as face, mask and layers alike.
        Bitmap face = Bitmap.createBitmap(new int[] {Color.rgb(100, 100, 100), Color.rgb(200, 200, 200)}, 2, 1, Bitmap.Config.ARGB_8888);
        // The tint spans 40 to 200 across the masked brightness range.
        Bitmap tinted = HairTinter.tintHair(face, face, face, face, Color.GRAY, 40, 200, false, new Double[] {1.0, 1.0, 1.0});
        // The darkest masked pixel takes the low end, the brightest the high end; grey keeps no hue to vary.
        double[] grey = ColorMath.rgbToHsl(Color.red(Color.GRAY) / 255.0, Color.green(Color.GRAY) / 255.0, Color.blue(Color.GRAY) / 255.0);
        // The darker pixel must match randomizeColor at 40 and the brighter at 200, within 1 in
        // red.
        assertEquals(Color.red(HairTinter.randomizeColor(40, grey, 255)), Color.red(tinted.getPixel(0, 0)), 1);
        assertEquals(Color.red(HairTinter.randomizeColor(200, grey, 255)), Color.red(tinted.getPixel(1, 0)), 1);
    }

    @Test
    public void offlineRunsTheTwoStepsWithThePlaceholderAndNoServer() throws Exception {
        // This access URL runs the app without the salon server, so start is pressed directly on
        // the main screen.
        PreferenceStore.putString(app, "ACCESS_URL", "no.internet.version");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        click(main.get().findViewById(R.id.start_dianogis));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        CameraActivity activity = startCamera(intent);
        // The camera opens straight on the selector with a 25-pixel-wide placeholder picture.
        assertTrue(step(activity) instanceof CameraColorSelector);
        assertEquals(25, activity.formulationBitmap.getWidth());
        CameraColorSelector selector = (CameraColorSelector) step(activity);
        // One zone without a colour step: the desired menu and one formula row show.
        View desired = child(selector, CameraDesiredFragment.class).getView();
        assertEquals(View.VISIBLE, desired.findViewById(R.id.color_menu).getVisibility());
        pickStart(selector, "6N");
        pick(desired.findViewById(R.id.btn_color_choice_layout), "8N");
        assertTrue(selector.getView().findViewById(R.id.next).isEnabled());
        disclaimerNext(selector);
        // The formula is step 1, and the PredictServer never receives a request.
        assertEquals(1, activity.fragmentCursor);
        assertEquals(View.VISIBLE, ((CameraFormulationFragment) step(activity)).imvColorList.get(0).getVisibility());
        assertTrue(predict.lastFields.isEmpty());
    }
}
