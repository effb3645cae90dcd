/*
 * Runs a step-by-step hair colour flow in one screen: a list of step fragments is shown one at a
 * time in frame_menu, and fragmentCursor moves through it through advanceFragment and goBack. The
 * MODE extra picks the flow. Mode 0 builds the capture steps, with a camera preview or, in the
 * no-internet version, blank bitmaps in AnalysisState. Mode 1 opens the formulation step for a
 * stored image index and downloads that image when no cached file exists. While resumed, a key
 * listener lets the menu-camera key start a Bluetooth colour reading, guarded by a flag, a
 * five-second timer and a modal dialog. The camera listener ends that reading and forwards the
 * values to the analysis fragment.
 */
package com.torrilor.hairapp.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.KeyId;
import app.device.KeyState;
import app.device.ConnectionState;
import app.debug.EmptyConnectionListener;
import app.debug.EmptyDeviceListener;
import app.debug.SoundPlayer;
import app.debug.DebugHelper;
import app.debug.ScreenState;
import app.debug.BluetoothUartController;
import app.debug.PreferenceStore;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.BluetoothActivity;
import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Dialog.CompareDialog;
import com.torrilor.hairapp.Fragment.Camera.CameraAnalysisFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraCaptureFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraColorFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraColorSelector;
import com.torrilor.hairapp.Fragment.Camera.CameraFormulationFragment;
import com.torrilor.hairapp.Fragment.Camera.CameraFramgent;
import com.torrilor.hairapp.View.DrawView;
import com.torrilor.hairapp.View.PaintView;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class CameraActivity extends BaseConnectActivity {
    /**
     * Copied from the MODE intent extra in onCreate; 0 selects the capture flow, 1 the result
     * flow, and onWindowFocusChanged checks it again.
     */
    public int mode;
    /**
     * Set to the latest created activity in onCreate so other classes can reach it.
     */
    public static CameraActivity instance;
    @BindView(R.id.btn_compare)
    public Button compareButton;
    @BindView(R.id.frame_main)
    public FrameLayout mainFrame;
    @BindView(R.id.camera_frame)
    public FrameLayout cameraFrame;
    @BindView(R.id.mask_frame_root)
    public FrameLayout maskFrameRoot;
    @BindView(R.id.face_frame)
    public ImageView imvFace;
    @BindView(R.id.mask_frame)
    public PaintView imvMask;
    @BindView(R.id.guide_image)
    public ImageView imvGuide;
    /**
     * Bound in the listed order, so index 0, 1 and 2 are the red, green and blue mask layers.
     */
    @BindViews({R.id.red_mask_frame, R.id.green_mask_frame, R.id.blue_mask_frame})
    public List<ImageView> maskViews;
    @BindView(R.id.effect_draw)
    public DrawView effectDraw;
    @BindView(R.id.multiple_do_not_layout)
    public RelativeLayout mMultipleDoNotLayout;
    @BindView(R.id.pre_lightening_layout)
    public RelativeLayout mPreLighteningLayout;
    @BindView(R.id.pre_lightening_text)
    public TextView mPreLighteningText;
    /**
     * Step order of the flow, filled by setupFragments; fragmentCursor indexes into it.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Kept between 0 and fragments.size() - 1 by advanceFragment and goBack.
     */
    public int fragmentCursor = 0;
    public Bitmap maskBitmap;
    public Bitmap faceBitmap;
    public Bitmap formulationBitmap = null;
    public Bitmap captureBitmap = null;

    /**
     * Only created in the mode 0 online branch, where goBack and onResume use it.
     */
    private CameraFramgent cameraFragment = null;
    /**
     * Created in setupFragments unless the scanner is skipped; it stays null in mode 1, so every
     * use checks for null.
     */
    private CameraAnalysisFragment analysisFragment = null;

    /**
     * On API levels above 16, copies the bitmap as a mutable buffer, runs the RenderScript
     * intrinsic blur from an allocation of the source into a second allocation of the same type,
     * and copies that result into the copy. Older devices get the input bitmap back unblurred. The
     * U8_4 element means four bytes per pixel, the same layout as ARGB_8888. RenderScript accepts
     * blur radii above 0 and up to 25; getMaskBitmap passes 3.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        Bitmap outBitmap = null;
        if (Build.VERSION.SDK_INT > 16) {
            outBitmap = bitmap.copy(bitmap.getConfig(), true);
            RenderScript renderScript = RenderScript.create(context);
            Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
            ScriptIntrinsicBlur theIntrisic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            theIntrisic.setRadius(radius);
            theIntrisic.setInput(tmpIn);
            theIntrisic.forEach(tmpOut);
            tmpOut.copyTo(outBitmap);
            return outBitmap;
        }
        return bitmap;
    }


    /**
     * The order of adds sets the step order. Online with ANALYSIS_TYPE 0, the list is capture,
     * colour, selector, formulation. With type 1 the colour step is left out, giving three steps.
     * Offline it holds selector and formulation, and with skipScanner only formulation. The list
     * is never cleared here, so a second call would duplicate steps. Formulation is always added,
     * so get(0) below never fails.
     */
    private void setupFragments() {
        if (!MainActivity.context.skipScanner) {
            if (!MainActivity.context.isNoInternetVersion()) {
                fragments.add(new CameraCaptureFragment());
                if (PreferenceStore.getInt(CameraActivity.this, "ANALYSIS_TYPE", 0) != 1) {
                    fragments.add(new CameraColorFragment());
                }
            }
            // The analysis fragment is not a step itself; the selector holds it, and this activity
            // keeps it to forward sensor readings and key events.
            analysisFragment = new CameraAnalysisFragment();
            CameraColorSelector fragment = new CameraColorSelector();
            fragment.setAnalysisFragment(analysisFragment);
            fragments.add(fragment);
        }
        fragments.add(new CameraFormulationFragment());

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, fragments.get(0)).commit();
    }

    /**
     * True from startColorSense until stopColorSense, so only one reading is in flight at a time.
     */
    private boolean colorSenseRunning = false;
    private Timer timeoutTimer = null;
    private ProgressDialog colorSenseDialog = null;

    /**
     * This needs a connected device and does nothing while a reading is in progress. The running
     * check comes before the dialog is created, so a second call cannot replace colorSenseDialog.
     * The dialog cannot be cancelled, so only stopColorSense removes it, either on timeout or when
     * a reading arrives.
     */
    protected void checkBluetoothAndStart() {
        final BluetoothUartController bluetoothController = ScreenState.getInstance().getBluetoothController();

        if (bluetoothController.getConnectedDevice() == null) {
            ToastHelper.makeText(this, R.string.ConnectBluetooth, Toast.LENGTH_SHORT).show();
            return;
        }
        if (colorSenseRunning) {
            return;
        }
        this.colorSenseDialog = new ProgressDialog(this);
        colorSenseDialog.setCancelable(false);
        colorSenseDialog.setMessage(getString(R.string.Waiting));
        DialogManager.getInstance().show(colorSenseDialog);

        startColorSense();
    }

    /**
     * Cancels any earlier timer first, so an old timeout cannot end this reading. It then arms a
     * fresh five-second timeout and marks the reading as running. The commands go out on a new
     * thread so the caller returns at once. They are sent in order: the CCF command, then LED
     * brightness, then the colour-sense request. A failure in either setup command is only logged,
     * so the request is still queued.
     */
    private void startColorSense() {
        if (colorSenseRunning) {
            return;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        timeoutTimer = new Timer();
        // Give up when the device does not answer within five seconds
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the toast and the dialog dismissal
                // are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeText(CameraActivity.this, R.string.init_failed_please_retry, Toast.LENGTH_SHORT).show();
                        stopColorSense();
                    }
                });
            }
        }, 5000);

        colorSenseRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final BluetoothUartController bluetoothController;
                bluetoothController = ScreenState.getInstance().getBluetoothController();

                try {
                    bluetoothController.sendCcfCommand();
                } catch (UnsupportedEncodingException e) {
                    AppLog.error("BL", e.toString(), e);
                }

                try {
                    bluetoothController.sendLedBrightness();
                } catch (UnsupportedEncodingException e) {
                    AppLog.error("BL", e.toString(), e);
                }

                BluetoothUartController.enqueueMessage("[MT]color_sense\r\n");
            }
        }).start();
    }

    /**
     * Can be called more than once: the null checks make a second call a no-op. It runs from the
     * timeout and from an incoming reading, whichever comes first. Cancelling the timer here stops
     * a late timeout from showing the failure toast after a reading arrived.
     */
    private void stopColorSense() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        colorSenseRunning = false;
        if (colorSenseDialog != null) {
            colorSenseDialog.dismiss();
            colorSenseDialog = null;
        }
    }

    /**
     * While a reading runs, the key is only logged as a menu-camera key-up. Otherwise the start is
     * posted to the UI thread, because checkBluetoothAndStart shows a toast or a dialog.
     */
    private void handleMenuKey() {
        if (colorSenseRunning) {
            DebugHelper.logKeyEvent(KeyId.KEY_ID_MENU_CAMERA, KeyState.KEY_STATE_UP);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkBluetoothAndStart();
                }
            });
        }
    }

    /**
     * Moves to the next step on the UI thread and stops at the last one. With 4 steps and cursor
     * 3, the cursor stays at 3 and nothing is replaced.
     */
    public void advanceFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.d("RES", "currentFragmentCursor  " + fragmentCursor + ", tabFragmentList.size() : " + fragments.size());
                if (fragmentCursor < fragments.size() - 1) {
                    fragmentCursor++;
                    showCurrentFragment();
                }
            }
        });
    }

    /**
     * Hides the mask view, hands it the bitmap to paint, and turns touch editing off with 0.
     */
    public void setBitmapToMaskView(Bitmap bitmap) {
        Log.d("setBitmapBindMaskView", bitmap.getHeight() + " " + bitmap.getWidth());
        imvMask.setVisibility(View.INVISIBLE);
        imvMask.setPaint(bitmap);
        imvMask.setTouchAble(0);
    }

    /**
     * Picks the step-guide position (current, total) from the fragment's type, ANALYSIS_TYPE and
     * the no-internet flag. Online with type 0 gives colour 1/4, selector 2/4 and formulation 3/4.
     * Type 1 gives selector 1/3 and formulation 2/3. Offline gives selector 1/2 and formulation
     * 2/2. A CameraFramgent only prepares the progress dialog and leaves the guide unchanged.
     */
    private void showCurrentFragment() {
        Fragment fragment = fragments.get(fragmentCursor);
        AppLog.d("FRA", "current : " + fragment);
        int analysisType = PreferenceStore.getInt(CameraActivity.this, "ANALYSIS_TYPE", 0);
        if (fragment instanceof CameraFramgent) {
            prepareProgressDialog();
        } else if (fragment instanceof CameraFormulationFragment) {
            if (analysisType == 1) {
                updateStepGuide(2, 3);
            } else {
                if (MainActivity.context.isNoInternetVersion()) {
                    updateStepGuide(2, 2);
                } else {
                    updateStepGuide(3, 4);
                }
            }
        } else if (fragment instanceof CameraColorSelector) {
            if (analysisType == 1) {
                updateStepGuide(1, 3);
            } else {
                if (MainActivity.context.isNoInternetVersion()) {
                    updateStepGuide(1, 2);
                } else {
                    updateStepGuide(2, 4);
                }
            }

        } else if (fragment instanceof CameraColorFragment) {
            AppLog.d("STEP", "fragment : " + fragment + ", type : " + analysisType);
            if (analysisType != 1) {
                updateStepGuide(1, 4);
            }
        }
        // replace swaps out the previous step, so only the current step fragment is attached to
        // frame_menu.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, fragment).commit();
    }

    /**
     * The copy is only shown in the face view; the faceBitmap field is left unchanged.
     */
    public void setFaceBitmap(Bitmap bitmap) {
        Bitmap faceBitmap = ImageLoader.copyBitmap(bitmap);
        imvFace.setImageBitmap(faceBitmap);
    }

    /**
     * getKeyListener always returns the same cached object, so a removal here undoes an earlier
     * addition. onResume and onPause call this in pairs, so keys are only handled while the
     * activity is in the foreground.
     */
    public void setKeyListenerActive(boolean active) {
        final EmptyConnectionListener keyListener = getKeyListener();
        if (keyListener == null) return;

        if (active) {
            ScreenState.getInstance().addListener(keyListener);
        } else {
            ScreenState.getInstance().removeListener(keyListener);
        }
    }

    /**
     * Called on every onResume and replaces the screen's camera listener. A reading carries hue,
     * lightness, a, b and RGB. It ends the pending colour sense, logs the values, and forwards
     * them on the UI thread to the analysis fragment when one exists. It returns true for readings
     * and false for connection-state changes.
     */
    @Override
    public void registerCameraListener() {
        ScreenState.getInstance().setCameraListener(new EmptyDeviceListener() {

            @Override
            public boolean onTouch(final float hue, final float lightness, final float a, final float b, final int red, final int green, final int blue) {
                stopColorSense();

                ((SoundPlayer) null).playShutter();

                runOnUiThread(new Runnable() {
                    public void run() {
                        String msghsl = "Hue : " + hue + ", L : " + lightness
                                + ", a : " + a + ", b : " + b
                                + ", R : " + red + ", G : " + green
                                + ", B : " + blue;
                        AppLog.d("CO", "onColorSense, " + msghsl);
                        if (analysisFragment != null) {
                            analysisFragment.onColorSense(hue, lightness, a, b, red, green, blue);
                        }
                    }

                });
                return true;
            }

            @Override
            public boolean onStateChanged(final ConnectionState state) {
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String TAG = "CAM";
        AppLog.d(TAG, "start camera activity");

        DebugHelper.logElapsed(100);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ButterKnife.bind(this);
        // The square picture, its colour layers and the hair mask must lie on one another, so the
        // frame they fill becomes the largest square in the room its weight gave it.
        mainFrame.post(new Runnable() {
            @Override
            public void run() {
                // post runs this after the first layout pass, when the sizes are measured; before
                // that they would be 0. For example, 1080 by 1500 gives a 1080 square. Setting
                // weight to 0 stops the LinearLayout from stretching the frame again.
                int side = Math.min(mainFrame.getWidth(), mainFrame.getHeight());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mainFrame.getLayoutParams();
                lp.width = side;
                lp.height = side;
                lp.weight = 0;
                mainFrame.setLayoutParams(lp);
            }
        });

        DebugHelper.logElapsed(101);


        // Any value other than 0 or 1 leaves only the guide image and the static instance set.
        mode = getIntent().getIntExtra("MODE", 0);
        imvGuide.setImageDrawable(getResources().getDrawable(R.drawable.bg_guideline));
        instance = this;


        if (mode == 0) {
            // Offline there is no camera picture. The guide shrinks to two steps, and one blank 25
            // by 25 bitmap feeds AnalysisState's list. Separate copies go to formulationBitmap and
            // the result bitmap, and the square picture frame is hidden.
            if (MainActivity.context.isNoInternetVersion()) {
                View view = findViewById(R.id.step_guide_layout);
                TextView tv = view.findViewById(R.id.step_name_1);
                tv.setText(R.string.SELECT_COLOR);

                tv = view.findViewById(R.id.step_name_2);
                tv.setText(R.string.FINAL_COLOR);

                view.findViewById(R.id.step_layout_3).setVisibility(View.GONE);
                view.findViewById(R.id.step_layout_4).setVisibility(View.GONE);

                AnalysisState.getInstance().mode = 1;
                Bitmap formula = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);

                view = findViewById(R.id.tv_adjust_face);
                view.setVisibility(View.GONE);

                AnalysisState.getInstance().bitmaps.add(formula);
                formulationBitmap = Bitmap.createBitmap(formula);

                AnalysisState.getInstance().resultBitmap = Bitmap.createBitmap(formula);

                mainFrame.setVisibility(View.GONE);

                view = findViewById(R.id.use_professional_judgement_layout);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                setupFragments();
                updateStepGuide(1, 2);
            } else {
                // Online, the camera preview goes into camera_frame while the step fragments go
                // into frame_menu. ANALYSIS_TYPE 1 relabels the guide to three steps.
                cameraFragment = new CameraFramgent();
                getSupportFragmentManager().beginTransaction().replace(R.id.camera_frame, cameraFragment).commit();

                setupFragments();

                if (PreferenceStore.getInt(CameraActivity.this, "ANALYSIS_TYPE", 0) == 1) {
                    View view = findViewById(R.id.step_guide_layout);
                    view.findViewById(R.id.step_layout_4).setVisibility(View.GONE);
                    ImageView iv = view.findViewById(R.id.step_layout_3).findViewById(R.id.step_head);
                    iv.setImageResource(R.drawable.process_arrow_gray_trans);

                    TextView tv = view.findViewById(R.id.step_name_1);
                    tv.setText(R.string.SELECT_COLOR);
                    tv = view.findViewById(R.id.step_name_2);
                    tv.setText(R.string.FINAL_RESULT);
                }
                prepareProgressDialog();
            }
        } else if (mode == 1) {
            DebugHelper.logElapsed(102);
            // Result flow: the guide is relabelled for the analysis type and set to step 3 of 4 in
            // both cases. Mask editing and the compare button are turned off.
            View view = findViewById(R.id.step_guide_layout);
            int type = PreferenceStore.getInt(CameraActivity.this, "ANALYSIS_TYPE", 0);
            AppLog.d("RES", "type : " + type + ", mode : " + mode);
            if (type == 1) {
                view.findViewById(R.id.step_layout_4).setVisibility(View.GONE);
                ImageView iv = view.findViewById(R.id.step_layout_3).findViewById(R.id.step_head);
                iv.setImageResource(R.drawable.process_arrow_gray_trans);
                TextView tv = view.findViewById(R.id.step_name_1);
                tv.setText(R.string.SELECT_COLOR);
                tv = view.findViewById(R.id.step_name_2);
                tv.setText(R.string.FINAL_COLOR);
                tv = view.findViewById(R.id.step_name_3);
                tv.setText(R.string.SELECT_DESIGNER);
                updateStepGuide(3, 4);
            } else {
                TextView tv = view.findViewById(R.id.step_name_1);
                tv.setText(R.string.SELECT_HAIR_AREA);

                tv = view.findViewById(R.id.step_name_2);
                tv.setText(R.string.SELECT_COLOR);

                tv = view.findViewById(R.id.step_name_3);
                tv.setText(R.string.FINAL_COLOR);

                tv = view.findViewById(R.id.step_name_4);
                tv.setText(R.string.SELECT_DESIGNER);

                updateStepGuide(3, 4);
            }

            imvMask.touchEnabled = 0;
            compareButton.setVisibility(View.GONE);
            compareButton.setAlpha(0.0f);
            // The image index comes from the int extra IMAGE_URL, with 0 as the default. It picks
            // both the formulation content and the cached file.
            int index = getIntent().getIntExtra("IMAGE_URL", 0);

            CameraFormulationFragment fragment = new CameraFormulationFragment();
            fragment.setImageIndex(index);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, fragment).commit();

            File file = ImageLoader.getImageFile(index);
            DebugHelper.logElapsed(103);
            AppLog.d("FF", "file.Exist : " + file.exists());

            // A cached file is shown at once; otherwise it is downloaded first, then loaded from
            // disk.
            if (file.exists()) {
                DebugHelper.logElapsed(104);
                ImageLoader.loadImageInto(this, this, index, imvGuide, null, -1, -1, false, false);
            } else {
                // Downloads the image for the index with a bearer token and reads the whole body
                // into memory in 800 KiB reads, posting progress as it goes. The file is written
                // only when the declared length equals the bytes received: a header of 204800 with
                // 204800 bytes read is saved. A missing header leaves expectedLength at -1, so
                // nothing is saved and the result is false.
                new AsyncTask<Integer,Void,Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        showProgressDialog();
                    }

                    @Override
                    protected Boolean doInBackground(Integer... integers) {
                        try {
                            // doInBackground runs off the UI thread, so every dialog change is
                            // posted to a handler.
                            final ProgressDialog progressDialog = getProgressDialog();
                            if (progressDialog != null) {
                                DebugHelper.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(R.string.WaitingConnection));
                                        progressDialog.setMax(10);
                                        progressDialog.setProgress(0);
                                    }
                                });
                            }
                            int index = integers[0];
                            URL url = new URL(PersonnelApi.getPersonImageUrlById(CameraActivity.this, index));

                            DebugHelper.log("----> START : " + url);
                            HttpsURLConnection responce = (HttpsURLConnection) url.openConnection();
                            String authToken = PersonnelApi.createAuthToken();
                            responce.addRequestProperty("Authorization", "bearer " + authToken);

                            DebugHelper.log("<---- CONN : " + url);

                            final int responseCode = responce.getResponseCode();
                            String contentLength = responce.getHeaderField("length");
                            AppLog.d("image", "responseCode : " + responseCode + ", contentLength: " + contentLength);

                            InputStream is = new BufferedInputStream(responce.getInputStream());
                            int lengh = -1;
                            // A header value that is not a number throws NumberFormatException,
                            // which the catch below turns into a false result.
                            if (!TextUtils.isEmpty(contentLength)) {
                                lengh = Integer.parseInt(contentLength);
                            }
                            final int expectedLength = lengh;

                            if (progressDialog != null) {
                                DebugHelper.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(R.string.DataProcessing));
                                        progressDialog.setMax(expectedLength);
                                    }
                                });
                            }

                            File file = ImageLoader.getImageFile(index);

                            int nRead = 0;
                            byte[] buffer = new byte[800 * 1024];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int totalByteSize = 0;

                            // read returns -1 at end of stream, which ends the loop together with
                            // a zero-length read.
                            while ((nRead = is.read(buffer)) > 0) {
                                totalByteSize += nRead;
                                AppLog.d("image", "read : " + nRead + ", totalByteSize  : " + totalByteSize + ", buffer :  " + buffer.length);

                                baos.write(buffer, 0, nRead);
                                if (progressDialog != null) {
                                    // A final copy of the running total is needed by the posted
                                    // runnable, because totalByteSize keeps changing. With a known
                                    // length the dialog shows a progress bar; otherwise it swaps
                                    // in a spinner row.
                                    final int receivedSoFar = totalByteSize;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (expectedLength > 0) {
                                                progressDialog.setMax(expectedLength);
                                                progressDialog.setProgress(receivedSoFar);
                                            } else {
                                                View view = LayoutInflater.from(progressDialog.getContext()).inflate(android.R.layout.simple_spinner_item, null);
                                                progressDialog.setView(view);
                                            }
                                        }
                                    });
                                }
                            }
                            byte[] responseImageByte = baos.toByteArray();
                            int length = responseImageByte.length;
                            DebugHelper.log("<---- DOWN : " + url);
                            responce.disconnect();
                            AppLog.d("image", "avail : " + expectedLength + ", length : " + length);

                            // Only keep the image when the announced length was fully received
                            if (expectedLength  == length) {
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(responseImageByte);
                                fos.flush();
                                fos.close();

                                DebugHelper.log("----- COMP : " + url);
                                return true;
                            } else {
                                DebugHelper.log("----- FAIL avail : " + expectedLength + ", length : " + length + " : " + url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        dismissProgressDialog();
                        int index = getIntent().getIntExtra("IMAGE_URL", 0);
                        ImageLoader.loadImageInto(this, CameraActivity.this, index, imvGuide, null, -1, -1, false, false);

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
            }


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared AnalysisState so a later CameraActivity starts without this session's
        // bitmaps or current entry.
        AnalysisState.getInstance().clear();
        AnalysisState.getInstance().current = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        setKeyListenerActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCameraListener();
        setKeyListenerActive(true);

        // The BITMAP extra holds a file path. It is removed first so a later resume does not
        // process the same picture again. The decoded picture is shown as the face, and the file
        // is passed to the camera fragment's predict.
        if (getIntent().hasExtra("BITMAP")) {
            String filePath = getIntent().getStringExtra("BITMAP");
            getIntent().removeExtra("BITMAP");
            setFaceBitmap(BitmapFactory.decodeFile(filePath));
            File file = new File(filePath);
            cameraFragment.predict(file);
        }
    }

    /**
     * Built lazily once so add and remove always see the same object.
     */
    protected EmptyConnectionListener keyListener = null;

    public EmptyConnectionListener getKeyListener() {
        if (keyListener == null) {
            keyListener = new EmptyConnectionListener() {
                @Override
                public boolean onKey(KeyId keyId, KeyState state) {
                    Log.d("KEYS", keyId + " " + state);
                    if (analysisFragment != null) {
                        analysisFragment.onKeyEvent(keyId, state);
                    }
                    if (ScreenState.getInstance().isMeasuring()) {
                        DebugHelper.logKeyEvent(keyId, state);
                        return true;
                    }
                    if (!ScreenState.getInstance().isIdle()) {
                        return false;
                    }

                    switch (keyId) {
                        case KEY_ID_MENU_CAMERA:
                            handleMenuKey();
                            break;

                        default:
                            DebugHelper.logKeyEvent(keyId, state);
                            break;
                    }
                    return true;
                }
            };
        }
        return keyListener;
    }

    /**
     * In the online capture flow, the overlay takes the part of the preview below the width-sized
     * square. A 1080 by 1920 preview gives an overlay height of 840.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.mode == 0) {
            if (!isNoInternetVersion()) {
                int w = CameraFramgent.instance.mCameraView.getMeasuredWidth();
                int h = CameraFramgent.instance.mCameraView.getMeasuredHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) CameraFramgent.instance.overlayView.getLayoutParams();
                lp.height = h - w;
                CameraFramgent.instance.overlayView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Offline, step 0 closes the activity. Online, step 1 releases the camera and restarts this
     * activity with the same extras; step 0 or below does nothing. Any other step goes back one:
     * online type 0 at the selector (2) returns to colour (1).
     */
    public void goBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.context.isNoInternetVersion()) {
                    if (fragmentCursor == 0) {
                        finish();
                        return;
                    }
                } else {
                    Log.v("VV", "Back, currentFragmentCursor : " + fragmentCursor);
                    if (fragmentCursor == 1) {
                        cameraFragment.releaseCamera();

                        // Restart the activity to get back to a fresh camera preview
                        Intent intent = getIntent();
                        Intent activityIntent = new Intent(CameraActivity.this, CameraActivity.class);
                        activityIntent.putExtras(intent);
                        startActivity(activityIntent);
                        overridePendingTransition(-1, -1);
                        finish();
                        return;
                    } else if (fragmentCursor <= 0) {
                        return;
                    }
                }
                fragmentCursor--;
                showCurrentFragment();
            }
        });
    }

    /**
     * The home button acts as back, and connect_bluetooth opens the Bluetooth screen; other ids
     * are ignored.
     */
    public void onClick(View view) {
        DebugHelper.logClick(view);
        switch (view.getId()) {
            case R.id.btn_home:
                onBackPressed();
                break;
            case R.id.connect_bluetooth: {
                Intent intent = new Intent(this, BluetoothActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * The drawing cache is copied because destroyDrawingCache recycles the cached bitmap. The copy
     * is immutable ARGB_8888.
     */
    public Bitmap getFaceBitmap() {
        imvFace.setDrawingCacheEnabled(true);
        Bitmap copy = imvFace.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
        imvFace.destroyDrawingCache();
        return copy;
    }

    /**
     * The same snapshot is taken of the mask view, then blurred with radius 3 through blurBitmap.
     */
    public Bitmap getMaskBitmap() {
        imvMask.setDrawingCacheEnabled(true);
        Bitmap copy = imvMask.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
        imvMask.destroyDrawingCache();
        return blurBitmap(this, copy, 3);
    }

    /**
     * Snapshot of the whole square frame, so it includes the face, the colour layers and the mask
     * as drawn together.
     */
    public Bitmap getMainFrameBitmap() {
        mainFrame.setDrawingCacheEnabled(true);
        Bitmap copy = mainFrame.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
        mainFrame.destroyDrawingCache();
        return copy;
    }

    @OnClick(R.id.btn_compare)
    public void compareClicked() {
        DebugHelper.logClick(findViewById(R.id.btn_compare));
        compareButton.setVisibility(View.GONE);
        CompareDialog dialog = new CompareDialog();
        dialog.setListener(new CompareDialog.DismissListener() {
            @Override
            public void onDismiss() {
                compareButton.setVisibility(View.VISIBLE);
            }
        });
        dialog.show(getSupportFragmentManager(), "SHOW");
    }


}
