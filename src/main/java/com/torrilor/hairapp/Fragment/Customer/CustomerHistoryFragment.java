/*
 * Shows the current customer's profile beside a horizontal list of their past transactions, and
 * starts new analyses from it. onCreateView binds the views, builds the HistoryAdapter, fills the
 * profile from MainActivity.currentCustomer and wires the buttons. refreshHistory loads the
 * transactions on a background task into that adapter. Tapping an item either fetches its services
 * through TransactionServicesTask and hands them to MainActivity, or shows the untact dialog in
 * deposit mode; deletes go through DeleteTransactionTask. Every background task shares the one
 * progressDialog slot through showProgress and dismissProgress, and reads or writes state held on
 * MainActivity.context.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.adapter.HistoryAdapter;
import com.torrilor.hairapp.View.HorizontalListView;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.util.AgeUtils;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.CircleTransform;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerHistoryFragment extends Fragment implements HistoryAdapter.OnDeleteListener {

    final private static String TAG = CustomerHistoryFragment.class.getSimpleName();

    /**
     * Public because DeleteTransactionTask reads and edits items through it by position; it is
     * created in onCreateView, so it is null before the view exists.
     */
    public HistoryAdapter adapter;

    @BindView(R.id.lin_history)
    View linHistory;

    @BindView(R.id.item_history_add)
    View linHistoryAdd;

    @BindView(R.id.horizontal_list_view)
    HorizontalListView listView;

    @BindViews({R.id.tv_tab, R.id.tv_tab2})
    List<TextView> tabTexts;

    @BindViews({R.id.tab_bar, R.id.tab_bar2})
    List<View> tabBars;

    @BindView(R.id.lin_profile_edit)
    View linProfileEdit;

    @BindView(R.id.imv_customer)
    ImageView imvCustomer;
    @BindView(R.id.imv_hair)
    ImageView imvHair;

    @BindView(R.id.gender_layout)
    View genderLayout;

    @BindView(R.id.tv_gender)
    TextView tvGender;
    @BindView(R.id.phone_layout)
    View phoneLayout;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    @BindView(R.id.tv_name)
    TextView tvName;
    /**
     * Holds at most one dialog: showProgress overwrites this reference, and dismissProgress closes
     * it and clears it. The same reference is also passed into the PersonnelApi calls.
     */
    private ProgressDialog progressDialog = null;


    /**
     * Colours applied by selectTab: the selected tab gets white text and a red bar, and the others
     * get dark grey for both.
     */
    int selectedTextColor = Color.parseColor("#ffffff");
    int normalTextColor = Color.parseColor("#3d3d3d");
    int selectedBarColor = Color.parseColor("#ff0000");
    int normalBarColor = Color.parseColor("#3d3d3d");
    @BindView(R.id.edit_layout)
    View editLayout;
    @BindView(R.id.history_layout)
    View histroyLayout;
    @BindView(R.id.customer_history_edit_tab_layout)
    View histroyEditTabLayout;

    /**
     * The null check makes a second call, or a call before any showProgress, do nothing.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_customer_history, container, false);

        // Must run before any bound field is touched; the Picasso placeholder and the later
        // lookups depend on it.
        ButterKnife.bind(this, v);

        RequestCreator creator = Picasso.get().load(R.drawable.empty_profile2);
        creator.transform(new CircleTransform());
        creator.into(imvCustomer);
        adapter = new HistoryAdapter(this.getActivity(), this);

        // In deposit mode the list layout is sized at once, while the adapter is still empty, and
        // the edit tab and top area are hidden.
        if (MainActivity.context.isDepositRequired()) {
            updateHistoryView();

            histroyEditTabLayout.setVisibility(View.GONE);

            View top = v.findViewById(R.id.fragment_customer_histroy_top);
            top.setVisibility(View.GONE);
        }



        // Runs before the adapter is attached, so the profile is filled from whatever customer
        // MainActivity holds at creation time.
        loadCustomer();

        listView.setAdapter(adapter);
        listView.setDividerWidth((int) DebugHelper.dpToPx(this.getActivity(), 20));
        listView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
                adapter.onScrollStateChanged(scrollState);

                // Once scrolling stops, getView is run again on each visible child with that child
                // as the recycled view. For example, first visible 3 and last visible 6 gives i
                // from 0 to 3, binding positions 3 to 6 into child slots 0 to 3. During any other
                // scroll state the adapter's image requests are cancelled.
                if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) {
                    int firstVisible = listView.getFirstVisiblePosition();
                    int lastVisible = listView.getLastVisiblePosition();

                    for (int i = 0; i <= lastVisible - firstVisible; i++) {
                        View child = listView.getChildAt(i);
                        adapter.getView(firstVisible + i, child, null);
                    }
                } else {
                    ImageLoader.cancelRequests(adapter);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                onTransactionClicked(position);
            }
        });
        View start_dianogis = v.findViewById(R.id.start_dianogis);
        start_dianogis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // Clearing currentTransaction makes the chosen analysis start new instead of
                // continuing a selected transaction; skipScanner false keeps the scanner step.
                MainActivity.context.currentTransaction = null;
                MainActivity.context.skipScanner = false;
                MainActivity.context.chooseAnalysisType();
            }
        });

        View start_manual = v.findViewById(R.id.start_manual);

        if (MainActivity.context.isDepositRequired()) {
            start_manual.setVisibility(View.GONE);
        }
        start_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // Same reset as the diagnosis button, but skipScanner is true and the manual
                // screen opens instead.
                MainActivity.context.currentTransaction = null;
                MainActivity.context.skipScanner = true;
                MainActivity.context.openManualActivity();


            }
        });

        View view = v.findViewById(R.id.load_untact);

        // The untact button shows only outside deposit mode and only for a customer whose
        // personnelId is above 1; a null customer, id 0 or id 1 hides it.
        if (!MainActivity.context.isDepositRequired()) {
            AppLog.d("CAA", "MainActivity.currentCustomer : " + MainActivity.currentCustomer);

            if (MainActivity.currentCustomer != null) {
                AppLog.d("CAA", "MainActivity.currentCustomer.id : " + MainActivity.currentCustomer.personnelId);
                if (MainActivity.currentCustomer.personnelId > 1) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugHelper.logClick(v);
                    MainActivity.context.showUntactEntryDialog(new BaseConnectActivity.UntactCallback() {
                        @Override
                        public void onSubmit(final Object... args) {
                            // args[0] is used as the transaction id string; a missing or
                            // non-string argument throws here or in the cast below.
                            AppLog.d("RR", "args : " + args[0]);

                            new AsyncTask<Void, Void, JSONObject>() {

                                @Override
                                protected JSONObject doInBackground(Void... params) {
                                    String transactionId = (String) args[0];
                                    JSONArray transactions = PersonnelApi.getUntactTransactions(getActivity(), transactionId, progressDialog);
                                    AppLog.d("RR", "transactions : " + transactions);

                                    // A null array, an empty array or a non-object first entry
                                    // throws, and null is returned; onPostExecute then does
                                    // nothing beyond closing the progress dialog.
                                    try {
                                        return transactions.getJSONObject(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPreExecute() {
                                    showProgress();
                                }

                                @Override
                                protected void onPostExecute(JSONObject transaction) {
                                    dismissProgress();

                                    if (transaction != null) {
                                        try {
                                            Log.v("CCAA", "transaction : " + transaction);
                                            // A missing TRANSACTIONSERVICES key throws
                                            // JSONException, which is caught below, so nothing is
                                            // opened.
                                            Object obj = transaction.get("TRANSACTIONSERVICES");
                                            Log.v("CCAA", "obj : " + obj);

                                            JSONArray arr = null;


                                            // a single service comes as an object, several as an array
                                            if (obj instanceof JSONObject) {
                                                JSONObject json = (JSONObject) obj;

                                                arr = new JSONArray();
                                                arr.put(json.getJSONObject("TRANSACTIONSERVICE"));

                                            } else if (obj instanceof JSONArray) {
                                                arr = (JSONArray) obj;
                                            } else {
                                                Toast.makeText(getActivity(), "obj : " + obj, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // Services are stored before the transaction, and both
                                            // are set before openTransaction, which reads them
                                            // from MainActivity.context.
                                            MainActivity.context.transactionServices = arr;
                                            MainActivity.context.currentTransaction = transaction;
                                            MainActivity.context.openTransaction();
                                            AppLog.d("RR", "MainActivity.self.currentTransactionServices : " + MainActivity.context.transactionServices.toString(4));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            });
        }

        return v;
    }

    @Override
    public void onDeleteConfirmed(int position) {
        new DeleteTransactionTask(this, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @OnClick(R.id.lin_profile_edit)
    public void editProfileClicked() {
        DebugHelper.logClick(linProfileEdit);
        // Tab index 1 is the edit tab. The edit fragment replaces whatever is in edit_layout and
        // goes on the child back stack.
        selectTab(1);
        getChildFragmentManager().beginTransaction().replace(R.id.edit_layout, new CustomerEditFragment()).addToBackStack(null).commit();
        editLayout.setVisibility(View.VISIBLE);
        histroyLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the profile area to its empty state and reloads the circular placeholder that
     * onCreateView also uses.
     */
    public void clearCustomerInfo() {
        imvHair.setVisibility(View.INVISIBLE);
        tvName.setText("");
        tvGender.setText("");
        tvPhone.setText("");
        imvCustomer.setImageBitmap(null);

        RequestCreator creator = Picasso.get().load(R.drawable.empty_profile2);
        creator.transform(new CircleTransform());
        creator.into(imvCustomer);
    }

    @OnClick(R.id.lin_history)
    public void historyClicked() {
        DebugHelper.logClick(linHistory);

        // With no customer the click does nothing, so the tabs and panels stay as they are.
        if (MainActivity.currentCustomer == null) return;
        selectTab(0);
        histroyLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
    }

    public void loadCustomer() {
        AppLog.d("FKF", "loadCustimer, MainActivity.currentCustomer : " + MainActivity.currentCustomer);

        if (MainActivity.currentCustomer != null) {
            Log.v("FKF", "MainActivity.currentCustomer.id : " + MainActivity.currentCustomer.personnelId +", name : " + MainActivity.currentCustomer.fullName);
            tvName.setText(MainActivity.currentCustomer.fullName);
            // personnelId 1 gets only the name; phone, gender, the edit tab and the history tab
            // are all hidden.
            if (MainActivity.currentCustomer.personnelId == 1) {
                phoneLayout.setVisibility(View.GONE);
                genderLayout.setVisibility(View.GONE);
                histroyEditTabLayout.setVisibility(View.GONE);
                linHistory.setVisibility(View.GONE);
            } else {

                // In deposit mode only the name is set; the image, gender and the other fields
                // keep their previous values.
                if (MainActivity.context.isDepositRequired()) return;

                if (TextUtils.isEmpty(MainActivity.currentCustomer.birthDate)) {
                    tvPhone.setText("");
                } else {
                    // shown without its last five characters; a shorter value is shown whole
                    try {
                        tvPhone.setText(MainActivity.currentCustomer.birthDate.substring(0, MainActivity.currentCustomer.birthDate.length() - 5));
                    } catch (Exception e) {
                        tvPhone.setText(MainActivity.currentCustomer.birthDate);
                        e.printStackTrace();
                    }
                }

                tvGender.setText(AgeUtils.genderLabel(getContext(), MainActivity.currentCustomer.genderId));
                ImageLoader.loadImage(this, getActivity(),
                        MainActivity.currentCustomer.personnelFileId, imvCustomer, new CircleTransform(),
                        R.drawable.empty_profile2_circle, R.drawable.empty_profile2_circle);
                // genderId 2 gets the male icon; every other value, including 0, gets the female
                // icon.
                imvHair.setBackgroundResource(MainActivity.currentCustomer.genderId == 2 ? R.drawable.ic_male : R.drawable.ic_female);
                phoneLayout.setVisibility(View.VISIBLE);
                genderLayout.setVisibility(View.VISIBLE);
                histroyEditTabLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d("CC", "load customer, current null");
            clearCustomerInfo();

            // With no customer in deposit mode, the edit form opens straight away.
            if (MainActivity.context.isDepositRequired()) {
                editProfileClicked();
            }
        }

    }

    @Override
    public void onPause() {
        AppLog.d("FF", "onPause");
        super.onPause();
    }

    public void refreshHistory() {
        Log.d(TAG, "onStart, MainActivity.currentCustomer : " + MainActivity.currentCustomer +", MainActivity.self.isStartingNew() : " + MainActivity.context.isCustomerSelected());
        // Loads only when a customer exists and isCustomerSelected returns false; otherwise the
        // adapter keeps its current items.
        if (MainActivity.currentCustomer != null && !MainActivity.context.isCustomerSelected()) loadTransactions();
    }

    private void loadTransactions() {
        // The captured customer is used only for the id-0 check; the background step reads
        // MainActivity.currentCustomer again when it runs.
        final Personnel cutomer = MainActivity.currentCustomer;
        AppLog.d("VV", "customer.id : " + cutomer.personnelId);

        // A customer with id 0 is skipped, so the adapter is neither cleared nor reloaded.
        if (cutomer.personnelId == 0) return;
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                DebugHelper.logElapsed(400);
                Personnel cutomer = MainActivity.currentCustomer;
                return PersonnelApi.getCurrentStoreTransactions(getActivity(), cutomer.personnelId, progressDialog);
            }

            @Override
            protected void onPreExecute() {
                DebugHelper.resetTimer();
                DebugHelper.logElapsed(100);
                showProgress();
                DebugHelper.logElapsed(200);
                // The list is emptied before the request, so a failed load leaves it empty rather
                // than showing the previous customer's items.
                adapter.clear();
                DebugHelper.logElapsed(300);
            }

            @Override
            protected void onPostExecute(final JSONArray transactions) {
                dismissProgress();
                AppLog.d("TRA", "transactions : " + transactions);
                // A null result offers a retry: Yes calls loadTransactions again, which clears the
                // list and shows a new progress dialog; No only logs the click.
                if (transactions == null) {
                    // The history screen was left meanwhile: there is nothing to reload.
                    if (!isAdded()) return;
                    final String message = getString(R.string.TransactionFailedMessage);
                    AlertDialog dialog = new AlertDialog.Builder(CustomerHistoryFragment.this.getActivity())
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DebugHelper.logDialogButton("reload", message, which);
                                            loadTransactions();
                                        }
                                    })
                            .setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which) {
                                            DebugHelper.logDialogButton("reload", message, which);
                                        }
                                    }).create();
                    dialog.setMessage(message);
                    DialogManager.getInstance().showDialog(dialog);
                } else {
                    adapter.setItems(transactions);
                }

                // Only in deposit mode is the list area resized here to match the new item count.
                if (MainActivity.context.isDepositRequired()) {
                    updateHistoryView();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes the add tile by whether the adapter has items, and hides the list when it has none. On
     * phones a non-empty list gives zero margins and wrapped height; an empty one gives 20dp
     * margins and a 200dp height. On larger layouts the tile is 200x330dp with items and 400x200dp
     * without, and its label changes to match.
     */
    final void updateHistoryView() {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) linHistoryAdd.getLayoutParams();
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }

        if (MainActivity.context.isPhoneLayout()) {
            if (adapter.getCount() > 0) {
                p.leftMargin = 0;
                p.rightMargin = 0;
                p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                p.leftMargin = (int) DebugHelper.dpToPx(this.getActivity(), 20);
                p.rightMargin = (int) DebugHelper.dpToPx(this.getActivity(), 20);
                p.height = (int) DebugHelper.dpToPx(this.getActivity(), 200);
            }
        } else {
            TextView infoView = (TextView) linHistoryAdd.findViewById(R.id.tv_item_history_add_formulator);

            if (adapter.getCount() > 0) {
                p.width = (int) DebugHelper.dpToPx(this.getActivity(), 200);
                p.height = (int) DebugHelper.dpToPx(this.getActivity(), 330);
                linHistoryAdd.setLayoutParams(p);
                infoView.setText(R.string.color_formulator);
            } else {
                p.width = (int) DebugHelper.dpToPx(this.getActivity(), 400);
                p.height = (int) DebugHelper.dpToPx(this.getActivity(), 200);
                infoView.setText(R.string.Start_Color_Formulator);
            }
        }

        // Applies whichever branch set the values; the phone branch relies on this call alone.
        linHistoryAdd.setLayoutParams(p);
    }

    final void showProgress() {
        // The new dialog replaces the reference without closing an earlier one that may still be
        // showing.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A horizontal bar with max 0 and indeterminate off shows no progress movement; only the
        // Waiting message matters.
        progressDialog.setMax(0);
        progressDialog.setMessage(getString(R.string.Waiting));
        DialogManager.getInstance().showDialog(progressDialog);
    }

    public void onTransactionClicked(int position) {

        // The copy into logged only feeds the log. Integers become strings so the String cast succeeds;
        // any other non-string value throws, and only this logging is skipped.
        JSONObject transaction = adapter.getItem(position);

        try {
            JSONObject logged = new JSONObject();


            String[] names = {"PK_TRANSACTION_ID", "FK_CUSTOMER_ID", "FK_PERSONNEL_FILE_ID", "FK_STORE_ID", "SERVICE_DATE", "DISPENSE_DATETIME", "MODIFIED_DATE"};
            for (String name : names) {
                if (!transaction.has(name)) continue;

                Object obj = transaction.get(name);
                Log.v("EX", "transaction.get(" + name + ") ; " + transaction.get(name) + ", class : " + transaction.get(name).getClass().getName());
                if (obj instanceof Integer) {
                    obj = "" + obj;
                }
                logged.put(name, (String) obj);
            }

            if (transaction.has("TRANSACTIONSERVICES")) {
                logged.put("TRANSACTIONSERVICES", transaction.get("TRANSACTIONSERVICES"));
            }

            DebugHelper.logItem(logged);
        } catch (Exception e ){
            e.printStackTrace();
        }

        // Without a customer, the click only produces the log above.
        if (MainActivity.currentCustomer == null) {
            return;
        }
        AppLog.d("FKF", "position : " + position);

        // Deposit mode hands the item to the untact dialog; otherwise its services are fetched
        // before MainActivity opens it.
        if (MainActivity.context.isDepositRequired()) {
            MainActivity.context.showUntactDialog(transaction, true);
        } else {
            new TransactionServicesTask(this, position, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Index 0 is the history tab and 1 the edit tab. All tabs are reset first, so exactly one is
     * highlighted; an index outside both lists throws.
     */
    public void selectTab(int position) {
        for (int i = 0; i < tabTexts.size(); i++) {
            tabTexts.get(i).setTextColor(normalTextColor);
        }
        for (int i = 0; i < tabBars.size(); i++) {
            tabBars.get(i).setBackgroundColor(normalBarColor);
        }

        tabTexts.get(position).setTextColor(selectedTextColor);
        tabBars.get(position).setBackgroundColor(selectedBarColor);
    }


}
