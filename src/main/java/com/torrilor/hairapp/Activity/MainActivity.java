/*
 * Runs the main customer screen of a hair-colour app and routes the user from it into the camera
 * or manual formulation screens. Start-up runs onCreate, then setupLayout, then a waitForInternet
 * callback into goHome, which calls refreshLayout. refreshLayout takes one of three paths: a
 * registration or single-customer path when isDepositRequired, a background poll for a target
 * connection followed by loadCustomers, or a machine-mode path based on a stored time. Tapping a
 * customer leads to the history fragment or, in manual mode, to ManualActivity. The option dialogs
 * chain showAnalysisOptions, showGreyOptions and showDeviceOptions, store each choice in
 * PreferenceStore, and end in CameraActivity. Selection, transaction and fragment state are kept
 * in fields read across all these paths, and a paused flag blocks activity launches between
 * onPause and the next internet callback.
 */
package com.torrilor.hairapp.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.BluetoothUartController;
import app.debug.DebugHelper;
import app.debug.EmptyDeviceListener;
import app.debug.PreferenceStore;
import app.debug.ScreenState;
import app.debug.SoundPlayer;
import app.device.ConnectionState;

import app.model.DeviceProfile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.BluetoothActivity;
import com.talvatia.activity.JSONActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Fragment.Customer.CustomerHistoryFragment;
import com.torrilor.hairapp.Fragment.Customer.DesignerListFragment;
import com.torrilor.hairapp.Fragment.Register.RegisterFragment;
import com.torrilor.hairapp.adapter.CustomerAdapter;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;

import io.realm.RealmChangeListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also registers as a RealmChangeListener, but onChange is empty, so change notifications have no
 * effect.
 */
public class MainActivity extends BaseConnectActivity
        implements AdapterView.OnItemClickListener, RealmChangeListener<Object> {
    /**
     * This is the customer that the camera and manual flows act on. It is set by a list tap, by
     * showCustomerHistory, or as an "unregistered" placeholder, and goHomeAndReset clears it to
     * null. Being static, it stays set after this instance is destroyed.
     */
    public static Personnel currentCustomer;
    // The running main screen.
    public static MainActivity context;

    /**
     * This is assigned in setupLayout. On tablets, its being GONE is what isOnSplashScreen treats
     * as the splash state, and showSplash and showFragment toggle it.
     */
    View contentLayout;
    @BindView(R.id.search)
    EditText searchView;

    @BindView(R.id.list_customer)
    ListView customerListView;

    /**
     * This is rebuilt in each setupLayout call with -1. It is filled by loadCustomers, or with one
     * customer in deposit mode, and the list positions from onItemClick and lastSelectedCustomer
     * index into it.
     */
    CustomerAdapter customerAdapter;

    @BindView(R.id.cb_alpha)
    RadioButton cbAlpha;
    @BindView(R.id.cb_last)
    RadioButton cbLast;

    @BindView(R.id.no_internet_mode_layout)
    ViewGroup mNoInternetModeLayout;

    /**
     * showCustomerHistory and startHistoryWithoutRegistration both reset this and
     * currentTransaction to null. openTransaction reads both fields and opens nothing when either
     * is still null, because its catch swallows the exception.
     */
    public JSONArray transactionServices;
    public JSONObject currentTransaction;
    /**
     * When this is set, the next onResume internet callback re-opens the history of the last
     * selected customer instead of refreshing the layout. The callback then clears the flag.
     */
    public boolean pendingHistoryRefresh = false;

    public boolean skipScanner = false;
    /**
     * A non-null value means the registration form is the current screen, and onBackPressed uses
     * this to decide what back does.
     */
    public RegisterFragment addCustomerFragment = null;
    /**
     * A non-null value means the history screen is showing. Back, goHomeAndReset and a failed
     * connection poll hide it and set this to null, and the delayed refresh in showCustomerHistory
     * checks it before running.
     */
    public CustomerHistoryFragment customerHistoryFragment = null;
    private Dialog deviceDialog = null;
    /**
     * This is the "Loading" dialog shown before CameraActivity starts. onPause and onResume
     * dismiss it, so it does not stay on screen when the user returns.
     */
    private Dialog loadingDialog = null;

    /**
     * Each Wi-Fi state or network change rechecks the connection, and the receiver only ever marks
     * the formulator disconnected, never connected. setupLayout registers it on every call, so
     * onLanguageChanged and onDestroy unregister it to keep the registrations balanced.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MainActivity.this.isWifiConnected()) {
                MainActivity.this.setFormulatorConnected(false);
            }
        }
    };

    /**
     * This is a position in customerAdapter, or -1 for no selection. The deposit-mode branch of
     * refreshLayout forces it to 0 after putting a single customer in the adapter.
     */
    private int lastSelectedCustomer = -1;
    /**
     * This holds the view id of the chosen option rather than a code. The Next handler translates
     * it into the stored FORMULATION_OPTION number.
     */
    private int selectedAnalysisOption = -1;
    private Dialog analysisOptionsDialog = null;
    private int selectedGreyOption = -1;
    private Dialog greyOptionsDialog = null;
    /**
     * This is non-null only while a customer load is running. loadCustomers skips starting a new
     * load in that case, and onPostExecute clears it.
     */
    private AsyncTask<Void, Integer, JSONArray> loadCustomersTask = null;

    /**
     * While this is true, the next goHomeAndReset consumes it without logging or playing the click
     * sound. onLanguageChanged sets it again so the rebuilt screen goes home silently.
     */
    private boolean initialHomePending = true;
    /**
     * Only onPause sets this. The startActivity overrides read it, and it is cleared in the
     * waitForInternet callbacks, or directly in onResume for the no-internet version.
     */
    private boolean paused = false;
    private boolean customerSelected = false;
    /**
     * This is a one-shot latch that lets repeated taps start CameraActivity only once. onResume
     * re-arms it before the user can tap again.
     */
    private boolean cameraEnabled = true;

    /**
     * This gives anonymous listeners and tasks the activity itself, because inside them "this"
     * refers to the inner object.
     */
    private MainActivity self() {
        return this;
    }

    /**
     * This builds the whole screen and can run again on a language change. ButterKnife.bind must
     * follow setContentView, because it looks up the bound views in the newly inflated layout.
     */
    private void setupLayout() {
        logLocaleStep(0);
        setContentView(R.layout.activity_main);
        logLocaleStep(1);
        ButterKnife.bind(this);

        View connectFormulatorLayout = findViewById(R.id.connect_formulator);
        View administrationOptionsLayout = findViewById(R.id.administration_options);
        // Deposit mode hides the connect, admin and left-panel areas up front, and refreshLayout
        // later decides which form to show.
        if (isDepositRequired()) {
            connectFormulatorLayout.setVisibility(View.GONE);
            administrationOptionsLayout.setVisibility(View.GONE);
            View leftPanel = findViewById(R.id.main_left_pannel);
            leftPanel.setVisibility(View.GONE);
        }
        if (isNoInternetVersion()) {
            showNoInternetMode();
        }

        AppLog.debug("GGG", "isFromMachine() ; " + isMachineMode());
        // In machine mode, connecting a formulator is hidden and a badge is shown instead. Tapping
        // the badge hands control to an external home activity, named by its class, and closes
        // this task.
        if (isMachineMode()) {
            findViewById(R.id.connect_formulator).setVisibility(View.GONE);
            View machineBadge = findViewById(R.id.machine_badge);
            if (machineBadge != null) {
                machineBadge.setVisibility(View.VISIBLE);
                machineBadge.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DebugHelper.logClick(v);
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.setClassName("com.lghnh.colormaster", "com.lghnh.colormaster.activities.HomeActivity");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("BADGE_CLICK", true);
                        startActivity(i);
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so returning does not land back here.
                        finishAffinity();
                    }
                });
                // The count comes from the launch intent's BADGE_COUNT extra and defaults to 0
                // when the extra is missing. onResume refreshes it from JSONActivity.
                int badgeCount = getLaunchIntent().getIntExtra("BADGE_COUNT", 0);
                final TextView machineBadgeText = (TextView) machineBadge.findViewById(R.id.machine_badge_text);
                machineBadgeText.setText("" + badgeCount);
            }
        }
        contentLayout = findViewById(R.id.content_layout);
        // Each keystroke filters the list through the adapter's search. The watcher reads the
        // field when it runs, and on the first layout that field is still null until the adapter
        // is created a few lines below.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                CustomerAdapter customerAdapter = MainActivity.this.customerAdapter;
                if (customerAdapter != null) {
                    customerAdapter.search(sequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        customerAdapter = new CustomerAdapter(this, -1);
        customerListView.setOnItemClickListener(this);
        customerListView.setAdapter(customerAdapter);
        // Scroll state is passed to the adapter's display mode, and while the list moves, image
        // requests for the adapter are cancelled. When scrolling stops, each visible row is
        // rebound with its existing child view. For example, with first 3 and last 7, the count is
        // 5 and children 0 to 4 are rebound as positions 3 to 7.
        customerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                customerAdapter.setDisplayMode(scrollState);
                AppLog.debug("image", "scrollState : " + scrollState);
                if (scrollState == SCROLL_STATE_IDLE) {
                    int first = customerListView.getFirstVisiblePosition();
                    int last = customerListView.getLastVisiblePosition();
                    int count = last - first + 1;
                    for (int i = 0; i < count; i++) {
                        View view = customerListView.getChildAt(i);
                        customerAdapter.getView(first + i, view, null);
                    }
                } else {
                    ImageLoader.cancelRequests(customerAdapter);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        connectFormulatorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugHelper.logClick(v);
                retrySearch();
            }
        });

        administrationOptionsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugHelper.logClick(v);
                showAdminOptions();
            }
        });

        // The receiver listens for both the Wi-Fi radio turning on or off and network connectivity
        // changes, so losing the access point is also caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                goHome();
            }
        });
        findViewById(R.id.btn_use_guide).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                showUseGuide();
            }
        });
    }

    /**
     * Tablets and phones mark the splash differently. On a tablet it is the content layout being
     * GONE, and on a phone it is splash_main being VISIBLE.
     */
    private boolean isOnSplashScreen() {
        if (isTablet()) {
            int visibility = contentLayout.getVisibility();
            return visibility == View.GONE;
        } else {
            int visibility;
            View view = findViewById(R.id.splash_main);
            visibility = view.getVisibility();
            return visibility == View.VISIBLE;
        }
    }
    /**
     * This logs the first configured locale, and setupLayout calls it before and after inflating,
     * so the log shows whether the locale changed in between.
     */
    private void logLocaleStep(int step) {
        AppLog.debug("FFF", step + ", locale : " + getBaseContext().getResources().getConfiguration().getLocales().get(0));
    }

    /**
     * A DesignerListFragment goes into stylist_content when the current layout has that container,
     * and every other fragment replaces R.id.content. The splash is hidden in every case, and on
     * tablets the action bar is hidden only for the registration form.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction tx = null;
        View stylistContent = findViewById(R.id.stylist_content);
        if (stylistContent != null && fragment instanceof DesignerListFragment) {
            stylistContent.setVisibility(View.VISIBLE);
            tx = getSupportFragmentManager().beginTransaction().replace(R.id.stylist_content, fragment);
        } else {
            tx = getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment);
        }
        tx.commit();

        View splashView = findViewById(R.id.splash_main);
        splashView.setVisibility(View.GONE);

        if (isTablet()) {
            View actionBar = findViewById(R.id.action_bar);
            if (actionBar != null) {
                if (fragment instanceof RegisterFragment) {
                    actionBar.setVisibility(View.GONE);
                } else {
                    actionBar.setVisibility(View.VISIBLE);
                }
            }
            // If the layout has no action_bar_logo view, setVisibility throws on the null result,
            // and the catch logs it so the rest of the method still runs.
            try {
                View actionBarLogo = findViewById(R.id.action_bar_logo);
                actionBarLogo.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (contentLayout != null) {
                // With a null fragment, the tablet content area is hidden rather than shown empty.
                if (fragment == null) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each time the dialog opens it defaults to permanent, so a plain Next stores option 0. The
     * four options work as a single choice: a click resets every background and marks only the
     * tapped one red.
     */
    private void showAnalysisOptions() {
        selectedAnalysisOption = R.id.hair_color_option_parmanent;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_formulation_options, null);
        final View optionSemi = dialogView.findViewById(R.id.hair_color_option_semi);
        final View optionDemi = dialogView.findViewById(R.id.hair_color_option_demi);
        final View optionParmanent = dialogView.findViewById(R.id.hair_color_option_parmanent);
        final View optionGray = dialogView.findViewById(R.id.hair_color_option_grey);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
				optionSemi.setBackgroundResource(R.drawable.btn_select);
				optionDemi.setBackgroundResource(R.drawable.btn_select);
				optionParmanent.setBackgroundResource(R.drawable.btn_select);
				optionGray.setBackgroundResource(R.drawable.btn_select);
                selectedAnalysisOption = view.getId();
                view.setBackgroundResource(R.drawable.btn_select_red);
            }
        };
        optionSemi.setOnClickListener(onClickListener);
        optionDemi.setOnClickListener(onClickListener);
        optionParmanent.setOnClickListener(onClickListener);
        optionGray.setOnClickListener(onClickListener);
        analysisOptionsDialog = DebugHelper.createViewDialog(this, dialogView);
        analysisOptionsDialog.findViewById(R.id.btn_dialog_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                // The permanent and grey options both map to 0, semi to 1 and demi to 2. An id
                // matching none of the cases leaves 0.
                int option = 0;
                switch (selectedAnalysisOption) {
                    case R.id.hair_color_option_grey:
                    case R.id.hair_color_option_parmanent:
                        option = 0;
                        break;
                    case R.id.hair_color_option_semi:
                        option = 1;
                        break;
                    case R.id.hair_color_option_demi:
                        option = 2;
                        break;
                }
                PreferenceStore.putInt(MainActivity.this, "FORMULATION_OPTION", option);
                // Only the grey choice goes on to ask for a grey percentage. Every other choice
                // stores GREY_OPTION 0, so a value left from an earlier grey run is not reused.
                if (selectedAnalysisOption == R.id.hair_color_option_grey) {
                    showGreyOptions();
                } else {
                    PreferenceStore.putInt(MainActivity.this, "GREY_OPTION", 0);
                    showDeviceOptions();
                }
                analysisOptionsDialog.dismiss();
            }
        });
        analysisOptionsDialog.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                analysisOptionsDialog.dismiss();
            }
        });
        // In client mode the dialog is shown and then answered by itself: permanent is clicked,
        // then Next. The user goes straight to showDeviceOptions with option 0 and grey 0.
        DialogManager.getInstance().show(analysisOptionsDialog);
        if (PreferenceStore.getString(context, "IS_CLIENT", "NO").equals("YES")) {
            optionParmanent.performClick();
            analysisOptionsDialog.findViewById(R.id.btn_dialog_next).performClick();
        }
    }

    /**
     * This defaults to 100 each time it opens. Next stores GREY_OPTION as 50 or 100 to match the
     * chosen view, then always continues to showDeviceOptions.
     */
    private void showGreyOptions() {
        selectedGreyOption = R.id.grey_100;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_grey_options, null);
        final View option100 = dialogView.findViewById(R.id.grey_100);
        final View option50 = dialogView.findViewById(R.id.grey_50);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                option100.setBackgroundResource(R.drawable.btn_select);
                option50.setBackgroundResource(R.drawable.btn_select);
                selectedGreyOption = view.getId();
                view.setBackgroundResource(R.drawable.btn_select_red);
            }
        };
        option100.setOnClickListener(onClickListener);
        option50.setOnClickListener(onClickListener);
        greyOptionsDialog = DebugHelper.createViewDialog(this, dialogView);
        greyOptionsDialog.findViewById(R.id.btn_dialog_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                switch (selectedGreyOption) {
                    case R.id.grey_50:
                        PreferenceStore.putInt(MainActivity.this, "GREY_OPTION", 50);
                        break;
                    case R.id.grey_100:
                        PreferenceStore.putInt(MainActivity.this, "GREY_OPTION", 100);
                        break;
                }
                showDeviceOptions();
                greyOptionsDialog.dismiss();
            }
        });
        greyOptionsDialog.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugHelper.logClick(view);
                greyOptionsDialog.dismiss();
            }
        });
        DialogManager.getInstance().show(greyOptionsDialog);
    }

    /**
     * The offline layout replaces the customer list and left panel but keeps the admin options. It
     * offers two direct entries: a diagnosis that uses the camera and a manual formulation.
     */
    private void showNoInternetMode() {
        View adminOptionsLayout = findViewById(R.id.administration_options);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        adminOptionsLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.main_left_pannel).setVisibility(View.GONE);
        mNoInternetModeLayout.setVisibility(View.VISIBLE);
        View startDianogis = mNoInternetModeLayout.findViewById(R.id.start_dianogis);
        View startManual = mNoInternetModeLayout.findViewById(R.id.start_manual);
        startDianogis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("CAAA", "mIsEnableCamera : " + cameraEnabled);
                // The latch lets a double tap start only one CameraActivity, because cameraEnabled
                // stays false until onResume.
                if (cameraEnabled) {
                    cameraEnabled = false;
                    DebugHelper.logClick(v);
                    // There is no customer list offline, so a placeholder "unregistered" customer
                    // is built with phone "0", id 1, gender 2 and the current store, matching
                    // startHistoryWithoutRegistration.
                    currentCustomer = new Personnel();
                    currentCustomer.fullName = getString(R.string.UNREGISTER);
                    currentCustomer.phone = "0";
                    currentCustomer.personnelId = 1;
                    currentCustomer.genderId = 2;
                    currentCustomer.storeId = getStoreId();
                    PreferenceStore.putInt(MainActivity.this, "SCANNER_OPTION", 1);
                    Log.v("CAAA", "4");
                    Intent intent = new Intent(self(), CameraActivity.class);
                    intent.putExtra("MODE", 0);
                    startActivity(intent);
                    overridePendingTransition(-1, -1);
                }
            }
        });

        startManual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugHelper.logClick(v);
                Log.v("VV", "2");
                Intent intent = new Intent(self(), ManualActivity.class);
                startActivity(intent);
                overridePendingTransition(-1, -1);
            }
        });
    }

    /**
     * The method clears transaction state first, so a history opened for a new customer never sees
     * the previous customer's transaction. The selected customer's name, phone and id go to the
     * fragment, and the name and phone are also written to preferences.
     */
    private void showCustomerHistory() {
        transactionServices = null;
        currentTransaction = null;
        if (lastSelectedCustomer >= 0) {
            currentCustomer = customerAdapter.getItem(lastSelectedCustomer);
            Bundle bundle = new Bundle();
            bundle.putString("CUSTOMER_NAME", currentCustomer.fullName);
            bundle.putString("CUSTOMER_PHONE", currentCustomer.phone);
            bundle.putString("CUSTOMER_ID", "" + currentCustomer.personnelId);
            PreferenceStore.putString(this, "CUSTOMER_NAME", currentCustomer.fullName);
            PreferenceStore.putString(this, "CUSTOMER_PHONE", currentCustomer.phone);
            customerHistoryFragment = new CustomerHistoryFragment();
            customerHistoryFragment.setArguments(bundle);
            showFragment(customerHistoryFragment);
            // commit() is asynchronous. The 200 ms delay gives the transaction time to run before
            // refreshHistory is called on the new fragment, unless back or home closed the history
            // meanwhile.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (customerHistoryFragment != null) {
                        customerHistoryFragment.refreshHistory();
                    }
                }
            }, 200);
        } else {
            // With no selection, the history fragment gets no arguments but receives the same
            // delayed refresh.
            customerHistoryFragment = new CustomerHistoryFragment();
            showFragment(customerHistoryFragment);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (customerHistoryFragment != null) {
                        customerHistoryFragment.refreshHistory();
                    }
                }
            }, 200);
        }
    }

    /**
     * The list selection is dropped and a placeholder customer is used instead. This path shows
     * the history without the delayed refreshHistory call that showCustomerHistory makes.
     */
    private void startHistoryWithoutRegistration() {
        lastSelectedCustomer = -1;
        transactionServices = null;
        currentTransaction = null;
        currentCustomer = new Personnel();
        currentCustomer.fullName = getString(R.string.UNREGISTER);
        currentCustomer.phone = "0";
        currentCustomer.personnelId = 1;
        currentCustomer.genderId = 2;
        currentCustomer.storeId = getStoreId();
        AppLog.debug("CUS", "startHistoryWithoutRegi, storeId : " + currentCustomer.storeId);
        // The list redraws with lastSelectedCustomer now -1.
        customerAdapter.notifyDataSetChanged();
        findViewById(R.id.continue_without_registering).setBackgroundResource(R.drawable.btn_select_black_red);
        Bundle args = new Bundle();
        args.putString("CUSTOMER_NAME", currentCustomer.fullName);
        args.putString("CUSTOMER_PHONE", currentCustomer.phone);
        args.putString("CUSTOMER_ID", "" + currentCustomer.personnelId);
        PreferenceStore.putString(this, "CUSTOMER_NAME", currentCustomer.fullName);
        PreferenceStore.putString(this, "CUSTOMER_PHONE", currentCustomer.phone);
        customerHistoryFragment = new CustomerHistoryFragment();
        customerHistoryFragment.setArguments(args);
        showFragment(customerHistoryFragment);
    }

    /**
     * The method returns the id of the first camera whose LENS_FACING is back, or null when there
     * is none or the camera service cannot be accessed.
     */
    private String getBackCameraId(CameraManager cameraManager) {
        String[] cameraIdList = null;
        try {
            cameraIdList = cameraManager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing ==  CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            AppLog.error("CAM", e.toString(), e);
        }
        return null;
    }

    /**
     * This mirrors getBackCameraId for the front lens and returns null in the same cases.
     */
    private String getFrontCameraId(CameraManager cameraManager) {
        String[] cameraIdList = null;
        try {
            cameraIdList = cameraManager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing ==  CameraCharacteristics.LENS_FACING_FRONT) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            AppLog.error("CAM", e.toString(), e);
        }
        return null;
    }
    /**
     * The method logs every SurfaceTexture output size with its aspect ratio, front camera first
     * and then back, so 1920 by 1080 logs a ratio of about 1.778. A missing front camera gives a
     * null id, the lookup throws, and the outer catch logs it, so the back camera is skipped as
     * well.
     */
    private void logCameraSizes() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            AppLog.info("CAM", "openCamera E");
            try {
                StreamConfigurationMap map = cameraManager.getCameraCharacteristics(getFrontCameraId(cameraManager))
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                for (Size size: map.getOutputSizes(SurfaceTexture.class)) {
                    AppLog.debug("CAM", "front, width : " + size.getWidth() + ", height : " + size.getHeight() + ", ratio : " + (double)size.getWidth() / size.getHeight());
                }
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(getBackCameraId(cameraManager));
                map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                for (Size size: map.getOutputSizes(SurfaceTexture.class)) {
                    AppLog.debug("CAM", "back, width : " + size.getWidth() + ", height : " + size.getHeight() + ", ratio : " + (double)size.getWidth() / size.getHeight());
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            AppLog.error("CAM", e.toString(), e);
        }
    }
    /**
     * The admin and left panels become visible before the load starts. The check on
     * loadCustomersTask means a call made while a load is running does nothing, and it does not
     * queue another load.
     */
    private void loadCustomers() {
        findViewById(R.id.administration_options).setVisibility(View.VISIBLE);
        findViewById(R.id.main_left_pannel).setVisibility(View.VISIBLE);
        findViewById(R.id.continue_without_registering).setBackgroundResource(R.drawable.btn_select_black_red);
        if (loadCustomersTask == null) {
            loadCustomersTask = new AsyncTask<Void, Integer, JSONArray>() {
                ProgressDialog progressDialog = null;

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(self());
                    progressDialog.setMessage(MainActivity.this.getString(R.string.Waiting));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The dialog is horizontal with a maximum of 0, and it is passed to
                    // PersonnelApi.getCustomers, which may update it during the download.
                    progressDialog.setMax(0);
                    DialogManager.getInstance().show(progressDialog);
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                }

                @Override
                protected JSONArray doInBackground(Void... params) {
                    JSONArray obj;
                    // Any exception from the download is turned into null, so onPostExecute has
                    // one failure signal to handle.
                    try {
                        int storeId = getStoreId();
                        AppLog.debug("RUN", "storeId : " + storeId);
                        obj = PersonnelApi.getCustomers(MainActivity.this, storeId, progressDialog);
                        AppLog.debug("RUN", "obj : " + obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        obj = null;
                    }
                    return obj;
                }

                // Yes retries through refreshLayout, which checks the connection again before
                // reloading. By the time the user taps, loadCustomersTask has already been
                // cleared, so the new load can start.
                private void showRetryDialog() {
                    final String message = getString(R.string.failed_customer);
                    AlertDialog dialog = new AlertDialog.Builder(self()).setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DebugHelper.logDialogButton("retry", message, which);
                                    refreshLayout();
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DebugHelper.logDialogButton("retry", message, which);
                                }
                            }).create();
                    dialog.setCancelable(false);

                    DialogManager.getInstance().show(dialog);
                }

                @Override
                protected void onPostExecute(JSONArray result) {
                    // The progress dialog is dismissed before the result is handled, so the retry
                    // dialog never appears on top of it.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    try {
                        if (result != null) {
                            // The adapter is cleared only once a result exists, so a failed load
                            // keeps the old list. A parse error part-way through leaves the list
                            // cleared and partly filled, skips refresh, and shows the retry
                            // dialog.
                            customerAdapter.clear();
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject customerJson = result.getJSONObject(i);
                                AppLog.debug("HTP", "loop : " + i + ", customer : " + customerJson.toString(4));
                                Personnel customer = new Personnel();
                                customer.parse(customerJson);
                                customerAdapter.add(customer);
                            }
                            customerAdapter.refresh();
                        } else {
                            showRetryDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showRetryDialog();
                    }
                    // This runs after both success and failure, so the next loadCustomers call can
                    // start a new load.
                    loadCustomersTask = null;
                }
            };
            loadCustomersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * With no connected Bluetooth device, no dialog is shown: CameraActivity starts directly with
	 * SCANNER_OPTION 1. Otherwise the user chooses between scanning with the device and selecting
	 * a colour by hand.
	 */
	private void showDeviceOptions() {
        BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();
        final BluetoothDevice device = controller != null ? controller.getConnectedDevice() : null;
		if (device == null) {
			Log.v("CAAA", "1");
			if (cameraEnabled) {
				cameraEnabled = false;
				PreferenceStore.putInt(MainActivity.this, "SCANNER_OPTION", 1);
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("MODE", 0);
				startActivity(intent);
				overridePendingTransition(-1, -1);
			}
			return;
		}
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_device_options, null);
		deviceDialog = DebugHelper.createViewDialog(this, dialogView);
		setupSelectableButtons(dialogView, new View[] {
				dialogView.findViewById(R.id.btn_scan_hair_color),
				dialogView.findViewById(R.id.btn_select_hair_color),
		}, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				DebugHelper.logClick(view);
				DialogManager.getInstance().dismiss();
				Intent intent;
				// The handler reads the chosen button id as an Integer from the dialog view's tag.
				switch((int)dialogView.getTag()) {
					case R.id.btn_scan_hair_color:
						// The connection is checked again at click time because the device can
						// drop while the dialog is open. If it has, a toast is shown and the
						// dialog stays.
						if (ScreenState.getInstance().getBluetoothController().getConnectedDevice() == null) {
							ToastHelper.makeText(MainActivity.this, R.string.Select_device, Toast.LENGTH_SHORT).show();
							break;
						}
						if (deviceDialog != null) {
							deviceDialog.dismiss();
							deviceDialog = null;
						}
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						// The loading dialog covers the gap until CameraActivity appears, and
						// onPause or onResume dismisses it. An earlier loading dialog is dismissed
						// first so two are never stacked.
						loadingDialog = new AlertDialog.Builder(self()).setMessage(R.string.Loading).create();
						DialogManager.getInstance().show(loadingDialog);
						// The message view exists only after the dialog is shown, which is why
						// this lookup follows show.
						TextView textView = (TextView) loadingDialog.findViewById(android.R.id.message);

						if(textView!=null){
							textView.setGravity(Gravity.CENTER);
						}
						// SCANNER_OPTION is 0 for the device scan and 1 for manual selection. The
						// no-device path above and the offline diagnosis also use 1.
						PreferenceStore.putInt(MainActivity.this, "SCANNER_OPTION", 0);
						Log.v("CAAA", "2");
						intent = new Intent(self(), CameraActivity.class);
						intent.putExtra("MODE", 0);
						startActivity(intent);
						overridePendingTransition(-1, -1);
						break;
					case R.id.btn_select_hair_color:
						if (deviceDialog != null) {
							deviceDialog.dismiss();
							deviceDialog = null;
						}
						loadingDialog = new AlertDialog.Builder(self()).setMessage(R.string.Loading).create();
						DialogManager.getInstance().show(loadingDialog);
						textView = (TextView) loadingDialog.findViewById(android.R.id.message);

						if(textView!=null){
							textView.setGravity(Gravity.CENTER);
						}
						PreferenceStore.putInt(MainActivity.this, "SCANNER_OPTION", 1);
						Log.v("CAAA", "3");
						intent = new Intent(self(), CameraActivity.class);
						intent.putExtra("MODE", 0);
						startActivity(intent);
						overridePendingTransition(-1, -1);
						break;
				}

			}
		});
		View closeButton = deviceDialog.findViewById(R.id.btn_dialog_close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DebugHelper.logClick(view);
					deviceDialog.dismiss();
				}
			});
		}
		DialogManager.getInstance().show(deviceDialog);
	}

    @Override
    protected void onAdminClosed() {

    }
    /**
     * The layout is rebuilt in the new language, so the receiver is unregistered first because
     * setupLayout registers it again. initialHomePending keeps the following goHome silent.
     */
    @Override
    protected void onLanguageChanged() {
        unregisterReceiver(wifiReceiver);
        setupLayout();
        initialHomePending = true;
        goHome();
    }
    /**
     * This returns the installed version name, or "" when the package lookup fails. onResume shows
     * it prefixed with "V".
     */
    public String getVersionName() {
        String result = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            result = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * This runs on every onResume. When the state becomes CONNECTION_STATE_BLUETOOTH, it
     * reconnects the controller's current device on the UI thread with profile index -1 and an
     * empty completion callback, and it ignores every other state.
     */
    @Override
    public void registerCameraListener() {
        ScreenState.getInstance().setCameraListener(new EmptyDeviceListener() {
            @Override
            public boolean onStateChanged(final ConnectionState state) {
                AppLog.debug("AP", "bluetoothactivity, state : " + state);
                self().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();
                        switch (state) {
                            case CONNECTION_STATE_BLUETOOTH:
                                BluetoothDevice device = controller.getConnectedDevice();
                                controller.connectDevice(new DeviceProfile(device, -1), new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The listener always returns false, whatever the state.
                return false;
            }

        });
    }
    public void goHome() {
        goHomeAndReset(true);
    }

    /**
     * The method always clears the selection, the transaction and the static customer. In the
     * no-internet version it stops there. Otherwise it reruns refreshLayout, and outside deposit
     * mode it also hides the history and shows the splash.
     */
    public void goHomeAndReset(boolean playSound) {
        if (initialHomePending) {
            initialHomePending = false;
        } else {
            DebugHelper.log("goHome");
            if (playSound) {
                SoundPlayer.playClick();
            }
        }
        lastSelectedCustomer = -1;
        currentTransaction = null;
        currentCustomer = null;
        if (!isNoInternetVersion()) {
            refreshLayout();
            Log.d("hi","lokk");
            if (!isDepositRequired()) {
                if (customerHistoryFragment != null) {
                    // commitAllowingStateLoss is used because this can run from callbacks after
                    // the activity's state has been saved, where a plain commit would throw.
                    getSupportFragmentManager().beginTransaction().hide(customerHistoryFragment)
                            .commitAllowingStateLoss();
                    customerHistoryFragment = null;
                }
                showSplash();
            }
        }
    }


    public boolean isCustomerSelected() {
        return customerSelected;
    }

    public boolean isPhoneLayout() {
        return isSmallScreenDevice();
    }

    // Tablets run in landscape and phones in portrait (DeviceUtils.onCreate).
    public boolean isLandscape() {
        return !isSmallScreenDevice();
    }

    public boolean isClientMode() {
        return PreferenceStore.getString(this, "IS_CLIENT", "NO").equals("YES");
    }

    // On the phone layout the formulation is a step of its own, so offline it opens directly.
    public boolean isFormulationDirect() {
        return isPhoneLayout();
    }

    /**
     * This switches between the offline and online layouts. The online path restores every panel
     * that showNoInternetMode hid, then goes home without the click sound.
     */
    public void onSetupComplete() {
        PreferenceStore.getAccessUrl(this);
        View connectFormulatorLayout = findViewById(R.id.connect_formulator);
        View administrationOptionsLayout = findViewById(R.id.administration_options);
        if (isNoInternetVersion()) {
            showNoInternetMode();
        } else {
            mNoInternetModeLayout.setVisibility(View.GONE);
            findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
            connectFormulatorLayout.setVisibility(View.VISIBLE);
            administrationOptionsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.main_left_pannel).setVisibility(View.VISIBLE);
            goHomeAndReset(false);
        }
    }

    /**
     * Deposit mode shows either the registration form or the stored person's history. The
     * non-machine online path polls for a target in the background before loading customers.
     * Machine mode decides from the stored LEGAL_CONSENT_STATUS value whether to ask for
     * registration.
     */
    public void refreshLayout() {
        View rightLayout = findViewById(R.id.main_left_pannel);
        View connectFormulatorLayout = findViewById(R.id.connect_formulator);
        View administrationOptionsLayout = findViewById(R.id.administration_options);
        if (isDepositRequired()) {
            rightLayout.setVisibility(View.GONE);
            connectFormulatorLayout.setVisibility(View.GONE);
            administrationOptionsLayout.setVisibility(View.GONE);
            // A null here means no personal info is stored yet, so registration is required.
            // Otherwise the stored record becomes the only list entry, with storeId forced to 1,
            // and it is opened at position 0.
            JSONObject customer = getPersonalInfo();
            if (customer == null) {
                DebugHelper.logViewClick(findViewById(R.id.btn_add), false);
				addCustomerFragment = new RegisterFragment();
				showFragment(addCustomerFragment);
            } else {
                Personnel personnel = new Personnel();
                personnel.parse(customer);
                personnel.storeId = 1;
                customerAdapter.clear();
                customerAdapter.add(personnel);
                lastSelectedCustomer = 0;
                showCustomerHistory();
            }
        } else {
            if (!isMachineMode()) {
                new AsyncTask<Void, Integer, Boolean>() {
                    ProgressDialog progressDialog = null;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(self());
                        progressDialog.setMessage(MainActivity.this.getString(R.string.Waiting));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // The bar has 10 steps, one per poll. Attempt i reports progress i + 1, so
                        // the third failed attempt shows 3 of 10.
                        progressDialog.setMax(10);
                        DialogManager.getInstance().show(progressDialog);
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                        if (progressDialog != null) {
                            progressDialog.setProgress(progress[0] + 1);
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        TargetConnection conn = null;
                        // All ten getTarget calls run, and the loop sleeps 1 s only after a null
                        // result. conn therefore holds the tenth result, and ten nulls take about
                        // 10 s in total.
                        for (int i = 0; i < 10; i++) {
                            conn = getTarget();
                            Log.v("CAA", "getTargetServer() : " + conn);
                            if (conn == null) {
                                publishProgress(i);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (conn == null) {
                            // When PROMOTION_VERSION is "YES", a missing connection still counts
                            // as success, so customers are loaded anyway.
                            if (PreferenceStore.getString(context, "PROMOTION_VERSION", "NO")
                                    .equals("YES")) {
                                return true;
                            }
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        View left = findViewById(R.id.main_left_pannel);
                        View connect = findViewById(R.id.connect_formulator);
                        // On failure the left panel is hidden, any open history is dropped, and
                        // the splash is shown, with the tablet content area made visible. The
                        // connect button stays visible for a retry.
                        if (success != null && success) {
                            left.setVisibility(View.VISIBLE);
                            connect.setVisibility(View.VISIBLE);
                            loadCustomers();
                        } else {
                            left.setVisibility(View.GONE);
                            if (customerHistoryFragment != null) {
                                getSupportFragmentManager().beginTransaction().hide(customerHistoryFragment)
                                        .commitAllowingStateLoss();
                                customerHistoryFragment = null;
                            }
                            if (isTablet()) {
                                contentLayout.setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.splash_main).setVisibility(View.VISIBLE);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Both values are treated as seconds. With nothing stored, the default 0 makes the
                // difference larger than 3600, so registration is always requested. For example, a
                // stored 1000 and a current 4700 give 3700, which is more than 3600, so
                // registration is requested.
                long currentTime = System.currentTimeMillis() / 1000;
                long legalConsentTimeMillis = PreferenceStore.getLong(self(), "LEGAL_CONSENT_STATUS", 0);

                if (currentTime - legalConsentTimeMillis > 60 * 60) {
                    // The 2 s delay lets the screen settle before the registration form replaces
                    // it. Customers still load meanwhile, because loadCustomers runs on both
                    // branches.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.main_left_pannel).setVisibility(View.GONE);
                            findViewById(R.id.connect_formulator).setVisibility(View.GONE);
                            addCustomerFragment = new RegisterFragment();
                            showFragment(addCustomerFragment);
                        }
                    }, 2000);
                } else {
                    rightLayout.setVisibility(View.VISIBLE);
                    connectFormulatorLayout.setVisibility(View.GONE);
                }
                loadCustomers();
            }
        }
    }

    /**
     * A single service whose COLOR_CODE starts with "M" reopens in ManualActivity with that code.
     * Anything else reopens in CameraActivity in mode 1, given the transaction's
     * FK_PERSONNEL_FILE_ID as IMAGE_URL. Missing keys or null fields end in the catch, and nothing
     * opens.
     */
    public void openTransaction() {
        try {
            AppLog.debug("RR", "currentTransactionServices.length() : " + transactionServices.length());
            if (transactionServices.length() == 1) {
                JSONObject item = transactionServices.getJSONObject(0);
                AppLog.debug("RR", "item : " + item.toString(4));
                if (item.getString("COLOR_CODE").startsWith("M")) {
                    Intent intent = new Intent(self(), ManualActivity.class);
                    intent.putExtra("MODE", 1);
                    intent.putExtra("COLOR_CODE", item.getString("COLOR_CODE"));
                    startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent(self(), CameraActivity.class);
            intent.putExtra("MODE", 1);
            intent.putExtra("IMAGE_URL", currentTransaction.getInt("FK_PERSONNEL_FILE_ID"));
            startActivity(intent);
            overridePendingTransition(-1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onChange(Object value) {

	}

	/**
	 * The registration form can be opened at any time from the add button, replacing the current
	 * content fragment.
	 */
	@OnClick(R.id.btn_add)
    public void addCustomerAction() {
        DebugHelper.logClick(findViewById(R.id.btn_add));
        addCustomerFragment = new RegisterFragment();
        showFragment(addCustomerFragment);
    }

    /**
     * Any touch anywhere hides the soft keyboard before the event is dispatched, so tapping the
     * list or a button also closes the search keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * On a tablet, the content area is hidden and the logo and action bar act as the splash. If
     * the layout has no action bar, it returns after hiding the content. On a phone, splash_main
     * is shown.
     */
    public void showSplash() {
        View splashView = null;
        if (isTablet()) {
            contentLayout.setVisibility(View.GONE);
            View actionBarLogo = findViewById(R.id.action_bar_logo);
            actionBarLogo.setVisibility(View.VISIBLE);
            splashView = findViewById(R.id.action_bar);
            if (splashView == null) {
                return;
            }
        } else {
            splashView = findViewById(R.id.splash_main);
        }
        splashView.setVisibility(View.VISIBLE);
    }

    /**
     * This stores ANALYSIS_TYPE 0 before the dialog chain starts, so later screens see it even
     * when the user closes the first dialog.
     */
    public void chooseAnalysisType() {
        PreferenceStore.putInt(this, "ANALYSIS_TYPE", 0);

        showAnalysisOptions();
    }

    public void openManualActivity() {
        Intent intent = new Intent(this, ManualActivity.class);
        startActivity(intent);
    }

    /**
     * Only request code 12938 with RESULT_OK reopens the admin options. Every other result is left
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 12938 && resultCode == RESULT_OK) {
            showAdminOptions();
        }
    }

    /**
     * On the splash screen, machine mode also starts the external home activity, and then the
     * default back runs. With history open in deposit mode, result code 2 is set before the
     * default back. Every other case returns early.
     */
    @Override
    public void onBackPressed() {
        if (isOnSplashScreen()) {
            if (isMachineMode()) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.lghnh.colormaster", "com.lghnh.colormaster.activities.HomeActivity");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("BADGE_CLICK", true);
                startActivity(i);
            }
        } else if (customerHistoryFragment != null) {
            if (!isDepositRequired()) {
                showSplash();
                getSupportFragmentManager().beginTransaction().hide(customerHistoryFragment).commit();
                customerHistoryFragment = null;
                lastSelectedCustomer = -1;
                return;
            }
            setResult(2);
        } else {
            // In deposit mode the click sounds but the registration form stays, so the user cannot
            // back out of it. Back with no fragment open does nothing.
            if (addCustomerFragment != null) {
                boolean isDepositRequired = isDepositRequired();
                SoundPlayer.playClick();
                if (isDepositRequired) {
                    return;
                }
                showSplash();
                getSupportFragmentManager().beginTransaction().hide(addCustomerFragment).commit();
                addCustomerFragment = null;
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * These act as a pair of exclusive sort choices. alpha sorts with mode 1 and unchecks last,
     * last sorts with mode 0 and unchecks alpha, and a click that leaves the button unchecked
     * changes nothing.
     */
    @OnClick({R.id.cb_last, R.id.cb_alpha})
    public void onCheckboxClicked(View view) {
        DebugHelper.logClick(view);
        boolean checked = ((AppCompatRadioButton) view).isChecked();
        if (checked) {
            // Check which checkbox was clicked
            if (view.getId() == R.id.cb_alpha) {
                cbLast.setChecked(false);
                customerAdapter.sortCustomers(1);
            } else if (view.getId() == R.id.cb_last) {
                cbAlpha.setChecked(false);
                customerAdapter.sortCustomers(0);
            }
        }
    }

    /**
     * This dispatches by view id. The refresh button goes home without the click sound.
     */
    public void onClick(View view) {
        DebugHelper.logClick(view);

        switch (view.getId()) {
            case R.id.connect_bluetooth:
                startActivity(new Intent(this, BluetoothActivity.class));
                break;
            case R.id.continue_without_registering:
                startHistoryWithoutRegistration();
                break;
            case R.id.home_btn_refresh:
                goHomeAndReset(false);
                break;
        }
    }

    /**
     * Camera set-up and Bluetooth enabling happen before the layout. The first goHome waits for
     * the internet and also clears paused, unless this is the no-internet version, where
     * setupLayout already shows the offline screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugHelper.startPing(getApplicationContext());
        AppLog.debug("RUN", "hasDispensorApp() : " + hasDispensorApp());
        if (hasDispensorApp()) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    AppLog.debug("RUN", "key : " + key + ", value : " + intent.getExtras().get(key));
                }
            }
            // A launch that arrives without STORE_ID reuses LAST_STORE_ID, but only when that
            // value is positive. The default -1 or 0 leaves the extra absent.
            if (!intent.hasExtra("STORE_ID")) {
                int storeId = PreferenceStore.getInt(this, "LAST_STORE_ID", -1);
                if (storeId > 0) {
                    intent.putExtra("STORE_ID", storeId);
                }
            }
            setLaunchIntent(intent);
        }
        DebugHelper.setContext(getApplicationContext());
        logCameraSizes();
        initCamera();
        // context must be set before setupLayout, because preference lookups elsewhere in this
        // class read from it.
        context = this;
        AppLog.debug("OK", "call connectCamera");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on only when it is off or turning off. A null adapter means the
        // device has no Bluetooth, and then it is skipped.
        if(adapter != null && (adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || adapter.getState() == BluetoothAdapter.STATE_OFF)) {
            adapter.enable();
        }
        setupLayout();
        if (!isNoInternetVersion()) {
            waitForInternet(new Runnable() {
                @Override
                public void run() {
                    goHome();
                    paused = false;
                }
            });
        }
    }

    /**
     * This undoes what onCreate and setupLayout started: the ping, the target connection, the
     * camera and the Wi-Fi receiver registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugHelper.stopPing();
        clearTarget();
        disconnectCamera();
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // Only the id, type, file and store columns that are present are copied into the log
            // entry, and a failure here is logged without stopping the selection.
            JSONObject item = customerAdapter.getItem(position).getJson();
            JSONObject json = new JSONObject();
            String[] columns = new String[] {
                    "PK_PERSONNEL_ID",
                    "FK_PERSONNEL_TYPE_ID",
                    "FK_PERSONNEL_FILE_ID",
                    "PERSONNEL_TYPE",
                    "FK_STORE_ID",
            };
            for (String column:columns) {
                if (item.has(column)) {
                    json.put(column, item.getString(column));
                }
            }
            DebugHelper.logItem(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.continue_without_registering).setBackgroundResource(R.drawable.btn_select_black_red);
        lastSelectedCustomer = position;
        // In manual mode, the tap selects the customer and opens ManualActivity when no
        // transaction is pending. Otherwise the customer's history is shown, and customerSelected
        // stays false.
        if (isManualMode()) {
            customerSelected = true;
            // lastSelectedCustomer was just set to the tapped list position, so the first clause holds
            // and currentCustomer is always replaced here.
            if (lastSelectedCustomer != -1 || currentCustomer == null
                    || currentCustomer.personnelId != 0) {
                currentCustomer = customerAdapter.getItem(lastSelectedCustomer);
            }
            if (currentTransaction == null) {
                // The check repeats isManualMode inside the manual-mode branch, so the test is
                // false whenever that value has not changed and the manual activity opens.
                if (!isManualMode() && !skipScanner) {
                    chooseAnalysisType();
                } else {
                    openManualActivity();
                }
            }
        } else {
            customerSelected = false;
            customerAdapter.notifyDataSetChanged();
            showCustomerHistory();
        }
    }
    /**
     * Setting paused here blocks startActivity from now on. The loading dialog is dismissed so it
     * is not left over the next screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Once onPause has run, every startActivity call is silently dropped until a
        // waitForInternet callback clears paused (the no-internet version, which has no such
        // callback, clears it in onResume). Launches between onResume and that callback
        // are lost too, not queued.
        if (paused) {
            return;
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // This applies the same paused gate as startActivity. A request made while paused never
        // starts, so onActivityResult never fires for it.
        if (paused) {
            return;
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The camera latch is re-armed before super.onResume. The internet callback then decides
     * between re-showing history, refreshing a paused screen, or doing nothing, and it unblocks
     * launches.
     */
    @Override
    public void onResume() {
        cameraEnabled = true;
        super.onResume();
        if (isNoInternetVersion()) paused = false;
        waitForInternet(new Runnable() {
            @Override
            public void run() {
                Log.v("CAA", "mIsPaused : " + paused);
                // pendingHistoryRefresh takes precedence over the paused refresh. Both flags are
                // cleared afterwards, so each resume handles at most one of the two paths.
                if (pendingHistoryRefresh) {
                    AppLog.debug("NEW", "customerHistoryFragment : " + customerHistoryFragment
                            + ", mLastSelectedUser : " + lastSelectedCustomer);
                    // History is re-shown only when a history fragment is still open and a list
                    // position is selected, so the placeholder customer path is not re-shown here.
                    if (customerHistoryFragment != null && lastSelectedCustomer >= 0) {
                        showCustomerHistory();
                    }
                } else if (paused) {
                    refreshLayout();
                }
                pendingHistoryRefresh = false;
                // Clearing paused here, rather than in onResume itself, keeps activity launches
                // blocked until the internet check calls back.
                paused = false;
            }
        });
        customerSelected = false;
        registerCameraListener();
        // The version label and the badge count are refreshed on every resume. The badge is
        // updated only in machine mode and only when the layout has the badge text view.
        TextView view = (TextView) findViewById(R.id.version);
        view.setText("V" + getVersionName());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (isMachineMode()) {
            int badgeCount = JSONActivity.getBadgeCount();
            final TextView machineBadgeText = (TextView) findViewById(R.id.machine_badge_text);
            if (machineBadgeText != null) {
                machineBadgeText.setText("" + badgeCount);
            }
        }
    }
}
