/*
 * Builds a hair-colour formula by hand as a list of JSON rows: colours, developers and additives,
 * each with a category, a name and an amount in stored units. The rows live in the list view's
 * adapter. Rows come from an HTML picker activity, from a developer dialog, or from a code passed
 * in mode 1; the plus, minus and remove controls on each row edit them, and every change ends in
 * refreshTotal. Pressing Next checks the total and then either asks for a stylist and saves a
 * transaction on a background task, or, in the no-internet build, goes straight to sending.
 * Sending encodes the rows as a compact colour code and a JSON formula and passes both to the base
 * activity's finishTransaction.
 */
package com.torrilor.hairapp.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.debug.DebugHelper;
import app.debug.EmptyConnectionListener;
import app.debug.EmptyDeviceListener;
import app.debug.PreferenceStore;
import app.debug.ScreenState;
import app.debug.SoundPlayer;
import app.device.ConnectionState;
import app.device.KeyId;
import app.device.KeyState;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.BluetoothActivity;
import com.talvatia.activity.HtmlSelector;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Fragment.Camera.CameraFormulationFragment;
import com.torrilor.hairapp.Fragment.Customer.DesignerListFragment;
import com.torrilor.hairapp.callback.ResultCallback;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.PersonnelApi;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter of mAddedListView is the only store of the formula, and every builder method below
 * reads it afresh. Rows must therefore stay JSONObjects carrying SELECTED_CATEGORY, SELECTED_COLOR
 * and SELECTED_CAPA.
 */
public class ManualActivity extends BaseConnectActivity {
    @BindView(R.id.manual_add_trending)
    View mAddTrending;
    @BindView(R.id.manual_add_color)
    View mAddColor;
    @BindView(R.id.manual_add_developer)
    View mAddDeveloper;
    @BindView(R.id.next)
    View mSubmit;
    @BindView(R.id.back)
    View mBack;
    @BindView(R.id.manual_added_list)
    ListView mAddedListView;
    @BindView(R.id.tb_oz_gram)
    ToggleButton mOzGramButton;
    @BindView(R.id.exceeded_oz_max)
    TextView mExceededView;
    @BindView(R.id.manual_add_panel)
    View mManualPanel;
    @BindView(R.id.manual_add_judgement_warning)
    View mManualWarning;
    @BindView(R.id.btn_home)
    ImageView mBtnHome;
    @BindView(R.id.fragments)
    FrameLayout mFrameLayout;

    /**
     * Customer code created in onCreate. It is sent both with the saved transaction and with the
     * finished formula.
     */
    private String mCustomerCode = null;
    /**
     * True until the oz/gram toggle reports its first change; that first change is not logged as a
     * user action.
     */
    private boolean mFirstCheck = true;
    /**
     * Non-null while the stylist step is showing. The back button and showStylistSelection use it
     * to tell which step is active.
     */
    private DesignerListFragment mCustomerFragment = null;
    /**
     * View id of the volume button last tapped in the developer dialog. It is reset to the 10
     * volume button each time the dialog opens.
     */
    private int mSelectedVolumeId = -1;
    /**
     * Kept as a field so the dialog's own next and close buttons can dismiss it.
     */
    private Dialog mDeveloperDialog = null;


    /**
     * Sums all row amounts and shows the total in the current unit. It also toggles the over-limit
     * warning and redraws the rows, so their per-row amounts follow a unit change.
     */
    final void refreshTotal() {
        double total = getTotalCapa();
        ArrayAdapter adapter = (ArrayAdapter) mAddedListView.getAdapter();

        AppLog.d("CAP", "total : " + total);

        boolean ozGram = mOzGramButton.isChecked();

        TextView tv = (TextView) findViewById(R.id.manual_added_size);
        String capaStr = formatAmount(total);

        // Only the gram format contains a decimal point; oz fractions skip this block. Example: a
        // total of 1.0 gives "30.0 g". The unit is removed, at most three decimals are kept
        // ("30.0"), the trailing zero goes ("30."), then the dangling point goes, and the unit is
        // added back to give "30 g".
        if (capaStr.contains(".")) {

            capaStr = capaStr.replace(" g", "");
            capaStr = capaStr.replace(" oz", "");
            String split[] = capaStr.split("\\.");
            int decimals = split[1].length();
            int kept = decimals > 3 ? 3 : decimals;
            capaStr = split[0] + "." + split[1].substring(0, kept);
            // Three checks strip at most three trailing zeros, which matches the most decimals
            // kept above. For example, "0.500" becomes "0.5".
            if (capaStr.endsWith("0")) {
                capaStr = capaStr.substring(0, capaStr.length() - 1);
            }
            if (capaStr.endsWith("0")) {
                capaStr = capaStr.substring(0, capaStr.length() - 1);
            }
            if (capaStr.endsWith("0")) {
                capaStr = capaStr.substring(0, capaStr.length() - 1);
            }
            if (capaStr.endsWith(".")) {
                capaStr = capaStr.substring(0, capaStr.length() - 1);
            }

            if (ozGram) {
                capaStr = capaStr + " oz";
            } else {
                capaStr = capaStr + " g";
            }
        }
        tv.setText(capaStr);
        // The limit is 8 stored units, the same bound Next enforces and reports as 8 oz or 240 g.
        if (total > 8) {
            mExceededView.setVisibility(View.VISIBLE);
        } else {
            mExceededView.setVisibility(View.INVISIBLE);
        }
        mExceededView.setText(ozGram ? R.string.Exceeded_oz_max : R.string.Exceeded_g_max);
        // Redraws every row without a scroll jump, because the adapter's override restores the
        // first visible position.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Cleared while the picker is open so a second tap cannot start another picker.
     * onActivityResult for request 3030 sets it back.
     */
    private boolean mActivityLaunchable = true;
    /**
     * Read from the MODE extra. A value of 1 means the list is prefilled from the COLOR_CODE
     * extra.
     */
    public int mMode;


    /**
     * Categories 2 and 3 flag the picker for additives and 4 for trending shades; any other value
     * opens it for plain colours. The chosen shade comes back through onActivityResult with
     * request code 3030.
     */
    private void launchHtmlSelector(int category) {
        if (mActivityLaunchable) {
            mActivityLaunchable = false;
            Intent i = new Intent(getActivity(), HtmlSelector.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("IS_STARTING", false);
            i.putExtra("IS_CHROMASHINE", false);
            if (category == 2 || category == 3) // 3 : quick
                i.putExtra("IS_ADJUSTMENT", true);
            if (category == 4)
                i.putExtra("IS_TRENDING", true);
            // The request code must match the check in onActivityResult, or the launch guard is
            // never released.
            startActivityForResult(i, 3030);
        }
    }

    /**
     * Runs the save off the UI thread on the shared pool. A retry from the failure dialog starts a
     * fresh task, since an AsyncTask instance can run only once.
     */
    private void saveTransaction() {
        new SaveTransactionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows progress, builds and uploads the transaction in the background, and then either sends
     * the formula or offers a retry.
     */
    public class SaveTransactionTask extends AsyncTask<Void, Bitmap, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            // Stays null on any failure, such as no chosen stylist or a missing key, because every
            // exception is caught below. The task reports success only when a transaction came
            // back.
            JSONObject transaction = null;
            try {
                int stylistId = mStylist.getInt("PK_PERSONNEL_ID");
                transaction = buildTransaction(stylistId);
                AppLog.d("MAN", "save transaction : " + (transaction));

                String stylistName = mStylist.getString("LAST_NAME") + " " + mStylist.getString("FIRST_NAME");
                // The stylist and customer names are stored for later screens only after the
                // transaction was built.
                PreferenceStore.putString(getActivity(), "STYLIST_NAME", stylistName);
                PreferenceStore.putString(getActivity(), "CUSTOMER_NAME",
                        MainActivity.currentCustomer.fullName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return transaction != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            // On success the formula goes to the device path; on failure the user chooses whether
            // to retry.
            if (result) {
                sendFormulaAndFinish();
            } else {
                String message = getString(R.string.failed_save_transaction_retry);
                // The dialog cannot be cancelled, so the user must choose. Yes starts a new save;
                // no only logs and leaves the user on this screen with the list intact.
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugHelper.logDialogButton(
                                        "SaveImageTask",
                                        message, which);
                                saveTransaction();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugHelper.logDialogButton(
                                        "SaveImageTask",
                                        message, which);
                            }
                        })
                        .create();
                dlg.setCancelable(false);
                DialogManager.getInstance().show(dlg);
            }
        }

        /**
         * Sends one colour code and one customer code, each as a one-element array. It also passes
         * the progress dialog opened in onPreExecute, so the upload can report into it.
         */
        protected JSONObject buildTransaction(int stylistId) {
            JSONObject transaction = null;
            try {
                ArrayList<String> colorCodes = new ArrayList<String>();
                String code = buildColorCode();
                String formulaJson = buildFormulaJson();
                AppLog.d("CAC", "code : " + code);
                AppLog.d("CAC", "fcode : " + formulaJson);
                colorCodes.add(code);
                ArrayList<String> customerCodes = new ArrayList<String>();
                customerCodes.add(mCustomerCode);
                transaction = PersonnelApi.insertTransaction(getActivity(), MainActivity.currentCustomer,
                        stylistId, null, colorCodes.toArray(new String[0]),
                        customerCodes.toArray(((new String[0]))), getSaveProgressDialog());
                // If insertTransaction returns null, this line throws. The catch then keeps the
                // null result, which the task reports as failure.
                AppLog.d("TTEST", "transaction : " + (transaction.toString(4)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return transaction;
        }
    }

    /**
     * Lets the inner task and listeners reach this activity as a Context.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Inverse of getAdditiveCode for its eleven letters, used when parsing an incoming code. Any
     * other letter gives null.
     */
    private String toAdditiveColorName(String additiveCodeName) {
        if (additiveCodeName.equalsIgnoreCase("A"))
            return "1N";
        if (additiveCodeName.equalsIgnoreCase("B"))
            return "3N";
        if (additiveCodeName.equalsIgnoreCase("C"))
            return "5N";
        if (additiveCodeName.equalsIgnoreCase("D"))
            return "CLEAR";
        if (additiveCodeName.equalsIgnoreCase("E"))
            return "RED";
        if (additiveCodeName.equalsIgnoreCase("F"))
            return "GOLD";
        if (additiveCodeName.equalsIgnoreCase("G"))
            return "VIOLET";
        if (additiveCodeName.equalsIgnoreCase("H"))
            return "ASH";
        if (additiveCodeName.equalsIgnoreCase("I"))
            return "BEIGE";
        if (additiveCodeName.equalsIgnoreCase("J"))
            return "BLUE";
        if (additiveCodeName.equalsIgnoreCase("K"))
            return "ORANGE";
        return null;
    }

    /**
     * Writes an amount with P in place of the decimal point so it can sit inside the colour code.
     * For example, 1.5 gives "1P5" and 0.125 gives "0P125"; onCreate reverses this with
     * Double.parseDouble.
     */
    private String formatCapa(double value) {
        String res = "" + value;
        return res.replace(".", "P");
    }

    /**
     * Rewrites the "50-" form into code form by dropping the prefix and inserting G before a final
     * N, W or R, so "50-7N" becomes "7GN". Names without the prefix pass through unchanged.
     * Prefixed names ending in any other letter only lose the prefix.
     */
    private String normalizeColorCode(String colorName) {
        if (colorName.contains("50-")) {
            colorName = colorName.replaceAll("50-", "");
            if (colorName.endsWith("N")) {
                colorName = colorName.substring(0, colorName.length() - 1);
                colorName += "GN";
            } else if (colorName.endsWith("W")) {
                colorName = colorName.substring(0, colorName.length() - 1);
                colorName += "GW";
            } else if (colorName.endsWith("R")) {
                colorName = colorName.substring(0, colorName.length() - 1);
                colorName += "GR";
            }
        }
        return colorName;
    }

    /**
     * Reverses normalizeColorCode for parsed codes, so "7GN" becomes "50-7N". Names ending in
     * anything else pass through unchanged.
     */
    private String toFiftyColorCode(String colorName) {
        if (colorName.endsWith("GN")) {
            return "50-" + colorName.replace("GN", "N");
        } else if (colorName.endsWith("GW")) {
            return "50-" + colorName.replace("GW", "W");
        } else if (colorName.endsWith("GR")) {
            return "50-" + colorName.replace("GR", "R");
        }
        return colorName;
    }

    /**
     * Encodes each row as a type letter, a name and a P-form amount. It joins them as M, then all
     * colours, then developers, then additives, whatever the list order. Example: colour "50-7N"
     * at 1.0, developer volume_20 at 1.0 and additive "RED" at 0.125 give "MC7GN1P0D21P0AE0P125".
     */
    private String buildColorCode() {
        ArrayAdapter adapter = (ArrayAdapter) mAddedListView.getAdapter();
        ArrayList<String> volume = new ArrayList<String>();
        ArrayList<String> additive = new ArrayList<String>();
        ArrayList<String> color = new ArrayList<String>();
        String parent = "M";

        // A row missing a key is logged and skipped rather than aborting the whole code.
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                JSONObject item = (JSONObject) adapter.getItem(i);
                AppLog.d("MAN", "item : " + (item.toString(4)));
                Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                double selectedCapa = item.getDouble("SELECTED_CAPA");
                String selectedColor = item.getString("SELECTED_COLOR");

                // Rows of any other category, such as category 3 from parsing, add nothing to the
                // code.
                switch (selectedCategory) {
                    case 0: {//color
                        color.add("C" + normalizeColorCode(selectedColor) + formatCapa(selectedCapa));
                        break;
                    }
                    case 1: {//volume
                        // A name that matches none of the five volume strings leaves just "D" with
                        // no amount.
                        String str = "D";
                        if (getString(R.string.volume_10).equals(selectedColor)) {
                            str += "1" + formatCapa(selectedCapa);
                        }
                        if (getString(R.string.volume_20).equals(selectedColor)) {
                            str += "2" + formatCapa(selectedCapa);
                        }
                        if (getString(R.string.volume_30).equals(selectedColor)) {
                            str += "3" + formatCapa(selectedCapa);
                        }
                        if (getString(R.string.volume_40).equals(selectedColor)) {
                            str += "4" + formatCapa(selectedCapa);
                        }
                        if (getString(R.string.volume_7).equals(selectedColor)) {
                            str += "7" + formatCapa(selectedCapa);
                        }

                        volume.add(str);
                        break;
                    }
                    case 2: {//additive
                        AppLog.d("MAN", "additive, selectedCapa : " + (selectedCapa));
                        // The additive name becomes its single letter, so "RED" at 0.125 is
                        // written as "AE0P125".
                        additive.add("A" + getAdditiveCode(selectedColor) + formatCapa(selectedCapa));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String additiveText = "";
        for (String c : additive) {
            additiveText += c;
        }
        String colorText = "";
        for (String c : color) {
            colorText += c;
        }
        String volumeText = "";
        for (String v : volume) {
            volumeText += v;
        }

        AppLog.d("MAN", "parent : " + (parent) + ", color : " + colorText + ", volume : "
                + volumeText + ", additive : " + additiveText);
        return parent + colorText + volumeText + additiveText;
    }

    /**
     * Groups the rows into COLORS, VOLUMES and ADDITIVES arrays of objects, each with
     * SELECTED_CAPACITY. Developers carry their volume as 1, 2, 3, 4 or 7, and additives carry
     * their letter code. Unlike buildColorCode, any row error aborts the whole build and returns
     * null.
     */
    private String buildFormulaJson() {
        String result = null;
        try {
            ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());

            JSONObject total = new JSONObject();
            JSONArray additive = new JSONArray();
            JSONArray cartridge = new JSONArray();
            JSONArray volume = new JSONArray();
            JSONArray colors = new JSONArray();
            for (int i = 0; i < adapter.getCount(); i++) {
                JSONObject item = (JSONObject) adapter.getItem(i);
                AppLog.d("MAN", "item : " + (item.toString(4)));

                Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                double selectedCapa = item.getDouble("SELECTED_CAPA");
                String selectedColor = item.getString("SELECTED_COLOR");

                switch (selectedCategory) {
                    case 0: {//color
                        String color = normalizeColorCode(selectedColor);
                        JSONObject obj = new JSONObject();
                        // The second normalizeColorCode call finds no "50-" left and returns the
                        // name as it is.
                        obj.put("SELECTED_COLOR", normalizeColorCode(color));
                        obj.put("SELECTED_CAPACITY", selectedCapa);
                        colors.put(obj);
                        break;
                    }
                    case 1: {//volume
                        JSONObject obj = new JSONObject();
                        // A developer whose name matches none of these strings gets no
                        // SELECTED_VOLUME key, only its capacity.
                        if (getString(R.string.volume_10).equals(selectedColor)) {
                            obj.put("SELECTED_VOLUME", 1);
                        }
                        if (getString(R.string.volume_20).equals(selectedColor)) {
                            obj.put("SELECTED_VOLUME", 2);
                        }
                        if (getString(R.string.volume_30).equals(selectedColor)) {
                            obj.put("SELECTED_VOLUME", 3);
                        }
                        if (getString(R.string.volume_40).equals(selectedColor)) {
                            obj.put("SELECTED_VOLUME", 4);
                        }
                        if (getString(R.string.volume_7).equals(selectedColor)) {
                            obj.put("SELECTED_VOLUME", 7);
                        }
                        obj.put("SELECTED_CAPACITY", selectedCapa);
                        volume.put(obj);
                        break;
                    }
                    case 2: {//additive
                        JSONObject obj = new JSONObject();
                        obj.put("SELECTED_ADDITIVE", getAdditiveCode(selectedColor));
                        obj.put("SELECTED_CAPACITY", selectedCapa);
                        additive.put(obj);
                        break;
                    }
                }
            }

            // Only non-empty groups are written, so an empty list gives "{}".
            if (additive.length() > 0)
                total.put("ADDITIVES", additive);
            if (cartridge.length() > 0)
                total.put("CARTRIDGES", cartridge);
            if (volume.length() > 0)
                total.put("VOLUMES", volume);
            if (colors.length() > 0)
                total.put("COLORS", colors);

            result = total.toString();
            AppLog.d("FM", "res : " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names the formula's target for sendFormulaAndFinish, by priority: the first colour row, else
     * the first additive row, else the first developer row, else null. Colours whose names are in
     * the table below are first replaced by its number, then passed through normalizeColorCode, so
     * "50-7N" gives "7GN".
     */
    private String getToName() {
        ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());
        String result = null;

        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                JSONObject item = (JSONObject) adapter.getItem(i);
                AppLog.d("MAN", "getToName, loop : " + (i) + ", item : " + (item.toString(4)));
                Integer selectedCategory = item.getInt("SELECTED_CATEGORY");

                switch (selectedCategory) {
                    case 0: {//color
                        String colorName = item.getString("SELECTED_COLOR");
                        if ("DANGEROUSLY RED".equals(colorName)) {
                            colorName = "17";
                        } else if ("ORANGE YOU OBSESSED".equals(colorName)) {
                            colorName = "14";
                        } else if ("MELLOW MY YELLOW".equals(colorName)) {
                            colorName = "18";
                        } else if ("PEARL WHITE".equals(colorName)) {
                            colorName = "27";
                        } else if ("GRASS ROOTS".equals(colorName)) {
                            colorName = "13";
                        } else if ("OUT OF THE BLUE".equals(colorName)) {
                            colorName = "15";
                        } else if ("VIVA VIOLET".equals(colorName)) {
                            colorName = "16";
                        } else if ("SHADES OF GRAY".equals(colorName)) {
                            colorName = "12";
                        } else if ("JUST PEACHY".equals(colorName)) {
                            colorName = "23";
                        } else if ("LA LA LAVENDER".equals(colorName)) {
                            colorName = "20";
                        } else if ("MINT TO BE".equals(colorName)) {
                            colorName = "26";
                        } else if ("TOTALLY TEAL".equals(colorName)) {
                            colorName = "22";
                        } else if ("YOUR FUCHSIA LOOKS BRIGHT".equals(colorName)) {
                            colorName = "25";
                        } else if ("WILD WATERMELON".equals(colorName)) {
                            colorName = "19";
                        } else if ("ROSE GOLD".equals(colorName)) {
                            colorName = "21";
                        } else if ("SUB LIME".equals(colorName)) {
                            colorName = "24";
                        }
                        // Returns on the first colour row, whatever its name.
                        return normalizeColorCode(colorName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //additive
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                JSONObject item = (JSONObject) adapter.getItem(i);
                AppLog.d("MAN", "getToName, loop : " + (i) + ", item : " + (item.toString(4)));
                Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                switch (selectedCategory) {
                    case 2: {//additive
                        String colorName = item.getString("SELECTED_COLOR");
                        // The additive name is title-cased, so "GOLD" gives "Gold". The one
                        // exception is "BLUE-ASH", which gives "Ash".
                        if (colorName.equalsIgnoreCase("BLUE-ASH")) {
                            return "Ash";
                        }
                        return colorName.substring(0, 1).toUpperCase() + colorName.substring(1).toLowerCase();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //volume
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                JSONObject item = (JSONObject) adapter.getItem(i);
                AppLog.d("MAN", "getToName, loop : " + (i) + ", item : " + (item.toString(4)));
                Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                switch (selectedCategory) {
                    // A developer row with an unknown name returns nothing here, and the loop
                    // moves on to the next row.
                    case 1: {//volume
                        String str = item.getString("SELECTED_COLOR");

                        if (getString(R.string.volume_10).equals(str)) {
                            return "D1";
                        }
                        if (getString(R.string.volume_20).equals(str)) {
                            return "D2";
                        }
                        if (getString(R.string.volume_30).equals(str)) {
                            return "D3";
                        }
                        if (getString(R.string.volume_40).equals(str)) {
                            return "D4";
                        }
                        if (getString(R.string.volume_7).equals(str)) {
                            return "D7";
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sums SELECTED_CAPA over all rows in stored units. It returns 0.0 before the adapter is set
     * or when the list is empty, and it skips rows that have no amount.
     */
    private double getTotalCapa() {
        ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());
        double total = 0.0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                try {
                    JSONObject item = (JSONObject) adapter.getItem(i);
                    total += item.getDouble("SELECTED_CAPA");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return total;
    }

    /**
     * Turns a stored amount into display text in the unit the toggle selects. Grams come out as a
     * raw double, so 1.5 gives "45.0 g"; callers trim that text.
     */
    final String formatAmount(double amount) {

        double gram = (300) * amount; // oz to g
        // Together with the line above, this is 30 g per stored unit, so the 8-unit limit is the
        // 240 g that Next reports.
        gram /= 10.0;

        AppLog.d("CAP", "gram : " + (gram) + ", divide : " + (amount));

        if (mOzGramButton.isChecked()) {
            // Scales to hundredths of a gram and puts the count over 3000, which is one unit at
            // that scale. Example: 1.5 gives 4500 over 3000, and a reduced pair of 3 and 2 reads
            // "1 1/2 oz". With the same kind of pair, 0.5 gives "1/2 oz" and 2.0 gives "2 oz". For
            // 0.01667 the cast truncates 50.01 to 50, giving 50 over 3000.
            int v = (int) (gram * 100.0);
            int[] frac = CameraFormulationFragment.reduceFraction(v, 300 * 10);
            int divValue = frac[0] / frac[1];
            int divRest = frac[0];
            divRest %= frac[1];

            AppLog.d("CAP", "divValue : " + (divValue) + ", divRest : " + (divRest));

            // A zero remainder means a whole amount, so the fraction part is dropped.
            if (divRest == 0) {
                return divValue + " oz";
            }

            if (divValue == 0) {
                return divRest + "/" + (frac[1]) + " oz";
            }

            return divValue + " " + divRest + "/" + (frac[1]) + " oz";
        }

        return gram + " g";
    }

    /**
     * Stylist chosen on step 2, as JSON. It is null until a stylist is chosen and is reset on
     * back; Next uses it to decide between opening that step and saving.
     */
    private JSONObject mStylist = null;

    /**
     * Moves to step 2. The fragment is created only once while the step is open, and Next stays
     * disabled until the fragment's callback delivers a stylist.
     */
    private void showStylistSelection() {
        updateStepGuide(2, 2);

        if (mCustomerFragment == null) {
            Button button = (Button) findViewById(R.id.next);
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.btn_select);


            mFrameLayout.setVisibility(View.VISIBLE);
            mStylist = null;
            mCustomerFragment = new DesignerListFragment();
            mCustomerFragment.setSelectListener(new ResultCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        // The callback hands over the stylist as a JSON string; saving later reads
                        // PK_PERSONNEL_ID, LAST_NAME and FIRST_NAME from it.
                        mStylist = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Button button = (Button) findViewById(R.id.next);
                    button.setEnabled(true);
                    button.setBackgroundResource(R.drawable.btn_select_red);
                }
            });


            // The fragment fills the frame shown above, over the formula list.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragments, mCustomerFragment).commit();
        }

        ((Button)findViewById(R.id.next)).setText(R.string.S_U_B_M_I_T);
    }

    /**
     * Shows a volume picker. The tapped button turns red and its id is kept; the dialog's next
     * button appends a developer row of 1.0 with the matching volume string.
     */
    private void showDeveloperDialog() {
        mSelectedVolumeId = R.id.manual_developer_volume_10;

        View layout = getLayoutInflater().inflate(R.layout.dialog_developer_extra, null);

        final View volume7 = layout.findViewById(R.id.manual_developer_volume_7);
        final View volume10 = layout.findViewById(R.id.manual_developer_volume_10);
        final View volume20 = layout.findViewById(R.id.manual_developer_volume_20);
        final View volume30 = layout.findViewById(R.id.manual_developer_volume_30);
        final View volume40 = layout.findViewById(R.id.manual_developer_volume_40);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                // All five buttons are reset before the tapped one is marked, so only one shows as
                // selected.
                volume7.setBackgroundResource(R.drawable.btn_select);
                volume10.setBackgroundResource(R.drawable.btn_select);
                volume20.setBackgroundResource(R.drawable.btn_select);
                volume30.setBackgroundResource(R.drawable.btn_select);
                volume40.setBackgroundResource(R.drawable.btn_select);

                mSelectedVolumeId = v.getId();
                v.setBackgroundResource(R.drawable.btn_select_red);
            }
        };
        volume7.setOnClickListener(ocl);
        volume10.setOnClickListener(ocl);
        volume20.setOnClickListener(ocl);
        volume30.setOnClickListener(ocl);
        volume40.setOnClickListener(ocl);


        boolean ozGram = mOzGramButton.isChecked();

        mDeveloperDialog = DebugHelper.createViewDialog(this, layout);

        mDeveloperDialog.findViewById(R.id.btn_dialog_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("SELECTED_CATEGORY", 1);
                    switch (mSelectedVolumeId) {
                        case R.id.manual_developer_volume_7:
                            obj.put("SELECTED_COLOR", getString(R.string.volume_7));
                            break;
                        case R.id.manual_developer_volume_10:
                            obj.put("SELECTED_COLOR", getString(R.string.volume_10));
                            break;
                        case R.id.manual_developer_volume_20:
                            obj.put("SELECTED_COLOR", getString(R.string.volume_20));
                            break;
                        case R.id.manual_developer_volume_30:
                            obj.put("SELECTED_COLOR", getString(R.string.volume_30));
                            break;
                        case R.id.manual_developer_volume_40:
                            obj.put("SELECTED_COLOR", getString(R.string.volume_40));
                            break;
                    }
                    // Every new developer starts at 1.0, the value the plus and minus tables step
                    // from.
                    obj.put("SELECTED_CAPA", 1.0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());
                adapter.add(obj);
                // refreshTotal redraws the list after the add, so the new row shows with its
                // amount.
                refreshTotal();

                mDeveloperDialog.dismiss();
            }
        });

        // Closing adds nothing; the selection is simply discarded.
        mDeveloperDialog.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugHelper.logClick(v);
                mDeveloperDialog.dismiss();
            }
        });

        DialogManager.getInstance().show(mDeveloperDialog);
    }

    /**
     * Builds the target name and both encodings and passes them, with a full-screen dialog, to
     * finishTransaction. When that dialog is dismissed, the main screen is flagged to refresh its
     * history and this activity finishes.
     */
    private void sendFormulaAndFinish() {
        Dialog dlg = DebugHelper.createFullScreenDialog(getActivity());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    MainActivity.context.pendingHistoryRefresh = true;
                    ((BaseConnectActivity) getActivity()).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        boolean ozGram = mOzGramButton.isChecked();

        String toName = getToName();
        // For example, a first colour row of "50-7N" gives toName "7GN" and fromTo "1M7GN".
        String fromTo = "1M" + toName;

        int fwVersion = getDefaultVersion();
        AppLog.d("MAN", "fromTo : " + (fromTo));
        boolean adjuster = false;
        try {
            JSONObject obj = new JSONObject(buildFormulaJson());
            AppLog.d("GG", "getSendCode() : " + (buildColorCode()) + ", getSendCodeForM2plus() : " + (obj));
            // adjuster is true when the formula holds at least one additive. A JSON failure leaves
            // it false.
            adjuster = obj.has("ADDITIVES") && obj.getJSONArray("ADDITIVES").length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        getTarget();
        // The colour code and formula JSON are built again here from the rows as they stand now.
        finishTransaction(dlg, fromTo, toName, 0, fwVersion, 0, buildColorCode(), true, 0, ozGram, mCustomerCode, buildFormulaJson(), adjuster);
    }

    /**
     * Maps additive names, ignoring case, to the single letters used in both encodings. Any other
     * name yields its own first character, so "BLUE-ASH" gives "B".
     */
    private String getAdditiveCode(String code) {
        AppLog.d("COL", "getAdditiveCodeName, name : " + (code));
        if (code.equalsIgnoreCase("1N")) {
            return "A";
        } else if (code.equalsIgnoreCase("3N")) {
            return "B";
        } else if (code.equalsIgnoreCase("5N")) {
            return "C";
        } else if (code.equalsIgnoreCase("CLEAR")) {
            return "D";
        } else if (code.equalsIgnoreCase("RED")) {
            return "E";
        } else if (code.equalsIgnoreCase("GOLD")) {
            return "F";
        } else if (code.equalsIgnoreCase("VIOLET")) {
            return "G";
        } else if (code.equalsIgnoreCase("ASH")) {
            return "H";
        } else if (code.equalsIgnoreCase("BEIGE")) {
            return "I";
        } else if (code.equalsIgnoreCase("BLUE")) {
            return "J";
        } else if (code.equalsIgnoreCase("ORANGE")) {
            return "K";
        }
        return code.substring(0, 1);
    }

    protected EmptyConnectionListener mKeyListener = null;

    /**
     * Created lazily and reused, so setColorSensingEnabled removes the same instance it added. Key
     * events are consumed while a measurement runs or while the screen is idle, and are reported
     * as not handled in any other state.
     */
    public EmptyConnectionListener getKeyListener() {
        if (mKeyListener == null) {
            mKeyListener = new EmptyConnectionListener() {

                @Override
                public boolean onKey(KeyId key, KeyState state) {
                    Log.d("KEYS", key + " " + state);
                    // The measuring check comes first, so keys during a measurement are consumed
                    // even when the screen is not idle.
                    if (ScreenState.getInstance().isMeasuring()) {
                        DebugHelper.logKeyEvent(key, state);
                        return true;
                    }
                    if (!ScreenState.getInstance().isIdle()) {
                        return false;
                    }
                    DebugHelper.logKeyEvent(key, state);
                    return true;
                }
            };
        }
        return mKeyListener;
    }

    @Override
    public void registerCameraListener() {
        // Installs a new device listener on each resume. Each touch reading plays the shutter
        // sound and logs its colour values on the UI thread.
        ScreenState.getInstance().setCameraListener(new EmptyDeviceListener() {

            @Override
            public boolean onTouch(final float hue, final float lightness, final float a, final float b, final int red, final int green,
                                   final int blue) {

                SoundPlayer.playShutter();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String log = "Hue : " + hue + ", L : " + lightness + ", a : " + a + ", b : " + b + ", " + "R : " + red + ", "
                                + "G : " + green + ", B : " + blue;

                        AppLog.d("CO", "onColorSense, " + log);
                    }
                });

                return true;
            }

            @Override
            public boolean onStateChanged(ConnectionState state) {
                // State changes are reported as not handled.
                return false;
            }
        });
    }

    /**
     * Adds the key listener on resume and removes it on pause, so it is registered only while this
     * screen is between those two calls.
     */
    public void setColorSensingEnabled(boolean enabled) {
        EmptyConnectionListener listener = getKeyListener();
        if (listener == null) {
            return;
        }

        if (enabled) {
            ScreenState.getInstance().addListener(listener);
        } else {
            ScreenState.getInstance().removeListener(listener);
        }
    }

    /**
     * For the picker's request code, this re-enables launching and adds the returned shade as a
     * row when the result is OK. It refreshes the total in either case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3030) {
            Log.v("CASE", "case 2");
            mActivityLaunchable = true;
            if (resultCode == Activity.RESULT_OK) {

                try {

                    // Additive results start at their smallest step: 0.125 for orange and 0.01667,
                    // one shot, for the rest. Colours start at 1.0. Names are stored upper-case.
                    boolean isAdjuster = data.getBooleanExtra("IS_ADJUSTMENT", false);
                    String color = data.getStringExtra("SELECTED_COLOR");
                    JSONObject obj = new JSONObject();
                    obj.put("SELECTED_COLOR", color.toUpperCase());

                    int category = isAdjuster ? 2 : 0;
                    obj.put("SELECTED_CATEGORY", category);

                    switch (category) {
                        case 0:
                            obj.put("SELECTED_CAPA", 1.0);
                            break;
                        case 2:
                            if (color.equalsIgnoreCase("Orange")) {
                                obj.put("SELECTED_CAPA", 0.125);
                            } else {
                                obj.put("SELECTED_CAPA", 0.01667);
                            }
                            break;
                    }
                    ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());
                    adapter.add(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            refreshTotal();
        }
    }

    /**
     * Dispatches button presses by view id. Adding is capped at three colours, two developers and
     * three additives. Next validates the total and moves through the steps.
     */
    public void onClick(View v) {
        DebugHelper.logClick(v);
        ArrayAdapter adapter = ((ArrayAdapter) mAddedListView.getAdapter());

        switch (v.getId()) {
            case R.id.back:
                // On step 2, back drops the chosen stylist, tears down the fragment and returns to
                // step 1 with Next enabled. On step 1 it closes the screen.
                if (mCustomerFragment != null) {
                    mStylist = null;
                    getSupportFragmentManager().beginTransaction().hide(mCustomerFragment).commit();
                    mCustomerFragment.clearGrid();
                    mCustomerFragment = null;
                    mFrameLayout.setVisibility(View.GONE);

                    Button button = (Button) findViewById(R.id.next);
                    button.setText(R.string.N_E_X_T);
                    button.setEnabled(true);
                } else {
                    finish();
                }
                break;
            case R.id.btn_home:
                onBackPressed();
                break;
            case R.id.connect_bluetooth:
                startActivity(new Intent(this, BluetoothActivity.class));
                break;
            case R.id.manual_add_color: {

                int iSubColorCnt = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    JSONObject item = (JSONObject) adapter.getItem(i);
                    try {
                        Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                        switch (selectedCategory) {
                            case 0: {//color
                                iSubColorCnt++;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Three colour rows is the cap; a fourth attempt shows a notice instead of the
                // picker.
                if (iSubColorCnt >= 3) {
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.There_is_already_a_color_selected)
                            .setNeutralButton(R.string.ok, null)
                            .create();
                    DialogManager.getInstance().show(dlg);
                    return;
                }
                launchHtmlSelector(0);
                break;
            }
            case R.id.manual_add_developer: {
                int iDeveloperCnt = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    JSONObject item = (JSONObject) adapter.getItem(i);
                    try {
                        Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                        switch (selectedCategory) {
                            case 1: {//developer
                                iDeveloperCnt++;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Two developer rows is the cap.
                if (iDeveloperCnt >= 2) {
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.There_is_already_a_developer_selected)
                            .setNeutralButton(R.string.ok, null)
                            .create();
                    DialogManager.getInstance().show(dlg);
                    return;
                }
                showDeveloperDialog();
                break;
            }
            case R.id.manual_add_trending:
                launchHtmlSelector(4);
                break;
            // Opens the picker in additive mode, so its result is added as a category 2 row.
            case R.id.manual_add_adjustment:

                int addCnt = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    JSONObject item = (JSONObject) adapter.getItem(i);
                    try {
                        Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
                        switch (selectedCategory) {
                            case 2: {//adjust
                                addCnt++;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Three additive rows is the cap.
                if (addCnt >= 3) {
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.You_have_already_selected_three_additives)
                            .setNeutralButton(R.string.ok, null)
                            .create();
                    DialogManager.getInstance().show(dlg);
                    return;
                }
                launchHtmlSelector(2);

                break;
            case R.id.next: {
                double total = getTotalCapa();

                double minValue = 0;

                AlertDialog.Builder builder;
                // The same 8-unit limit that refreshTotal warns about, shown as 8 oz or 240 g.
                if (total > 8.0) {
                    String msg = getString(R.string.You_cannot_dispense_more_than);
                    if (mOzGramButton.isChecked()) {
                        msg += " 8 oz.";
                    } else {
                        msg += " 240 g.";
                    }
                    builder = new AlertDialog.Builder(getActivity())
                            .setMessage(msg);
                } else if (total <= minValue) {
                    builder = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.At_least_one_must_be_selected));
                } else {
                    AppLog.d("NE", "next, mStylist : " + (mStylist));
                    // No-internet builds skip the stylist step and send the formula at once,
                    // storing placeholder names. Otherwise, the first valid press opens the
                    // stylist step, and a press after a stylist is chosen saves the transaction.
                    if (isNoInternetVersion()) {
                        PreferenceStore.putString(this, "CUSTOMER_NAME", "NO INTERNET");
                        PreferenceStore.putString(this, "STYLIST_NAME",  "NO INTERNET");
                        sendFormulaAndFinish();
                    } else {
                        if (mStylist == null) {
                            showStylistSelection();
                        } else {
                            saveTransaction();
                        }
                    }
                    // Returning here skips the error dialog that is built only for the two invalid
                    // cases.
                    return;
                }
                AlertDialog dlg = builder
                        .setNeutralButton(R.string.ok, null)
                        .create();
                DialogManager.getInstance().show(dlg);
                break;
            }
        }
    }

    /**
     * Fixed at 1 and passed to finishTransaction as the version.
     */
    private int getDefaultVersion() {
        return 1;
    }

    /**
     * The order matters here. Views are bound before the toggle listener and adapter are set, and
     * the adapter exists before the mode 1 parse adds rows. The stored unit is applied after the
     * first refresh, so a toggle that changes state refreshes again through its listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        ButterKnife.bind(this);
        View stepGuideLayout = findViewById(R.id.step_guide_layout);
        mCustomerCode = DebugHelper.createId(MainActivity.context.isNoInternetVersion());

        ArrayList<String> selectionItems = new ArrayList<String>();
        ArrayList<String> selectionDisplays = new ArrayList<String>();
        mMode = getIntent().getIntExtra("MODE", 0);

        mOzGramButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.d("CAA", "isChecked : " + (isChecked));
                // Stored on every change, so the next visit opens in the same unit.
                PreferenceStore.putBoolean(ManualActivity.this, "USE_OZ", isChecked);
                // The first change is not logged as a user click. When the stored unit differs
                // from the toggle's initial state, that first change comes from the setChecked
                // call below.
                if (mFirstCheck) {
                    mFirstCheck = false;
                } else {
                    DebugHelper.logCheckedChange(buttonView, isChecked);
                }
                refreshTotal();
            }
        });
        // The adapter's getView inflates its own row layout, so the -1 resource is not used for
        // rows.
        ArrayAdapter adapter = new ManualItemAdapter(this, this, -1);
        mAddedListView.setAdapter(adapter);


        // Mode 1 prefills the list from a code in buildColorCode's format, such as
        // "MC7GN1P0D21P0".
        if (mMode == 1) {
            String colorCode = getIntent().getStringExtra("COLOR_CODE");
            AppLog.d("CODE", "colorCode : " + (colorCode));
            if (colorCode.startsWith("M")) {
                colorCode = colorCode.substring(1);

                // Each match is one amount: a single digit, a P, then digits. The text from the
                // end of the previous match up to the end of this one is one row; its first letter
                // is the type, and the rest before the amount is the name. Example: with the M
                // dropped, "C7GN1P0D21P0" splits into "C7GN1P0" (colour "50-7N", 1.0) and "D21P0"
                // (developer volume_20, 1.0).
                Pattern p = Pattern.compile("\\d{1}P\\d*");
                Matcher m = p.matcher(colorCode);

                int start = 0;

                while (m.find()) {
                    int end = m.end();
                    int amountStart = m.start();
                    String str = colorCode.substring(start, end);
                    AppLog.d("MAN", "str : " + (str));

                    try {
                        JSONObject item = new JSONObject();
                        String name = colorCode.substring(start + 1, amountStart);
                        String capa = colorCode.substring(amountStart, end);
                        AppLog.d("MAN", "name : " + (name) + ", capa : " + (capa));
                        // The P marks the decimal point, so "0P125" becomes 0.125.
                        item.put("SELECTED_CAPA", Double.parseDouble(capa.replace("P", ".")));
                        if (str.startsWith("C")) {
                            item.put("SELECTED_CATEGORY", 0);
                            String colorName = toFiftyColorCode(name);
                            item.put("SELECTED_COLOR", colorName);
                        } else if (str.startsWith("D")) {
                            item.put("SELECTED_CATEGORY", 1);
                            // Any name other than 1 to 4 becomes the 7 volume string.
                            String colorName = name.equals("1") ? getString(R.string.volume_10)
                                    : name.equals("2") ? getString(R.string.volume_20)
                                    : name.equals("3") ? getString(R.string.volume_30)
                                    : name.equals("4") ? getString(R.string.volume_40)
                                    : getString(R.string.volume_7);
                            item.put("SELECTED_COLOR", colorName);
                        } else if (str.startsWith("A")) {
                            item.put("SELECTED_CATEGORY", 2);
                            String colorName = toAdditiveColorName(name);
                            item.put("SELECTED_COLOR", colorName);
                        } else if (str.startsWith("M")) {
                            item.put("SELECTED_CATEGORY", 3);

                            if (name.equalsIgnoreCase("1Q")) {
                                String colorName = "Beige".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("2Q")) {
                                String colorName = "Blue-Ash".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("3Q")) {
                                String colorName = "Clear".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("4Q")) {
                                String colorName = "Gold".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("5Q")) {
                                String colorName = "Orange".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("6Q")) {
                                String colorName = "Red".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("7Q")) {
                                String colorName = "Blue".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("8Q")) {
                                String colorName = "Violet".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("9Q")) {
                                String colorName = "Black".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("10Q")) {
                                String colorName = "Darkest-Brown".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            } else if (name.equalsIgnoreCase("11Q")) {
                                String colorName = "Medium-Brown".toUpperCase();
                                item.put("SELECTED_COLOR", colorName);
                            }
                        }

                        // A row that fails to parse is skipped, and start still moves past it.
                        adapter.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    start = end;
                }
            }
        }

        // Only two steps are shown: colour and designer.
        stepGuideLayout.findViewById(R.id.step_layout_3).setVisibility(View.GONE);
        stepGuideLayout.findViewById(R.id.step_layout_4).setVisibility(View.GONE);

        View orderStep = stepGuideLayout.findViewById(R.id.step_layout_2);

        ImageView headImageView = (ImageView) orderStep.findViewById(R.id.step_head);
        headImageView.setImageResource(R.drawable.process_arrow_gray_trans);

        ((TextView) stepGuideLayout.findViewById(R.id.step_name_1)).setText(R.string.SELECT_COLOR);
        ((TextView) stepGuideLayout.findViewById(R.id.step_name_2)).setText(R.string.SELECT_DESIGNER);

        updateStepGuide(1, 2);

        // Draws the prefilled rows and the total in the toggle's initial unit.
        refreshTotal();

        // The default is oz when no unit is stored.
        if( PreferenceStore.getBoolean(this, "USE_OZ", true)) {
            mOzGramButton.setChecked(true);
        } else {
            mOzGramButton.setChecked(false);
        }

        // Without internet there is no stylist step, so the guide is hidden and Next reads submit
        // from the start.
        if( isNoInternetVersion() ) {
            stepGuideLayout.setVisibility(View.GONE);
            ((Button) findViewById(R.id.next)).setText(R.string.S_U_B_M_I_T);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared analysis state when this screen is destroyed.
        AnalysisState.getInstance().reset();
    }

    @Override
    public void onPause() {
        super.onPause();
        setColorSensingEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCameraListener();
        setColorSensingEnabled(true);
    }

    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog, so getSaveProgressDialog
     * returns null outside a save.
     */
    private ProgressDialog mProgressDialog = null;

    // The progress dialog the transaction save shows its progress in, or null.
    private ProgressDialog getSaveProgressDialog() {
        return mProgressDialog;
    }

    @Override
    protected void dismissProgressDialog() {
        if( mProgressDialog != null ){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void showProgressDialog() {
        // Logs the caller's stack trace at error level to record where the dialog was opened from.
        Exception ex = new Exception();
        AppLog.e("SHOW", ex.toString(), ex);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(getString(R.string.Waiting));
        // Starts with a max of 0; the same dialog is handed to insertTransaction through
        // getSaveProgressDialog.
        mProgressDialog.setMax(0);
        DialogManager.getInstance().show(mProgressDialog);
    }
}
