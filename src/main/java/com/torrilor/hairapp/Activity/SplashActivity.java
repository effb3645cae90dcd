/*
 * Runs the launch screen: it checks a fixed set of runtime permissions and then routes to
 * MainActivity or InitActivity. onCreate may stop early, saves any STORE_ID extra, picks a layout
 * and then calls checkPermissions. proceedWithPermissions either requests the missing permissions,
 * and onRequestPermissionsResult re-enters it, or it routes onward. In machine mode it forwards
 * the store id from the intent at once; otherwise it waits three seconds and decides from the
 * stored store id and token. onActivityResult handles what InitActivity returns.
 */
package com.torrilor.hairapp.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.debug.PreferenceStore;

import com.talvatia.activity.DeviceUtils;
import com.talvatia.activity.JSONActivity;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ToastHelper;

public class SplashActivity extends JSONActivity {

    /**
     * allPermissionsGranted needs every entry to be granted, and the same array is passed whole to
     * the permission request.
     */
    private final String[] permissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
    };

    /**
     * Sets immersive full screen with both the status and navigation bars hidden. In non-sticky
     * immersive mode a swipe brings the bars back, and they stay until the flags are set again.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void proceedWithPermissions() {
        boolean allGranted = allPermissionsGranted();
        AppLog.d("GRAN", "allGranted : " + allGranted);
        if (allGranted) {
            Log.d("permssion", "complete");
            // Machine mode expects the launch extras to include STORE_ID.
            if (SplashActivity.this.isMachineMode()) {
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    AppLog.d("CUS", "key : " + key + ", value : " + extras.get(key));
                }
                // Prepending an empty string turns any stored type into text before parsing: an
                // Integer 42 or the String "42" both give 42.
                int storeId = Integer.parseInt("" + extras.get("STORE_ID"));
                AppLog.d("CUS", "from machine, storeId : " + storeId);
                SplashActivity.this.setStoreId(storeId);

                // putExtras copies every launch extra, STORE_ID included, onto the MainActivity
                // intent.
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class).putExtras(intent));
                finish();
            } else {
                // 3 * 1000 ms keeps the splash on screen for three seconds before the store id is
                // read.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int storeId = SplashActivity.this.getStoreId();
                        AppLog.d("OBJ", "storeId : " + storeId);
                        // A positive id goes straight to MainActivity. An id of 0 goes there only
                        // if a PERSONAL_INFO token is saved; otherwise it falls to setup. A
                        // negative id always opens InitActivity.
                        if (storeId >= 0) {
                            if (storeId > 0) {
                                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();
                            } else { // storeId = 0
                                String token = PreferenceStore.getString(SplashActivity.this, "PERSONAL_INFO", null);
                                if (!TextUtils.isEmpty(token)) {
                                    SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                    finish();
                                } else {
                                    // Setting -1 first means onActivityResult opens MainActivity
                                    // only if the store id reads non-negative once InitActivity
                                    // returns.
                                    SplashActivity.this.setStoreId(-1);
                                    startActivityForResult(new Intent(SplashActivity.this, InitActivity.class), REQ_INIT_ACTIVITY);
                                }
                            }
                        } else {
                            startActivityForResult(new Intent(SplashActivity.this, InitActivity.class), REQ_INIT_ACTIVITY);
                        }
                    }
                }, 3 * 1000);
            }
        } else {
            // Whenever some permission is still missing, the saved TARGET_SERVER is cleared before
            // the request is made.
            PreferenceStore.putString(this, "TARGET_SERVER", null);
            requestAppPermissions();
        }
    }

    private void checkPermissions() {
        proceedWithPermissions();
    }

    /**
     * Returns false at the first permission not granted; an empty array would count as all
     * granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * onRequestPermissionsResult matches this code to recognise the answer to
     * requestAppPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 10518;

    private void requestAppPermissions() {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    private final int REQ_INIT_ACTIVITY = 10522;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store id is read after InitActivity has returned, so it reflects anything that
        // activity saved.
        int storeId = SplashActivity.this.getStoreId();

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                proceedWithPermissions();
                break;
            // MainActivity opens only when the store id is non-negative and InitActivity did not
            // return result code 2. For example, id 5 with RESULT_OK opens it, while id -1 does
            // not; the splash finishes either way.
            case REQ_INIT_ACTIVITY:
                if (storeId >= 0 && resultCode != 2) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // An Activity must call through to super.onCreate before it finishes, or the platform
        // throws, so super.onCreate is called even on this early exit.
        if (isAlone() && !this.getIntent().hasExtra("BADGE_COUNT")) {
            super.onCreate(savedInstanceState);
            ToastHelper.makeText(this, R.string.CannotBeAlone, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        AppLog.d("GRAN", "onCreat");
        // The orientation is requested before super.onCreate and the layout are set: portrait on
        // phones, landscape otherwise.
        if (DeviceUtils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        AppLog.d("RUN", "b : " + extras);

        // Extras can be null when the app is launched without any. When present, a STORE_ID value
        // is parsed from its text form and saved as LAST_STORE_ID.
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                AppLog.d("RUN", "key : " + key + ", value : " + value);
                if (key.equals("STORE_ID")) {
                    PreferenceStore.putInt(SplashActivity.this, "LAST_STORE_ID", Integer.parseInt(value.toString()));
                }
            }
        }
        setLaunchIntent(intent);

        // Machine mode uses its own splash layout with the system bars hidden.
        if (SplashActivity.this.isMachineMode()) {
            setContentView(R.layout.activity_splash_machine);
            hideSystemUi();
        } else setContentView(R.layout.activity_splash);

        // The permission check runs last, after the layout is set, so the splash stays visible
        // during the request or the delay.
        checkPermissions();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int i = 0; i < permissions.length; i++) {
                    // grantResults runs parallel to permissions, so index i gives the outcome for
                    // permissions[i].
                    AppLog.d("GRAN", "permis : " + permissions[i] +
                            ", grantResult : " + grantResults[i]);
                }
                // This rechecks the real grant state rather than grantResults. A permission the
                // user refused ends the app instead of asking again, which with "don't ask again"
                // would repeat at once and without end.
                if (!allPermissionsGranted()) {
                    ToastHelper.makeText(this, R.string.PermissionsRequired, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }
                // All permissions are now granted, so the re-entry takes the routing branch rather
                // than asking again.
                proceedWithPermissions();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            isMachineMode();
        }
    }
}
