/*
 * Runs a camera screen that shows a live preview, takes a photo, turns it into a square JPEG on
 * disk, and either moves straight to the next step or sends the photo to a prediction server for a
 * hair mask. openCamera opens the device camera and, once the preview cover has been laid out,
 * setupPreview picks the sizes, scales the cover, registers the surface callbacks and starts the
 * preview. takePicture shows a progress dialog and hands the JPEG to pictureCallback, which saves
 * the file and may start PredictTask. PredictTask posts, retries, waits on a latch while the UI
 * thread shows the mask, then blends the result into fields of CameraActivity. The camera,
 * cameraFacing and progressDialog are shared across all these steps, and the host activity must be
 * a CameraActivity.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.debug.PreferenceStore;
import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.ButterKnife;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.talvatia.activity.DeviceUtils;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.BitmapUtils;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so that the surface lifecycle can reopen, reconfigure and
 * release the camera. The callback is registered in setupPreview and removed in openCamera before
 * the camera is reopened.
 */
public class CameraFramgent extends Fragment implements SurfaceHolder.Callback {

    //Camera
    private Camera camera = null; //카메라 객체 생성
    /**
     * Set by openCamera and toggled by switchCamera. pictureCallback reads it to mirror
     * front-camera shots, and setDisplayOrientation reads it to get the sensor info.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Reassigned on every openCamera call, so it always points to the fragment that most recently
     * opened the camera.
     */
    public static CameraFramgent instance;
    /**
     * Created by takePicture or by the retry button. It is dismissed either in pictureCallback
     * (when prediction is skipped) or in onPostExecute.
     */
    ProgressDialog progressDialog;

    // surfaceHolder
    private SurfaceHolder holder; // holder 객체 생성

    // callback
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Only logs; all the work on the image happens in pictureCallback.
            Log.d("callback", "shutterCallback");
        }
    };
    /**
     * Registered as the JPEG callback in takePicture, so data arrives as JPEG bytes. Each
     * transform decodes the bytes, changes the bitmap and re-encodes at quality 100, so data
     * always holds a JPEG between steps.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera pm) {
            // The preview is stopped first so the frame stays frozen while the image is processed
            // and uploaded.
            camera.stopPreview();
            File pictureFile = getOutputFile();
            // getOutputFile returns null only when the capture directory cannot be created; the
            // image is then neither saved nor analysed.
            if (pictureFile == null) {
                Log.d("callback", "error save file");
                return;
            } else {
                new File(DebugHelper.getLogDirectory(), "saveTemp").mkdirs();
                Bitmap temp = null;

                // Front-camera shots are mirrored before the tablet rotation below, so the order
                // is flip first, then rotate.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    temp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    temp = ImageLoader.flipHorizontal(temp);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    temp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    data = stream.toByteArray();
                }

                // On tablets the image is turned 90 degrees with DebugHelper.rotateBitmap and
                // re-encoded before it is cropped.
                if (DeviceUtils.isTablet(getActivity())){
                    temp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    temp = DebugHelper.rotateBitmap(temp, 90);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    temp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    data = stream.toByteArray();
                }

                // Crops a square anchored at the top-left corner, with side equal to the width in
                // landscape and the height otherwise. If that side exceeds the other dimension
                // (for example, a 640x480 image in landscape asks for 640 rows out of 480),
                // createBitmap throws, the catch logs it, and data keeps the uncropped JPEG.
                try {
                    temp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    AppLog.debug("CCC", "rotated, temp.width : " + temp.getWidth() + ", height : " + temp.getHeight());
                    AppLog.debug("CCC", "margin : " + Math.abs(temp.getWidth() - temp.getHeight()) / 2);
                    Bitmap square;

                    if (MainActivity.context.isLandscape()) {
                        square = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getWidth());
                    } else {
                        square = Bitmap.createBitmap(temp, 0, 0, temp.getHeight(), temp.getHeight());
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    square.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    data = stream.toByteArray();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Writes the final bytes to the fixed taken_image.jpg, replacing the previous
                // capture. Write failures are only logged, and processing continues with the
                // in-memory bytes.
                try {
                    Log.d("callback", pictureFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("callback", "good");
                // The handed-off bitmap is decoded from the same bytes that were written to disk,
                // so the file and the face bitmap match.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                AppLog.debug("CCC", "prev, width : " + bitmap.getWidth() + ", height : " + bitmap.getHeight());
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    bitmap = ImageLoader.copyBitmap(bitmap);
                }
                AppLog.debug("CCC", "after, width : " + bitmap.getWidth() + ", height : " + bitmap.getHeight());

                ((CameraActivity) getActivity()).setFaceBitmap(bitmap);
                // Any stored ANALYSIS_TYPE other than 1, including the default 0, sends the file
                // to the server. With a value of 1 the server is skipped, and the dialog must be
                // dismissed here because onPostExecute never runs.
                int analysisType = PreferenceStore.getInt(getActivity(), "ANALYSIS_TYPE", 0);
                Log.v("CA", "pictureFile : " + pictureFile);
                if (analysisType != 1){
                    predict(pictureFile);
                }
                else {
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    AppLog.info("TAB", "call 4");
                    ((CameraActivity) getActivity()).advanceFragment();
                }
            }
        }
    };

    private Camera.Size previewSize = null;
    private Camera.Size pictureSize = null;

    /**
     * Chooses a camera size in three passes. The first is an exact width and height match. The
     * second looks among sizes whose aspect ratio lies within 0.1 of width/height and takes the
     * one with the closest height. The last takes the closest height regardless of ratio. For a
     * target of 640x480 (ratio 1.333) with sizes 1280x720, 800x600 and 320x240: 1280x720 is
     * skipped for its ratio of 1.778, and 800x600 (height diff 120) beats 320x240 (diff 240). Ties
     * keep the earlier size because the comparison is strict. A null or empty list yields null.
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, int width, int height) {

        double targetRatio = (double) width / height;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;

        int targetHeight = height;


        AppLog.debug("SIZE", "targetRatio : " + targetRatio);
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            AppLog.debug("SIZE", "ratio : " + ratio + ", width : " + size.width + ", height : " + size.height + ", minDiff : " + minHeightDiff);
            // Sizes whose aspect ratio is more than 0.1 away from the target are left out of this
            // pass.
            if (Math.abs(ratio - targetRatio) > 0.1) continue;
            if (Math.abs(size.height - targetHeight) < minHeightDiff) {
                optimalSize = size;
                minHeightDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Reached only when no size passed the ratio filter; a non-empty list always produces
            // a result here.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    //저장된 사진의 File path 를 PredictTask 네트워킹 클래스로 반환한다
    public void predict(File file) {
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so the upload does
        // not queue behind other AsyncTasks. doInBackground never reads the string argument.
        new PredictTask(file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "dfd");
    }

    //File 시작
    public static File getOutputFile() {
        // Always returns the same path, creating the directory on first use. It returns null only
        // if the directory is missing and mkdirs fails.
        File mediaStorageDir = new File(DebugHelper.getLogDirectory(), "taken");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + "taken_image.jpg");
    }
    //File 끝

    // SurfaceHolder 에 SurfaceView 의 holder 를 설정한다
    private void setupPreview() {
        // Reads mPreviewCover's measured size, so it must run after layout; openCamera defers it
        // to a global-layout listener for this reason. The target resolution comes from
        // preferences, defaulting to 640x480. Both findBestSize lookups must return a size,
        // because the lines after use them directly.
        AppLog.debug("CKC", "mPreviewCover.width : " + mPreviewCover.getWidth() + ", height : " + mPreviewCover.getHeight());
        Camera.Parameters parameters;
        int width = PreferenceStore.getInt(getActivity(), "CAMERA_RESOLUTION_WIDTH", 640);
        int height = PreferenceStore.getInt(getActivity(), "CAMERA_RESOLUTION_HEIGHT", 480);
        previewSize = findBestSize(camera.getParameters().getSupportedPreviewSizes(), width, height);
        pictureSize = findBestSize(camera.getParameters().getSupportedPictureSizes(), width, height);

        parameters = camera.getParameters();
        Log.d("BEST", previewSize.height + " " + previewSize.width);
        Log.d("BEST", pictureSize.height + " " + pictureSize.width);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        // On tablets the display orientation is rotated, so the preview's height runs across the
        // cover. The scale factor is therefore cover width / preview height, and the scaled values
        // are swapped into width and height. For a cover 1200 wide and a 640x480 preview, the
        // factor is 2.5, giving params of 1200 wide by 1600 high.
        if (DeviceUtils.isTablet(getActivity())){
            Log.v("CA", "preview.width : " + previewSize.width + ", height : " + previewSize.height);
            double gab = ((double)mPreviewCover.getWidth()) / previewSize.height;
            Log.v("CA", "previewCover.width : " + mPreviewCover.getWidth() + ", height : " + mPreviewCover.getHeight() + ", gab : " + gab);

            double heightDouble = previewSize.height * gab;
            double widthDouble = previewSize.width * gab;

            int widthInt = (int)Math.round(heightDouble);
            int heightInt = (int)Math.round(widthDouble);
            AppLog.debug("CCC", "widthInt : " + widthInt + ", heightInt : " + heightInt + ", width : " + mPreviewCover.getWidth() + ", height : " + mPreviewCover.getHeight() + ", gab : " + gab);

            // The cast requires mPreviewCover's parent to be a LinearLayout; any other parent
            // throws ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPreviewCover.getLayoutParams();
            params.width = widthInt;
            params.height = heightInt;
            int widthGab = Math.abs(mPreviewCover.getWidth() - widthInt);
            int heightGab = Math.abs(mPreviewCover.getHeight() - heightInt);
            AppLog.debug("CKC", "mPreviewCover.getWidth() : " + mPreviewCover.getWidth() + ", widthInt : " + widthInt + ", widthGab : " + widthGab);
            // A negative left margin of half the width overflow centres the oversized preview,
            // cropping equally on both sides.
            params.leftMargin = -(widthGab / 2);
            AppLog.debug("CKC", "params.leftMargin : " + params.leftMargin);
            mPreviewCover.setLayoutParams(params);
        }
        else {
            // On phones the preview fills the cover's height and overflows sideways. For a cover
            // 720x960 and a 640x480 preview, the factor is 2.0, the params are 1280x960, widthGab
            // is 560, and leftMargin is -280.
            double gab = ((double)mPreviewCover.getHeight()) / previewSize.height;

            int widthInt = (int)Math.round(((double)previewSize.width) * gab);
            int heightInt = (int)Math.round(((double)previewSize.height) * gab);
            AppLog.debug("CCC", "widthInt : " + widthInt + ", heightInt : " + heightInt + ", width : " + mPreviewCover.getWidth() + ", height : " + mPreviewCover.getHeight() + ", gab : " + gab);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPreviewCover.getLayoutParams();
            params.width = widthInt;
            params.height = heightInt;
            int widthGab = Math.abs(mPreviewCover.getWidth() - widthInt);
            AppLog.debug("CKC", "mPreviewCover.getWidth() : " + mPreviewCover.getWidth() + ", widthInt : " + widthInt + ", widthGab : " + widthGab);
            params.leftMargin = -(widthGab / 2);
            AppLog.debug("CKC", "params.leftMargin : " + params.leftMargin);
            mPreviewCover.setLayoutParams(params);
        }

        // This registration is how surfaceChanged, surfaceCreated and surfaceDestroyed reach this
        // fragment.
        holder = mCameraView.getHolder(); // holder 값 설정
        holder.addCallback(this); // holder Callback 설정
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // The parameters, including the sizes and any autofocus mode, must be applied before
        // startPreview for the preview to use them.
        camera.setParameters(parameters);
        camera.startPreview(); //preview 시작
    }

    /**
     * The background step uploads the photo and builds the blended result. The progress type
     * carries the thresholded mask to the UI thread. A null result means every attempt failed and
     * triggers the retry dialog.
     */
    public class PredictTask extends AsyncTask<String, Bitmap, Bitmap> {

        File imageFile;
        /**
         * A new latch is created for each successful response, just before publishProgress.
         * onProgressUpdate counts it down on the UI thread.
         */
        CountDownLatch maskShown;

        public PredictTask(File image) {
            imageFile = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The predict server's address sits beside BLUR and MINIMUM_HAIR in the MODES prefs.
            String predictUrl = getActivity().getSharedPreferences("MODES", Context.MODE_PRIVATE).getString("PREDICT_URL", "http://hair-predict.example:8000");
            // Makes up to three attempts and returns the first non-null blend. Exceptions are
            // caught per attempt, so a failed attempt falls through to the next. A null from
            // downloadBitmaps instead ends the task at once, with no further attempts.
            for (int i = 0; i < 3; i++){
                Bitmap bitmap = null;
                try{
                    MediaType MEDIA_TYPE_JPG = MediaType.parse("image/*");

                    String filename = imageFile.getAbsolutePath();

                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("image", filename, RequestBody.create(MEDIA_TYPE_JPG, imageFile))
                            .addFormDataPart("blur", "" + DebugHelper.getBlurRadius(getActivity()))
                            .addFormDataPart("sigmaX", "9.0")
                            .addFormDataPart("sigmaY", "0.0")
                            .addFormDataPart("borderType", "4")
                            .addFormDataPart("hairCutColor", "" + DebugHelper.getMinimumHair(getActivity()))
                            .build();

                    Request request = new Request.Builder()
                            .url(predictUrl + "/predict/do_predict/")
                            .post(requestBody)
                            .build();

                    AppLog.debug("CC", "request : " + request);

                    // timeout 조절함
                    int timeoutInt;
                    // The timeout grows by attempt, 20, then 25, then 30 seconds, and applies to
                    // connect, read and write alike.
                    if (i == 0){
                        timeoutInt = 20;
                    }
                    else if (i == 1){
                        timeoutInt = 25;
                    }
                    else {
                        timeoutInt = 30;
                    }
                    // A new client is built for each attempt so that attempt's timeouts take
                    // effect.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(timeoutInt, TimeUnit.SECONDS)
                            .readTimeout(timeoutInt, TimeUnit.SECONDS)
                            .writeTimeout(timeoutInt, TimeUnit.SECONDS)
                            .build();
                    DebugHelper.log("----> START : " + predictUrl + "/predict/do_predict/");
                    // A synchronous call, which is allowed because doInBackground runs off the
                    // main thread. The HTTP status is not checked: a body that is not JSON throws
                    // JSONException, which is caught, bitmap stays null, and the loop tries again.
                    Response response = client.newCall(request).execute();
                    DebugHelper.log("----- COMP : " + predictUrl + "/predict/do_predict/");
                    AppLog.debug("CC", "response : " + response);

                    Headers headers = response.headers();

                    for (String key : headers.names()) {
                        AppLog.debug("HEA", "key : " + key + ", value : " + headers.get(key));
                    }


                    String result = null;
                    if (response != null && response.body() != null) {
                        result = response.body().string();
                    }

                    AppLog.info("TAG", "Response : " + result);
                    if (response != null) {
                        AppLog.info("TAB", "call 5");
                        try {
                            new File(DebugHelper.getLogDirectory(), "hair").mkdirs();
                            JSONObject jsonObject = new JSONObject(result);
                            AppLog.debug("OBJB", "jsonObject : " + jsonObject.toString(4));
                            // The server's "path" value is appended directly to the base URL with
                            // no separator added, so it must carry its own leading slash.
                            String imgStr = jsonObject.getString("path");
                            String imgURL = predictUrl + imgStr;
                            DebugHelper.log("----> START : " + imgURL);
                            Bitmap[] bitmaps = downloadBitmaps(imgURL);
                            DebugHelper.log("----- COMP : " + imgURL);

                            if (bitmaps == null) {
                                return null;
                            }
                            ((CameraActivity) getActivity()).captureBitmap = bitmaps[1];
                            // The downloaded mask is thresholded and mirrored before it is shown,
                            // and the activity's mask view is then read back below.
                            Bitmap tempBitamp = ImageUtils.thresholdBitmap(((CameraActivity) getActivity()).captureBitmap);
                            tempBitamp = ImageLoader.flipHorizontal(tempBitamp);
                            // The mask view must hold the new mask before it is read back below.
                            maskShown = new CountDownLatch(1);
                            publishProgress(tempBitamp);
                            // await has no timeout, so this thread continues only after
                            // onProgressUpdate has run on the UI thread.
                            maskShown.await();

                            AppLog.debug("speed", "3");
                            Bitmap faceBitmap = ((CameraActivity)getActivity()).getFaceBitmap();
                            AppLog.debug("speed", "4");
                            Bitmap maskBitmap = ((CameraActivity)getActivity()).getMaskBitmap();
                    AppLog.debug("speed", "5");
                            // The face bitmap set in pictureCallback is masked with the mask read
                            // back from the view. The unmasked face is kept as formulationBitmap,
                            // the masked face replaces faceBitmap, the raw download becomes
                            // maskBitmap, and the result blends captureBitmap with
                            // formulationBitmap.
                            Bitmap maskedFace = BitmapUtils.applyMask(faceBitmap, maskBitmap);
                            Log.d("width", "" + maskedFace.getWidth());
                    AppLog.debug("speed", "6");
                            Bitmap faceBitmapOrigin = ((CameraActivity)getActivity()).getMaskBitmap();
                            ((CameraActivity)getActivity()).formulationBitmap = faceBitmap;
                    if (((CameraActivity)getActivity()).formulationBitmap != null){
                        Log.d("face", "not null");
                    }
                    AppLog.debug("speed", "7");
                                    ((CameraActivity)getActivity()).faceBitmap = maskedFace;
                                    ((CameraActivity)getActivity()).maskBitmap = bitmaps[1];
                    AppLog.debug("speed", "8");
                            bitmap = BitmapUtils.blend(((CameraActivity) getActivity()).captureBitmap, ((CameraActivity) getActivity()).formulationBitmap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("callback", "error");
                    }
                }
                catch (UnknownHostException | UnsupportedEncodingException e){
                    // Host-lookup and encoding errors are only logged, like any other exception,
                    // and the loop goes on to the next attempt.
                    AppLog.info("TAG", "Error: " + e.getLocalizedMessage());
                    AppLog.error("CC", e.toString(), e);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error("CC", e.toString(), e);
                }
                if (bitmap != null){
                    return bitmap;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. The mask view is set before countDown, so the waiting background
         * thread reads the new mask.
         */
        @Override
        protected void onProgressUpdate(Bitmap... updates) {
            Log.d("onProgressUpdate", "update");
            ((CameraActivity)getActivity()).setBitmapToMaskView(updates[0]);
            maskShown.countDown();
        }

        /**
         * A null result shows a dialog. Yes reopens a progress dialog and starts a fresh
         * PredictTask on the same file, with another three attempts. No finishes the activity.
         * Otherwise the result is stored in the AnalysisState singleton, painted onto imvMask, and
         * the flow advances.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            AppLog.debug("speed", "bitmap : " + bitmap);
            if (bitmap == null){
                final String message = MainActivity.context.getString(R.string.Send_Photo_Failed_Re_Try);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugHelper.logDialogButton("PredictTask", message, which);
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                predict(imageFile);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugHelper.logDialogButton("PredictTask", message, which);
                            getActivity().finish();
                            }
                        })
                        .create();
                com.talvatia.uart.DialogManager.getInstance().showDialog(dialog);
            }
            else {
                AnalysisState.getInstance().bitmap = bitmap;
                ((CameraActivity)getActivity()).imvMask.setPaint(bitmap);
                ((CameraActivity) getActivity()).advanceFragment();
            }

        }
    }

    /**
     * Reads the whole response into a buffer that starts at 1 MiB and doubles whenever it fills. A
     * 1.5 MiB image fills the first buffer, grows it to 2 MiB, and reading goes on until read
     * returns -1. It returns null on any exception. Bytes that cannot be decoded give a non-null
     * array whose second element is null.
     */
    public Bitmap[] downloadBitmaps(String imgURL) {
        URL url;
        HttpURLConnection conn = null;
        try {
            AppLog.debug("BITM", "1");
            url = new URL(imgURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            AppLog.debug("BITM", "2");
            byte[] buf = new byte[1024 * 1024];
            int read = 0;
            int length = 0;
            while ((read = input.read(buf, length, buf.length - length)) > 0) {
                length += read;
                // Growing the buffer as soon as it is full means the length passed to read is
                // never zero, so a return of 0 cannot end the loop early.
                if (length == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                AppLog.debug("BITM", "read : " + read + ", length : " + length);
            }
            return new Bitmap[]{null, BitmapFactory.decodeByteArray(buf, 0, length)};
        }
        catch (Exception e) {
            AppLog.error("BITM", e.toString(), e);
            e.printStackTrace();
            // The caller offers the retry when no image came.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //camera 연결
    void openCamera() {
        // Called from onCreateView, onStart, surfaceCreated and switchCamera, so any camera
        // already held is released first; Camera.open fails while another open handle exists.
        // Machine mode always forces the front camera; otherwise the stored CAMERA_FACING is used,
        // defaulting to back. setupPreview waits for mPreviewCover's next layout, and the listener
        // removes itself so it runs once per open.
        instance = this;
        if (camera != null) {
            Log.d("null", "null");
            camera.release();
            camera = null;
            mCameraView.getHolder().removeCallback(this);
            mCameraView.destroyDrawingCache();
        }
        if (MainActivity.context.isMachineMode()) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraFacing = PreferenceStore.getInt(getActivity(), "CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        camera = Camera.open(cameraFacing); //카메라 객체를 얻어옴
        if (DeviceUtils.isTablet(getActivity())){
            setDisplayOrientation();
        }
        mPreviewCover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mPreviewCover.getViewTreeObserver();
                setupPreview();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Toggles between front and back and saves the choice for later opens. In machine mode
     * openCamera forces the front camera anyway. The surface view is hidden and shown again around
     * the reopen.
     */
    public void switchCamera() {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        PreferenceStore.putInt(getActivity(), "CAMERA_FACING", cameraFacing);
        mCameraView.setVisibility(View.GONE);
        openCamera();
        mCameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Combines the sensor's mount angle with the screen rotation. Front cameras add the angles and
     * then invert the result to undo the mirroring, while back cameras subtract. For example, a
     * front sensor at 270 on a display at 90 gives (270+90)%360=0, then (360-0)%360=0. A back
     * sensor at 90 on a display at 0 gives 90.
     */
    public void setDisplayOrientation() {
        int rotation = 0;

// Get camera info
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraFacing, info);

// Get Display rotation information
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int disRotation = display.getRotation();

        switch (disRotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }


// Front/Back camera check logic
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // front camera
            rotation = (info.orientation + rotation) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            // back camera
            rotation = (info.orientation - rotation + 360) % 360;
        }
        camera.setDisplayOrientation(rotation);
    }

    //camera 연결 해제
    public void releaseCamera() {
        //preview를 중지하고 resource를 해제한다.
        if (camera != null) {
            // Clearing the field lets the next openCamera skip its release step. Called from
            // surfaceDestroyed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // 사진 촬영
    public void takePicture() {
        // Requires an open camera with a running preview. The dialog cannot be dismissed by
        // touching outside it, and stays up until pictureCallback or onPostExecute dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        camera.takePicture(shutterCallback, null, pictureCallback);
    }

    // View 생성
    @BindView(R.id.camera_pewview_cover) public ViewGroup mPreviewCover;
    /**
     * Holds the preview cover together with mPreviewCover; it is not used elsewhere in this class.
     */
    @BindView(R.id.overlay) public RelativeLayout overlayView;
    /**
     * The surface whose holder setupPreview registers, and which switchCamera hides and shows
     * around a reopen.
     */
    @BindView(R.id.camera_preview) public SurfaceView mCameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        // Binding must happen before openCamera, which uses mPreviewCover and mCameraView at once.
        ButterKnife.bind(this, view);
        // Before layout these sizes are zero, which is why the preview setup waits for a layout
        // pass.
        AppLog.debug("CCC", "rootSize, width : " + view.getWidth() + ", height : " + view.getHeight());
        openCamera();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("FF", "onResume CameraFragment");
    }

    @Override
    public void onStart() {
        // Opens the camera again after onCreateView has already opened it; openCamera's
        // release-first step keeps this from holding two handles.
        openCamera();
        super.onStart();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Checks the field holder rather than the parameter, and does nothing until a surface
        // exists.
        if (this.holder.getSurface() == null) {
            return;
        }
        // Errors are ignored because the preview may not be running yet.
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        //카메라의 설정을 변경한다.
        setupPreview();
        try {

            // The preview must be attached to the surface, and setupPreview restarts it so frames
            // appear there.
            camera.setPreviewDisplay(this.holder); // 카메라와 SurfaceView 설정
            setupPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reopens the camera whenever the surface is recreated.
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away so another component can open it.
        releaseCamera();
    }

}
