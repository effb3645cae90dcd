/*
 * Runs the first-launch setup wizard as a series of steps, each replacing the content of
 * parentLayout: language choice, then the store step (client shortcut or store verification), then
 * picking a stylist checked by phone number, then the legal agreement. showLanguageStep must run
 * first, because it calls setContentView and looks up parentLayout, which every later step clears
 * and refills through setStepView. Steps pass state through fields: connectToServer records the
 * picked store in selectedStore, the store step checks company, store and PIN entries against it
 * on a background task, and the stylist dialog's JSON result lands in storeInfo for the phone
 * check. The isClient flag, changed by SwitchModeListener and ConfirmSwitchListener, decides
 * whether the store step jumps straight into MainActivity. The legal step hands selectedStore to
 * the base class's connection logic, and onServerSelected closes the wizard with RESULT_OK.
 */
package com.torrilor.hairapp.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.talvatia.activity.BaseConnectActivity;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Fragment.Customer.DesignerDialogFragment;
import com.torrilor.hairapp.callback.ResultCallback;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;

import org.json.JSONObject;

public class InitActivity extends BaseConnectActivity {
    private ViewGroup parentLayout = null;
    /**
     * One-element array shared by reference with SwitchModeListener and ConfirmSwitchListener,
     * which write element 0. It starts false, and while it is false showStoreStep saves IS_CLIENT
     * as YES and clicks through the client path by itself.
     */
    final boolean isClient[] = {false};

    /**
     * Store recorded by connectToServer; the store verification reads its storeId, the designer
     * dialog is opened for it, and the legal step connects to it. It stays null until a store is
     * picked.
     */
    private ServerInfo selectedStore = null;
    /**
     * Designer record returned by the designer dialog, or null after an empty result; the stylist
     * step's phone check reads its PHONE value.
     */
    private JSONObject storeInfo = null;


    /**
     * Third of four steps: the user picks a designer of the selected store and must type that
     * designer's phone number to reach the legal step. Next starts disabled and is enabled only
     * once the dialog returns a non-empty result.
     */
    private void showStylistStep(){
        updateStepGuide(0x3, 4);
        parentLayout.removeAllViews();
        final View layout = getLayoutInflater().inflate(R.layout.input_designer_information_layout, null);
        setStepView(layout);
        layout.findViewById(R.id.btn_select_stylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);

                // This step is reached only after a store verification that itself read
                // selectedStore, so storeId is available here.
                final DesignerDialogFragment dialog = new DesignerDialogFragment(selectedStore.storeId);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so repeated taps do not stack two designer lists.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                dialog.show(ft, "dialog");
                // The listener is attached after show(); the result string is either empty (no
                // designer chosen) or the designer record as JSON text.
                dialog.setListener(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            Button nextButton = (Button) layout.findViewById(R.id.btn_dialog_next);
                            if (TextUtils.isEmpty(result)) {
                                storeInfo = null;
                                DebugHelper.setButtonState(nextButton, false);
                            } else {
                                // If parsing fails, storeInfo keeps its old value; if a name key
                                // is missing, the new storeInfo and the enabled Next remain but
                                // the catch below skips the dismissal.
                                storeInfo = new JSONObject(result);
                                DebugHelper.setButtonState(nextButton, true);
                                ((TextView) findViewById(R.id.tv_stylist_name)).setText(storeInfo.getString("LAST_NAME") + " " + storeInfo.getString("FIRST_NAME"));
                            }
                            // Closes the designer dialog once its result is handled, finding it
                            // again under the same tag.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);
                            prev.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        layout.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // Close goes back to the store step, which inflates a fresh layout and keeps none
                // of the earlier form input.
                showStoreStep();
            }
        });

        Button nextButton = (Button) layout.findViewById(R.id.btn_dialog_next);
        // Next stays disabled until the dialog listener above receives a designer.
        DebugHelper.setButtonState(nextButton, false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);

                EditText ed = (EditText) layout.findViewById(R.id.et_phone_number);
                String phoneNumber = ed.getText().toString();
                boolean equal = false;
                try {
                    // Non-digits are stripped only from the stored phone, not from the typed text,
                    // so the input must be digits alone: a stored "555-0100" becomes "5550100" and
                    // matches only that exact input. A null storeInfo or a missing PHONE key
                    // throws, is caught, and leaves equal false, which shows the wrong-phone
                    // toast.
                    equal = storeInfo.getString("PHONE").replaceAll("[^0-9]", "").equals(phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!equal) {
                    ToastHelper.makeText(InitActivity.this, R.string.WrongPhoneNumber, Toast.LENGTH_SHORT).show();
                } else {
                    showLegalStep();
                }
            }
        });

    }


    /**
     * Second step: offers a client path and a stylist path, where the stylist path checks company,
     * store number and PIN against the store picked with the machine button. Both checkboxes are
     * hidden, so the client path is entered through performClick at the end of this method; when
     * isClient[0] is true neither is clicked, clientCheck stays unchecked, and Next runs the
     * stylist verification.
     */
    private void showStoreStep(){
        // 4가지 step 설정
        updateStepGuide(0x2, 4);

        parentLayout.removeAllViews();
        final View layout = getLayoutInflater().inflate(R.layout.input_store_information_layout, null);
        setStepView(layout);

        // The client name field starts disabled and greyed, because the stylist layout is the
        // default until clientCheck is clicked.
        layout.findViewById(R.id.et_client_name).setEnabled(false);
        layout.findViewById(R.id.et_client_name).setBackgroundColor(getColor(android.R.color.darker_gray));
        ((TextView) layout.findViewById(R.id.tv_client_name_title)).setTextColor(getColor(android.R.color.darker_gray));

        final CheckBox stylistCheck = (CheckBox) layout.findViewById(R.id.init_group_stylist);
        final CheckBox clientCheck = (CheckBox) layout.findViewById(R.id.init_group_client);
        final TextView clientName = (TextView) layout.findViewById(R.id.et_client_name);
        final Button nextButton = (Button) layout.findViewById(R.id.btn_dialog_next);

        stylistCheck.setVisibility(View.GONE);
        clientCheck.setVisibility(View.GONE);

        // Switches to the four-step stylist path: the client name is greyed out and the store
        // fields are enabled and whitened. Next is enabled only if a store is already in
        // selectedStore, and that update is skipped when tv_machine_name is absent.
        stylistCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStepGuide(0x2, 4);
                stepSelection(false);
                DebugHelper.logClick(v);
                TextView tv = ((TextView) layout.findViewById(R.id.tv_machine_name));
                if (tv != null) {
                    if (selectedStore != null) {
                        DebugHelper.setButtonState(nextButton, true);
                    } else {
                        DebugHelper.setButtonState(nextButton, false);
                    }
                }
                clientCheck.setChecked(false);

                clientName.setEnabled(false);
                clientName.setBackgroundColor(getColor(android.R.color.darker_gray));
                ((TextView) layout.findViewById(R.id.tv_client_name_title)).setTextColor(getColor(android.R.color.darker_gray));

                ((TextView) layout.findViewById(R.id.tv_pin_title)).setTextColor(getColor(android.R.color.white));

                layout.findViewById(R.id.btn_select_machine).setEnabled(true);
                layout.findViewById(R.id.et_initialize_company).setEnabled(true);
                layout.findViewById(R.id.et_initialize_store).setEnabled(true);
                layout.findViewById(R.id.et_pin).setEnabled(true);

                ((TextView) layout.findViewById(R.id.input_store_legal)).setTextColor(getColor(android.R.color.white));
                ((TextView) layout.findViewById(R.id.tv_initialize_company_title)).setTextColor(getColor(android.R.color.white));
                ((TextView) layout.findViewById(R.id.tv_initialize_store_title)).setTextColor(getColor(android.R.color.white));
                ((TextView) layout.findViewById(R.id.tv_machine_name_title)).setTextColor(getColor(android.R.color.white));
                ((TextView) layout.findViewById(R.id.tv_pin_title)).setTextColor(getColor(android.R.color.white));
                ((Button) layout.findViewById(R.id.btn_select_machine)).setTextColor(getColor(android.R.color.white));
                layout.findViewById(R.id.tv_machine_name).setBackgroundColor(getColor(android.R.color.white));
                layout.findViewById(R.id.et_initialize_company).setBackgroundColor(getColor(android.R.color.white));
                layout.findViewById(R.id.et_initialize_store).setBackgroundColor(getColor(android.R.color.white));
                layout.findViewById(R.id.et_pin).setBackgroundColor(getColor(android.R.color.white));

                stylistCheck.setChecked(true);
            }
        });
        // Switches to the two-step client path: the guide shrinks to two steps, the store fields
        // are disabled and greyed, and Next is enabled at once, even with an empty client name.
        clientCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStepGuide(0x2, 2);
                stepSelection(true);
                DebugHelper.setButtonState(nextButton, true);
                DebugHelper.logClick(v);
                stylistCheck.setChecked(false);

                clientName.setEnabled(true);
                clientName.setBackgroundColor(getColor(android.R.color.white));
                ((TextView) layout.findViewById(R.id.tv_client_name_title)).setTextColor(getColor(android.R.color.white));

                layout.findViewById(R.id.btn_select_machine).setEnabled(false);
                layout.findViewById(R.id.et_initialize_company).setEnabled(false);
                layout.findViewById(R.id.et_initialize_store).setEnabled(false);
                layout.findViewById(R.id.et_pin).setEnabled(false);

                ((TextView) layout.findViewById(R.id.input_store_legal)).setTextColor(getColor(android.R.color.darker_gray));
                ((TextView) layout.findViewById(R.id.tv_initialize_company_title)).setTextColor(getColor(android.R.color.darker_gray));
                ((TextView) layout.findViewById(R.id.tv_initialize_store_title)).setTextColor(getColor(android.R.color.darker_gray));
                ((TextView) layout.findViewById(R.id.tv_machine_name_title)).setTextColor(getColor(android.R.color.darker_gray));
                ((TextView) layout.findViewById(R.id.tv_pin_title)).setTextColor(getColor(android.R.color.darker_gray));
                ((Button) layout.findViewById(R.id.btn_select_machine)).setTextColor(getColor(android.R.color.darker_gray));
                layout.findViewById(R.id.tv_machine_name).setBackgroundColor(getColor(android.R.color.darker_gray));
                layout.findViewById(R.id.et_initialize_company).setBackgroundColor(getColor(android.R.color.darker_gray));
                layout.findViewById(R.id.et_initialize_store).setBackgroundColor(getColor(android.R.color.darker_gray));
                layout.findViewById(R.id.et_pin).setBackgroundColor(getColor(android.R.color.darker_gray));

                clientCheck.setChecked(true);

                String name = clientName.getText().toString();
                // The name is read only for this log line; nothing here requires it to be
                // non-empty.
                AppLog.d("CC", "isChecked : " + clientCheck.isChecked() + ", name.len : " + name.length());
                DebugHelper.setButtonState(nextButton, true);
            }
        });
        // A company value of "0000" turns the form into promotion mode instead of searching: Next
        // is enabled and every field but the store id is hidden and relabelled. Any other value
        // logs the click and calls retrySearch; the connectToServer override below is what fills
        // tv_machine_name and selectedStore.
        layout.findViewById(R.id.btn_select_machine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 전체 스토어의 이름이 0000 일 경우 이벤트용 아이디 이기 때문에 다른 동작이 필요함
                String company = ((EditText) layout.findViewById(R.id.et_initialize_company)).getText().toString();
                if(company.equals("0000")){
                    DebugHelper.setButtonState(nextButton, true);
                    // These lookups use the activity's views rather than layout; they find the
                    // same views because setStepView has already added layout to parentLayout.
                    findViewById(R.id.tv_initialize_company_title).setVisibility(View.GONE);
                    findViewById(R.id.et_initialize_company).setVisibility(View.GONE);
                    findViewById(R.id.tv_machine_name_title).setVisibility(View.GONE);
                    findViewById(R.id.tv_machine_name).setVisibility(View.GONE);
                    findViewById(R.id.btn_select_machine).setVisibility(View.GONE);
                    findViewById(R.id.tv_pin_title).setVisibility(View.GONE);
                    findViewById(R.id.et_pin).setVisibility(View.GONE);
                    ((TextView) layout.findViewById(R.id.tv_initialize_store_title)).setText("PROMOTION STORE ID");
                    ((TextView) layout.findViewById(R.id.input_store_legal)).setText("Enter PROMOTION STORE ID and press NEXT to automatically close the app. Then please restart the app.");
                }else{
                    DebugHelper.logClick(v);
                    retrySearch();
                }
            }
        });

        layout.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                showLanguageStep();
            }
        });


        // Next starts disabled; the checkbox handlers, the promotion branch and connectToServer
        // enable it.
        DebugHelper.setButtonState(nextButton, false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // Client path: store id 1 is set, the typed name is kept under
                // PERSONNEL_USER_NAME, and MainActivity opens with request code 3333, which
                // onActivityResult watches for.
                if (clientCheck.isChecked()) { //사용자 -> 클라이언트
                    setStoreId(1);
                    String name = clientName.getText().toString();
                    PreferenceStore.putString(InitActivity.this, "PERSONNEL_USER_NAME", name);
                    startActivityForResult(new Intent(InitActivity.this, MainActivity.class), 3333);
                } else {
                    EditText companyText = (EditText) layout.findViewById(R.id.et_initialize_company);
                    EditText storeText = (EditText) layout.findViewById(R.id.et_initialize_store);
                    EditText pinText = (EditText) layout.findViewById(R.id.et_pin);

                    // 전체 스토어의 이름이 0000 일 경우 이벤트용 아이디 이기 때문에 다른 동작이 필요함
                    String company = ((EditText) layout.findViewById(R.id.et_initialize_company)).getText().toString();
                    // Promotion path: the store field must parse as an int. For example "42" saves
                    // PROMOTION_VERSION as YES and store id 42, while "4a" only shows the
                    // incorrect-store toast and returns. After saving, the process ends at once,
                    // so nothing below runs; the on-screen text asks the user to restart.
                    if(company.equals("0000")){
                        int promotionStoreId;
                        try {
                            promotionStoreId = Integer.parseInt(storeText.getText().toString());
                        } catch (NumberFormatException e) {
                            ToastHelper.makeText(InitActivity.this, R.string.IncorrectStoreInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PreferenceStore.putString(InitActivity.this, "PROMOTION_VERSION", "YES");
                        setStoreId(promotionStoreId);
                        // 프로세스 강제 종료
                        System.exit(0);
                    }

                    // The stylist path resets the store id to -1 before the check starts, whatever
                    // the check's result.
                    setStoreId(-1);
                    // The check runs on the shared thread pool to keep the server call off the UI
                    // thread. The three entries are passed in company, store, PIN order and read
                    // back by position in doInBackground.
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog();
                        }

                        @Override
                        protected Boolean doInBackground (final String...strings){
                            String companyNameCompare = strings[0];
                            String storeNameCompare = strings[1];
                            String pinCompare = strings[2];
                            boolean result = false;
                            // This local storeInfo shadows the field, so the fetched store record
                            // never replaces the designer record kept there. The progress dialog
                            // is handed to the API call.
                            JSONObject storeInfo = PersonnelApi.getStore(InitActivity.this, selectedStore.storeId, getProgressDialog());
                            AppLog.d("PIN", "storeId: " + selectedStore.storeId);
                            AppLog.d("PIN", "storeInfo loaded : " + (storeInfo != null));
                            if (storeInfo != null) {
                                try {
                                    // Server values are ints turned into decimal strings, and the
                                    // typed text must equal them exactly: a stored STORE_NUMBER of
                                    // 7 matches "7" but not "07" or " 7". A missing key or a
                                    // non-int value throws, is caught, and the result stays false.
                                    String companyNameCheck = "" + storeInfo.getInt("COMPANY_NUMBER");
                                    String storeNameCheck = "" + storeInfo.getInt("STORE_NUMBER");
                                    String pinCheck = "" + storeInfo.getInt("PIN");
                                    AppLog.d("COM", "companyNameCompare : " + companyNameCheck + ", companyName : " + companyNameCompare);
                                    AppLog.d("COM", "storeNameCompare : " + storeNameCheck + ", storeName : " + storeNameCompare);
                                    AppLog.d("COM", "pinMatch : " + pinCompare.equals(pinCheck));
                                    if (companyNameCompare.equals(companyNameCheck) && storeNameCompare.equals(storeNameCheck) && pinCompare.equals(pinCheck)) {
                                        result = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute (Boolean isCorrect){
                            dismissProgressDialog();
                            // The null test guards the unboxing; only true moves on to the stylist
                            // step, and anything else shows the incorrect-store toast.
                            if (isCorrect != null && isCorrect) {
                                showStylistStep();
                            } else {
                                ToastHelper.makeText(InitActivity.this, R.string.IncorrectStoreInfo, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, companyText.getText().toString(), storeText.getText().toString(), pinText.getText().toString());
                }
            }
        });

        // 강제로 클라이언트 모드로 설정
        if (!isClient[0]) {
            // While isClient[0] is false the client path runs with no user input: the hidden
            // client box is clicked first to set up the client state, then Next, which sees
            // clientCheck checked and launches MainActivity. Clicking Next first would run the
            // stylist verification instead.
            PreferenceStore.putString(this, "IS_CLIENT", "YES");
            clientCheck.performClick();
            nextButton.performClick();
        }
        else {
            // Otherwise IS_CLIENT is saved as NO and the store form waits for the user.
            PreferenceStore.putString(this, "IS_CLIENT", "NO");
        }
    }

    @SuppressLint("SetTextI18n")
    private void showLegalStep() {

        updateStepGuide(0x4, 4);

        // 모든 유저
        parentLayout.removeAllViews();
        View layout = getLayoutInflater().inflate(R.layout.legal_information_layout, null);
        TextView tvLegalText = layout.findViewById(R.id.term_register_body);
        tvLegalText.setText(getString(R.string.register_body) +
                                    getString(R.string.register_body_2) +
                                    getString(R.string.register_body_3) +
                                    getString(R.string.register_body_4) +
                                    getString(R.string.register_body_5) +
                                    getString(R.string.register_body_6) +
                                        getString(R.string.register_body_7) +
                                    getString(R.string.register_body_8) +
                                    getString(R.string.register_body_9) +
                                    getString(R.string.register_body_10));

        layout.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageStep();
            }
        });

        // This listener replaces the one set just above, since a view keeps one click listener, so
        // Close returns to the stylist step.
        layout.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                showStylistStep();
            }
        });

        final TextView nextButton = (TextView) layout.findViewById(R.id.btn_dialog_next);
        DebugHelper.setButtonState(nextButton, false);

        // A tap anywhere on the group toggles cb_all, and its change listener below sets Next, so
        // group taps and direct checkbox taps share one path.
        ViewGroup cbAllGroup = (ViewGroup) layout.findViewById(R.id.cb_all_group);
        cbAllGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // The activity-wide lookup works because setStepView has already added layout by
                // the time a click can arrive.
                CheckBox checkBox = (CheckBox) findViewById(R.id.cb_all);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        ((CheckBox) layout.findViewById(R.id.cb_all)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugHelper.logCheckedChange(buttonView, isChecked);
                DebugHelper.setButtonState(nextButton, isChecked);
            }

        });
        // super. skips this class's connectToServer override, which only updates the store form;
        // the base implementation receives the verified store instead.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // 이 클래스의 재정의가 아닌 상위 클래스의 연결 처리를 호출
                InitActivity.super.connectToServer(selectedStore, false);
            }
        });
        setStepView(layout);
    }

    /**
     * Replaces whatever step is in parentLayout with layout, stretched to fill it. On non-tablets
     * a btn_dialog_margin spacer, if the layout has one, is made visible. parentLayout must
     * already be set by showLanguageStep.
     */
    private void setStepView(View layout) {
        parentLayout.removeAllViews();
        if (!BaseConnectActivity.instance.isTablet()) {
            View view = layout.findViewById(R.id.btn_dialog_margin);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentLayout.addView(layout, layoutParams);
    }

    /**
     * Redraws the whole language step, then highlights the option whose id matches selectedView
     * and enables Next. Because showLanguageStep calls setContentView, the old views are gone, so
     * the options are looked up again in the new layout and selectedView is used only for its id.
     * With null, nothing is highlighted and Next is disabled.
     */
    protected void updateLanguageSelection(View selectedView) {
        // 언어를 바꿀 경우 다시 그려줌
        showLanguageStep();
        final TextView nextButton = (TextView) findViewById(R.id.btn_dialog_next);
        if (selectedView != null) {
            // Must hold the same thirteen option ids as those passed to setupLanguageOptions in
            // showLanguageStep, or a selection there cannot be highlighted here.
            View[] options = {findViewById(R.id.language_options_english), findViewById(R.id.language_options_korean), findViewById(R.id.language_options_spanish),
                    findViewById(R.id.language_options_french), findViewById(R.id.language_options_german), findViewById(R.id.language_options_italian), findViewById(R.id.language_options_china)
            , findViewById(R.id.language_options_dutch), findViewById(R.id.language_options_turkish), findViewById(R.id.language_options_arabic),
                    findViewById(R.id.language_options_greek), findViewById(R.id.language_options_polish), findViewById(R.id.language_options_russian)};

            View option = null;
            for (int i = 0; i < options.length; i++) {
                option = options[i];
                if (option.getId() == selectedView.getId()) {
                    option.setBackgroundResource(R.drawable.btn_select_red);
                    DebugHelper.setButtonState(nextButton, true);
                    break;
                }
            }
        } else {
            DebugHelper.setButtonState(nextButton, false);
        }
    }

    /**
     * Calls updateSelection once with no clicked view, then gives each option a handler that calls
     * updateSelection with the clicked view and only afterwards the optional clickListener, so
     * both always run in that order for one click. clickListener receives the option captured in
     * the loop, which is the same view as v.
     */
    protected void setupLanguageOptions(View selectedView, View[] options, View.OnClickListener clickListener, View.OnClickListener updateListener) {
        updateSelection(selectedView, options, null, updateListener);

        for (View option : options) {
            final View current = option;
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugHelper.logClick(v);
                    updateSelection(selectedView, options, v, updateListener);
                    if (clickListener != null)
                        clickListener.onClick(current);
                }
            });
        }

    }

    /**
     * First step and entry point: it resets the whole content view, so it also serves to redraw
     * after a language change. It labels the mode link from isClient[0], wires the thirteen
     * language options to setLanguage, and sends Next to the store step.
     */
    public void showLanguageStep() {
        setContentView(R.layout.activity_init);
        parentLayout = (ViewGroup) findViewById(R.id.parent_layout);

        updateStepGuide(0x1, 4);

        final View layout = getLayoutInflater().inflate(R.layout.language_init_layout, null);
        if (!BaseConnectActivity.instance.isTablet()) {
            View view = layout.findViewById(R.id.btn_dialog_margin);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        View languageEnglish = layout.findViewById(R.id.language_options_english);
        View languageKorean = layout.findViewById(R.id.language_options_korean);
        View languageSpanish = layout.findViewById(R.id.language_options_spanish);
        View languageFrench = layout.findViewById(R.id.language_options_french);
        View languageGerman = layout.findViewById(R.id.language_options_german);
        View languageItalian = layout.findViewById(R.id.language_options_italian);
        View languageChina = layout.findViewById(R.id.language_options_china);
        View languageDutch = layout.findViewById(R.id.language_options_dutch);
        View languageTurkish = layout.findViewById(R.id.language_options_turkish);
        View languageArabic = layout.findViewById(R.id.language_options_arabic);
        View languageGreek = layout.findViewById(R.id.language_options_greek);
        View languagePolish = layout.findViewById(R.id.language_options_polish);
        View languageRussian = layout.findViewById(R.id.language_options_russian);

        // The link text reflects isClient[0] when the step is built; SwitchModeListener later
        // relabels it in place without a rebuild.
        if(isClient[0]){
            ((TextView)layout.findViewById(R.id.switch_to_stylist)).setText(getString(R.string.switch_to_client));
        } else {
            ((TextView)layout.findViewById(R.id.switch_to_stylist)).setText(getString(R.string.switch_to_pro));
        }
        ((TextView)layout.findViewById(R.id.switch_to_stylist)).setPaintFlags(((TextView)layout.findViewById(R.id.switch_to_stylist)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final View[] underLineArray = {layout.findViewById(R.id.switch_to_stylist)};
        // The listener holds this layout, so the mode dialog can relabel this same TextView.
        underLineArray[0].setOnClickListener(new SwitchModeListener(this, layout));

        setupLanguageOptions(layout, new View[]{languageEnglish, languageKorean, languageSpanish, languageFrench, languageGerman, languageItalian,
                        languageChina, languageDutch, languageTurkish, languageArabic, languageGreek, languagePolish, languageRussian},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected id comes from the layout's tag unboxed to int, so a missing
                        // tag throws here. Each option id maps to an index 0 to 12 in the order
                        // the options are listed; for example the Spanish option gives
                        // setLanguage(2). An id that matches no case changes no language but still
                        // redraws.
                        final int selected = (int) layout.getTag();
                        AppLog.d("CC", "selected: " + selected);
                        switch (selected) {
                            case R.id.language_options_english:
                                setLanguage(0);
                                break;
                            case R.id.language_options_korean:
                                setLanguage(1);
                                break;
                            case R.id.language_options_spanish:
                                setLanguage(2);
                                break;
                            case R.id.language_options_french:
                                setLanguage(3);
                                break;
                            case R.id.language_options_german:
                                setLanguage(4);
                                break;
                            case R.id.language_options_italian:
                                setLanguage(5);
                                break;
                            case R.id.language_options_china:
                                setLanguage(6);
                                break;
                            case R.id.language_options_dutch:
                                setLanguage(7);
                                break;
                            case R.id.language_options_turkish:
                                setLanguage(8);
                                break;
                            case R.id.language_options_arabic:
                                setLanguage(9);
                                break;
                            case R.id.language_options_greek:
                                setLanguage(10);
                                break;
                            case R.id.language_options_polish:
                                setLanguage(11);
                                break;
                            case R.id.language_options_russian:
                                setLanguage(12);
                                break;
                        }
                        // updateLanguageSelection rebuilds the step, so this layout and its
                        // listeners are dropped after this call.
                        updateLanguageSelection(v);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });


        ((TextView) layout.findViewById(R.id.btn_dialog_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                showStoreStep();
            }
        });
        setStepView(layout);
    }

    @Override
    protected void onServerSelected(ServerInfo info) {
        // Ends the wizard with RESULT_OK once the base class reports a selected server.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void connectToServer(ServerInfo info, boolean isFromSearch) {
        TextView tv = ((TextView) findViewById(R.id.tv_machine_name));
        if (tv != null) {
            tv.setText("");
            if (info != null) {
                AppLog.d("CO", "info.name : " + info.name);
                tv.setText(info.name);
                // 선택된 스토어를 저장해둔다.
                selectedStore = info;
                DebugHelper.setButtonState((Button)findViewById(R.id.btn_dialog_next), true);

            }
        }
    }

    @Override
    public void updateStepGuide(int step, int max) {
        ViewGroup stepLayout = (ViewGroup) findViewById(R.id.step_guide_layout);
        // Returns quietly when the current content has no step guide.
        if (stepLayout == null) return;

        for (int i = 1; i <= max; i++) {
            final View stepView = stepLayout.findViewById(getResources().getIdentifier("step_layout_" + i, "id", getPackageName()));
            if (stepView != null) {
                stepView.setVisibility(View.VISIBLE);
                final View view = stepView.findViewById(R.id.step_body);
                final ImageView imageView = (ImageView) stepView.findViewById(R.id.step_head);
                if (view != null)
                    view.setBackgroundColor(Color.rgb(64, 64, 64));
                if (imageView != null)
                    imageView.setImageResource((i == max)?(R.drawable.process_arrow_gray_trans):(R.drawable.process_arrow_gray_gray));
            }
        }
        AppLog.d("VVVV", "max : " + max + ", stepLayout.getChildCount() : " + stepLayout.getChildCount());
        // The upper bound assumes the guide's children are numbered step_layout_1 to
        // step_layout_childCount; with 4 children and max 2, steps 3 and 4 are hidden.
        for (int i = max + 1; i < stepLayout.getChildCount() + 1; i++) {
            final View stepView = stepLayout.findViewById(getResources().getIdentifier("step_layout_" + i, "id", getPackageName()));
            if (stepView != null) {
                stepView.setVisibility(View.GONE);
            }
        }
        for (int i = 1; i <= step; i++) {
            final View stepView = stepLayout.findViewById(getResources().getIdentifier("step_layout_" + i, "id", getPackageName()));
            if (stepView != null) {

                final View view = stepView.findViewById(R.id.step_body);
                final ImageView imageView = (ImageView) stepView.findViewById(R.id.step_head);
                if (view != null)
                    view.setBackgroundColor(Color.rgb(219, 32, 50));
                if (imageView != null)
                    imageView.setImageResource((i == max)?(R.drawable.process_arrow_red_trans):(R.drawable.process_arrow_red_gray));
            }
            // 끝에 이미지 색상 전환
            if (i > 1) {
                // Each red step after the first turns the previous step's head into the red-to-red
                // joiner, so only the last red step keeps a red-to-grey or red end arrow.
                final ImageView imageView = (ImageView) stepLayout.findViewById(getResources().getIdentifier("step_layout_" + (i - 1), "id", getPackageName())).findViewById(R.id.step_head);
                AppLog.d("RES", "loop : " + i + ", max : " + max);
                if (i <= max)
                    imageView.setImageResource(R.drawable.process_arrow_red_red);
            }
        }
        stepLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from the MainActivity launched by the client path (request 3333) is passed
        // on as this activity's result and the wizard closes; any other result leaves the wizard
        // open.
        if (requestCode == 3333 && resultCode == 2) {
            setResult(0x02);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup always starts at the language step, which also sets up parentLayout for the later
        // steps.
        showLanguageStep();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
