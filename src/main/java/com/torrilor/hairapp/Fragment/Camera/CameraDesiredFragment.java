/*
 * Lets the user choose up to three target hair colors, one per slot, and records them in the
 * shared AnalysisState and in preferences. Tapping a slot stores its index in selectedIndex and
 * opens HtmlSelector with request code 3030. onActivityResult turns the returned name into an RGB
 * value and hands it to applyColor, which updates the swatch, endColors, selectedCodes and the
 * AVG_R/G/B preferences. Outside combination mode, applyColor also starts ColorAnalysisTask, which
 * tints that slot's hair region and shows the result in CameraActivity. setupViews sizes and
 * prefills the slots when the view is created, onResume rebuilds them from endColors, and the
 * parent CameraColorSelector is notified after each pick and on every resume.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.HtmlSelector;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.HairTinter;
import com.torrilor.hairapp.util.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for up to three desired-color slots. Slot index 0..2 is the same across colorMenus,
 * dyeButtons, drawigButtons, selectedColorNames and AnalysisState.endColors; the binding
 * class fixes that order.
 */
public class CameraDesiredFragment extends Fragment {
    /**
     * Container of each slot; setupViews shows or hides these by slot count, and then overrides
     * slots 2 and 3 directly by id.
     */
    @BindViews({R.id.color_menu, R.id.color_menu2, R.id.color_menu3})
    List<LinearLayout> colorMenus;

    /**
     * Slot 0..2 the picker was last opened for, set by the click handlers. It is read by
     * onActivityResult, by the selectedCodes write in applyColor, and by ColorAnalysisTask when
     * that task runs, so the value at that moment decides which region is tinted.
     */
    int selectedIndex = 0;

    /**
     * Lets only one picker be open at a time: openColorPicker clears it, and onActivityResult sets
     * it again for request 3030 whatever the resultCode, so a cancelled pick still allows
     * reopening.
     */
    private boolean pickerAvailable = true;
    /**
     * Last chosen name per slot, null until picked; openColorPicker sends the current slot's entry
     * as the SELECTED_COLOR extra.
     */
    String[] selectedColorNames = {null, null, null};

    /**
     * Round swatch per slot, painted with the chosen color by applyColor and onResume; index order
     * is slot order, not color channel.
     */
    @BindViews({R.id.color_red, R.id.color_green, R.id.color_blue})
    List<CircleImageView> drawigButtons;
    @BindViews({R.id.btn_color_choice, R.id.btn_color_choice2, R.id.btn_color_choice3})
    List<Button> dyeButtons;

    /**
     * Distinct slot indices that hold a color, whether from a pick, a customer prefill or
     * onResume; a contains check keeps each index once so its size counts filled slots.
     */
    private ArrayList<Integer> clickedIndices = new ArrayList<>();
    /**
     * Set to true by applyColor or onResume and never reset to false in this class; isComplete
     * exposes it to the parent.
     */
    private boolean colorsComplete = false;

    /**
     * ANALYSIS_TYPE 1 takes the count from COMBINATION_ZONE_COUNT (default 3); other types use
     * dyeCount. INVISIBLE keeps the button's space in the layout. Example: count 2 shows buttons
     * 0 and 1 and hides 2. A count of 3 or more shows all three; 0 or less hides all.
     */
    public void updateDyeButtons() {
        // Type 1 reads the zone count from preferences; all other types use the shared dyeCount.
        if( PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1 ){
            int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            for (int i = 0; i < 3; i++) {
                Button dyeBtn = dyeButtons.get(i);
                if (i < count) {
                    dyeBtn.setVisibility(View.VISIBLE);
                } else {
                    dyeBtn.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (i < AnalysisState.getState().dyeCount) {
                    dyeButtons.get(i)
                            .setVisibility(View.VISIBLE);
                } else {
                    dyeButtons.get(i)
                            .setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled; any other request code leaves all state
        // untouched and sends no notification.
        if (requestCode == 3030) {
            Log.v("CASE", "case 1");
            // Re-enabled before the result check so a cancelled or failed pick does not lock the
            // picker.
            pickerAvailable = true;
            if (resultCode == Activity.RESULT_OK) {
                int index = data.getIntExtra("SELECTED_INDEX", 1);
                // Starts as -1, which is opaque white, so a type-5 name that matches no entry
                // below ends up as r, g and b of 255.
                int rgb = -1;
                String selectedColorString = data.getStringExtra("SELECTED_COLOR");
                int mSelectedAnalysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);

                AppLog.log("MUL", "type : " + mSelectedAnalysisType + ", selectedColor : " + selectedColorString +
                    ", LitePreference.getInt(getActivity(), COMBINATION_TYPE_" + (selectedIndex + 1) + ", 0) : " + PreferenceStore.getInt( getActivity(), "COMBINATION_TYPE_" + (selectedIndex + 1), 0));

                // Uses the fixed color-resource table for type 5, or for type 1 when the current
                // slot's own zone type is 5. Example: slot 1 reads COMBINATION_TYPE_2.
                if (mSelectedAnalysisType == 5
                        || (mSelectedAnalysisType == 1 &&
                        PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (selectedIndex + 1), 0) == 5)) {
                    // Exact, case-sensitive comparison of the returned name; equals on the literal
                    // also handles a null name, which falls through to the -1 default.
                    if ("DANGEROUSLY RED".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_DangerouslyRed);
                    } else if ("ORANGE YOU OBSESSED".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_OrangeYouObsessed);
                    } else if ("MELLOW MY YELLOW".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_MellowMyYellow);
                    } else if ("PEARL WHITE".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_PearlWhite);
                    } else if ("GRASS ROOTS".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_GrassRoots);
                    } else if ("OUT OF THE BLUE".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_OutoftheBlue);
                    } else if ("VIVA VIOLET".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_VivaViolet);
                    } else if ("SHADES OF GRAY".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_ShadesofGray);
                    } else if ("JUST PEACHY".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_JustPeachy);
                    } else if ("LA LA LAVENDER".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_LalaLavender);
                    } else if ("MINT TO BE".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_MinttoBe);
                    } else if ("TOTALLY TEAL".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_TotallyTeal);
                    } else if ("YOUR FUCHSIA LOOKS BRIGHT".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_YourFuchsiaLooksBright);
                    } else if ("WILD WATERMELON".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_WildWatermelon);
                    } else if ("ROSE GOLD".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_RoseGold);
                    } else if ("SUB LIME".equals(selectedColorString)) {
                        rgb = MainActivity.context.getResources().getColor(R.color.chromashine_SubLime);
                    }
                } else {
                    // Every other type resolves the name to a color through ColorNameResolver.
                    rgb = new ColorNameResolver(getActivity()).getColorValue(selectedColorString);
                }

                AppLog.log("MUL", "rgb : " + rgb + ", selected : " + selectedColorString);
                // Stored before applyColor so that reopening the picker for this slot passes this
                // name back as the current choice.
                selectedColorNames[selectedIndex] = selectedColorString;
                // Only the channels are passed on; applyColor rebuilds an opaque color with
                // Color.rgb, so any alpha in rgb is dropped.
                applyColor(selectedIndex, selectedColorString, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
            }

            ((CameraColorSelector) getParentFragment()).notifySelectionChanged();
        }
    }

    /**
     * Records one slot's color everywhere it is kept. It is called by onActivityResult with
     * selectedIndex and by setupViews for each prefilled slot. index must be 0..2 because
     * drawigButtons holds three views.
     */
    public void applyColor(int index, String selectedColor, int r, int g, int b) {
        Log.d("color", "" + r);
        Log.d("color", r + "  " + g + " " + b);
        // These preferences pass the color to startAnalysis, which reads them back, so they must
        // be written before startAnalysis below; with several prefilled slots the last one written
        // wins.
        PreferenceStore.putInt(getActivity(), "AVG_R", r);
        PreferenceStore.putInt(getActivity(), "AVG_G", g);
        PreferenceStore.putInt(getActivity(), "AVG_B", b);

        ImageLoader.setDrawableByName(drawigButtons.get(index), Color.rgb(r, g, b));

        // Created lazily so the first slot picked in a session starts the shared list.
        if (AnalysisState.getState().endColors == null) {
            AnalysisState.getState().endColors = new ArrayList<>();
        }

        // Slots not yet picked before this one are padded with 0 (alpha 0, not a color), so list
        // position equals index even when slots are filled out of order.
        while (AnalysisState.getState().endColors.size() <= index) {
            AnalysisState.getState().endColors.add(0);
        }
        // Example: with an empty list and index 2, the loop adds three zeros and set gives [0, 0,
        // color]; onResume later skips the zeros because their alpha is 0.
        AnalysisState.getState().endColors.set(index, Color.rgb(r, g, b));

        int mSelectedAnalysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);

        if (AnalysisState.getState().selectedCodes == null) {
            AnalysisState.getState().selectedCodes = new ArrayList<>();
        }
        // Pads with "" placeholders up to this slot so the set below has a position to write to.
        // Non-chromashine slots keep "".
        while (AnalysisState.getState().selectedCodes.size() <= index) {
            AnalysisState.getState().selectedCodes.add("");
        }

        // For type-5 slots the picked name itself is kept as the code, written at selectedIndex.
        if (mSelectedAnalysisType == 5
                || (mSelectedAnalysisType == 1 &&
                PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (selectedIndex + 1), 0) == 5)) {
            AnalysisState.getState().selectedCodes.set(selectedIndex, selectedColor);
        }

        if (mSelectedAnalysisType != 5 && mSelectedAnalysisType == 1) {
            int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            // reads each zone's type; the values are not used
            for (int ii = 0; ii < count; ii++) {
                int type = PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (ii + 1), 0);
            }
        }

        // Outside combination mode the tint runs right away, but only when isNoInternetVersion
        // returns false. In combination mode nothing is started here.
        if (mSelectedAnalysisType != 1 && !MainActivity.context.isNoInternetVersion()) {
            // startAnalysis reads back the AVG values written at the top of this method.
            startAnalysis();
            // The parent's selection is updated only when the parent is a CameraColorSelector.
            Fragment parent = getParentFragment();
            if (parent instanceof CameraColorSelector) {
                ((CameraColorSelector) parent).updateSelection();
            }
        }

        // Records the slot once, so picking the same slot twice does not count toward completion.
        if (!clickedIndices.contains(index)) {
            clickedIndices.add(index);
        }
        // Type 1 is complete only when the number of distinct filled slots equals the zone count.
        // Example: with count 3, picks on slots 0, 1 and 1 again leave the size at 2; a pick on
        // slot 2 makes it 3 and sets the flag.
        if (mSelectedAnalysisType == 1) {
            int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            AppLog.log("RES", "count : " + count + ", mIsClicked.size : " + clickedIndices.size());
            if (count == clickedIndices.size()) {
                colorsComplete = true;
            }
        } else {
            // Every other type is complete after any one color.
            colorsComplete = true;
        }

        AppLog.log("MUL", "index : " + index + ", code : " + selectedColor);
        if (getView() == null) {
            // not attached yet (called from onCreateView); onResume sets the labels
            return;
        }
        // Updates the label of the slot's own text view; an index outside 0..2 changes no label.
        switch (index) {
            case 0 :
                ((TextView) getView().findViewById(R.id.tv_select_color_1)).setText(selectedColor);
                break;

            case 1 :
                ((TextView) getView().findViewById(R.id.tv_select_color_2)).setText(selectedColor);
                break;

            case 2 :
                ((TextView) getView().findViewById(R.id.tv_select_color_3)).setText(selectedColor);
                break;

            default:
                break;
        }
    }

    /**
     * Read by the parent to decide whether a target color is set; stays false in type 1 until
     * every zone has a color.
     */
    public boolean isComplete() {
        return colorsComplete;
    }

    /**
     * Each of the three handlers sets the slot before calling openColorPicker, which reads
     * selectedIndex for its extras.
     */
    @OnClick(R.id.btn_color_choice_layout)
    public void clickColorMenu() {
        DebugHelper.logClick(getView().findViewById(R.id.btn_color_choice_layout));
        selectedIndex = 0;
        openColorPicker();
    }

    @OnClick(R.id.btn_color_choice_layout2)
    public void clickColorMenu2() {
        DebugHelper.logClick(getView().findViewById(R.id.btn_color_choice_layout2));
        selectedIndex = 1;
        openColorPicker();
    }

    @OnClick(R.id.btn_color_choice_layout3)
    public void clickColorMenu3() {
        DebugHelper.logClick(getView().findViewById(R.id.btn_color_choice_layout3));
        selectedIndex = 2;
        openColorPicker();
    }

    /**
     * Called from onCreateView once the views are bound. It sets slot visibility and labels,
     * refreshes the dye buttons, and then prefills slots from the current customer's saved colors,
     * unless any slot in use is type 5.
     */
    public void setupViews(View view){
        int mSelectedAnalysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
        Log.v("VV", "in desired, type : " + mSelectedAnalysisType);

        // Type 1 shows as many menus as the zone count; a count of 3 or more shows all three.
        if (mSelectedAnalysisType == 1) {
            int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            Log.v("VV", "in desired, count : " + count);
                for (int i = 0; i < 3; i++) {
                    LinearLayout colorMenu = colorMenus.get(i);
                    if (i < count) {
                        colorMenu.setVisibility(View.VISIBLE);
                    } else {
                        colorMenu.setVisibility(View.INVISIBLE);
                    }
                }
        } else {
            // Other types show as many menus as dyeCount.
            for (int i = 0; i < 3; i++) {
                if (i < AnalysisState.getState().dyeCount) {
                    colorMenus.get(i)
                            .setVisibility(View.VISIBLE);
                } else {
                    colorMenus.get(i)
                            .setVisibility(View.INVISIBLE);
                }
            }
        }

        TextView hair_color_1 = view.findViewById(R.id.hair_color_1);
        TextView hair_color_2 = view.findViewById(R.id.hair_color_2);
        TextView hair_color_3 = view.findViewById(R.id.hair_color_3);

        // Applied after the loops above, so for types other than 1 only the first menu can stay
        // visible whatever dyeCount is. Type 1 shows menus 2 and 3 again by count below.
        view.findViewById(R.id.color_menu3).setVisibility(View.GONE);
        view.findViewById(R.id.color_menu2).setVisibility(View.GONE);


        // A single slot gets the plain label; combination mode numbers all three labels.
        if (mSelectedAnalysisType != 1) {
            hair_color_1.setText(MainActivity.context.getString(R.string.D_E_S_I_R_E_D_H_A_I_R_C_O_L_O_R));
        } else {
            int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            hair_color_1.setText(MainActivity.context.getString(R.string.D_E_S_I_R_E_D_H_A_I_R_C_O_L_O_R) + " 1");
            hair_color_2.setText(MainActivity.context.getString(R.string.D_E_S_I_R_E_D_H_A_I_R_C_O_L_O_R) + " 2");
            hair_color_3.setText(MainActivity.context.getString(R.string.D_E_S_I_R_E_D_H_A_I_R_C_O_L_O_R) + " 3");

            // Example: count 2 shows menu 2 and leaves menu 3 gone; count 1, or any count other
            // than 2 or 3, leaves both gone.
            switch (count) {
                case 1 :
                    break;
                case 2 :
                    view.findViewById(R.id.color_menu2).setVisibility(View.VISIBLE);
                    break;
                case 3 :
                    view.findViewById(R.id.color_menu3).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.color_menu2).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        updateDyeButtons();

        // True for type 5, or for type 1 when any zone within the zone count is type 5; in that
        // case no slot is prefilled.
        boolean chromashine = false;
        if( mSelectedAnalysisType == 5 ){
            chromashine = true;
        } else {
            if (mSelectedAnalysisType == 1) {
                int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
                    for (int i = 0; i < count; i++) {
                        int type = PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (i + 1), 0);
                        if (type == 5) {
                            chromashine = true;
                        }
                    }
            }
        }
        if( !chromashine ) {
            if (mSelectedAnalysisType == 1) {
                int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
                    for (int i = 0; i < count; i++) {
                        // Slot i takes the customer's color1, color2 or color3 in that order.
                        int color = -1;

                        if (i == 0) {
                            color = MainActivity.currentCustomer.color1;
                        } else if (i == 1) {
                            color = MainActivity.currentCustomer.color2;
                        } else if (i == 2) {
                            color = MainActivity.currentCustomer.color3;
                        }

                        AppLog.log("COL", "i : " + i + ", color : " + color + ", alpha : " + Color.alpha(color));
                        // Alpha 0 means the customer has no saved color for this slot, so it stays
                        // unpicked.
                        if (Color.alpha(color) != 0) {
                            String colorName = new ColorNameResolver(getActivity()).getColorName(color);

                            // Runs during onCreateView, before getView returns the view, so
                            // applyColor skips the labels and onResume fills them; outside type 1
                            // it also starts a tint for this color.
                            applyColor(i, colorName, Color.red(color), Color.green(color), Color.blue(color));
                        }
                    }
            } else {
                // Other types prefill as many slots as dyeCount.
                for (int i = 0; i < AnalysisState.getState().dyeCount; i++) {
                    int color = -1;

                    if (i == 0) {
                        color = MainActivity.currentCustomer.color1;
                    } else if (i == 1) {
                        color = MainActivity.currentCustomer.color2;
                    } else if (i == 2) {
                        color = MainActivity.currentCustomer.color3;
                    }

                    AppLog.log("COL", "i : " + i + ", color : " + color + ", alpha : " + Color.alpha(color));
                    if (Color.alpha(color) != 0) {
                        String colorName = new ColorNameResolver(getActivity()).getColorName(color);

                        applyColor(i, colorName, Color.red(color), Color.green(color), Color.blue(color));
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bound before setupViews, which uses the bound lists.
        View view = inflater.inflate(R.layout.fragment_desired, container, false);
        ButterKnife.bind(this, view);

        setupViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds swatches, names, labels and completion from AnalysisState.endColors. Names
        // come from ColorNameResolver and replace the names stored by onActivityResult.
        if (AnalysisState.getState().endColors != null) {
            // One resolver is reused for every slot.
            ColorNameResolver resolver = new ColorNameResolver(getActivity());
            for (int index = 0; index < AnalysisState.getState().endColors.size(); index++) {
                int color = AnalysisState.getState().endColors.get(index);
                // A 0 entry is a slot not picked yet.
                if (Color.alpha(color) == 0) {
                    continue;
                }
                String text = resolver.getColorName(color);

                // These replace the names stored by onActivityResult with the resolver's names.
                selectedColorNames[index] = text;
                ImageLoader.setDrawableByName(drawigButtons.get(index), color);

                // Restores the filled-slot record so completion is recomputed from endColors.
                if (!clickedIndices.contains(index)) {
                    clickedIndices.add(index);
                }

                // Writes the resolved name into the label of that slot.
                switch (index) {
                    case 0 :
                        AppLog.log("MUL", "2, code : " + text);
                        ((TextView) getView().findViewById(R.id.tv_select_color_1)).setText(text);
                        break;
                    case 1 :
                        ((TextView) getView().findViewById(R.id.tv_select_color_2)).setText(text);
                        break;
                    case 2 :
                        ((TextView) getView().findViewById(R.id.tv_select_color_3)).setText(text);
                        break;
                    default:
                        break;
                }
            }

            // Same completion rule as in applyColor, applied after all slots have been restored.
            int mSelectedAnalysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
            if (mSelectedAnalysisType == 1) {
                int count = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
                AppLog.log("RES", "count : " + count + ", mIsClicked.size : " + clickedIndices.size());
                if (count == clickedIndices.size()) {
                    colorsComplete = true;
                }
            } else {
                colorsComplete = true;
            }
        }

        ((CameraColorSelector) getParentFragment()).notifySelectionChanged();
    }

    /**
     * Tints with the color last written to AVG_R/G/B; if none was stored, the 0 defaults give
     * opaque black. It runs on the thread pool executor, so it does not wait behind other
     * AsyncTasks.
     */
    public void startAnalysis() {
        int r = PreferenceStore.getInt(getActivity(), "AVG_R", 0);
        int g = PreferenceStore.getInt(getActivity(), "AVG_G", 0);
        int b = PreferenceStore.getInt(getActivity(), "AVG_B", 0);

        new ColorAnalysisTask(Color.rgb(r, g, b)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "RUN");
    }

    /**
     * Shows a progress dialog in onPreExecute, tints the hair off the UI thread in doInBackground,
     * and puts the bitmap into the slot's mask view in onPostExecute.
     */
    public class ColorAnalysisTask extends AsyncTask<String, Bitmap, Bitmap> {
        /**
         * Opaque target color passed to HairTinter.
         */
        int targetColor = 0;
        ProgressDialog progressDialog;

        public ColorAnalysisTask(int targetColor) {
            this.targetColor = targetColor;
        }

        @Override
        protected Bitmap doInBackground(String... command) {
            // Both bitmaps are read from the hosting CameraActivity, so this task depends on that
            // activity being attached.
            Bitmap captureBitmap = ((CameraActivity) getActivity()).captureBitmap;
            Bitmap maskBitmap = ((CameraActivity) getActivity()).formulationBitmap;

            Fragment parent = getParentFragment();
            // Defaults for range and scale, used when the parent is not a CameraColorSelector.
            int min = 20;
            int max = 120;
            Double[] scaleRGB = {1.0, 1.0, 1.0};
            String from = "";
            String to = "";
            // The parent supplies the from and to colors, and its static helpers derive min, max
            // and the per-channel scale from them.
            if (parent instanceof CameraColorSelector) {
                CameraColorSelector selector = (CameraColorSelector) parent;
                from = selector.getFromColor();
                to = selector.getToColor();
                min = CameraColorSelector.getMinValue(from, to);
                max = CameraColorSelector.getMaxValue(from, to);
                scaleRGB = CameraColorSelector.getScale(from, to);
            }

            Log.v("CAAA", "from : " + from +
                    ", to : " + to +
                    ", min : " + min +
                    ", max : " + max +
                    ", R : " + scaleRGB[0] +
                    ", G : " + scaleRGB[1] +
                    ", B : " + scaleRGB[2]);

            // The AVG_CHECKED flag is passed straight into tintHair.
            boolean isAVGColor = PreferenceStore.getBoolean(getActivity(), "AVG_CHECKED", false);
            Log.v("CAAA", "2, getParentFragment() : " + getParentFragment());
            Log.v("VV", "AnalysisState.getState().splitHairArray : " + AnalysisState.getState().splitHairArray);
            // The split-hair entry for selectedIndex is passed twice, so splitHairArray must be
            // set and hold an entry at that index.
            Bitmap result = HairTinter.tintHair(AnalysisState.getState().maskBitmap,
                    AnalysisState.getState().splitHairArray.get(selectedIndex),
                    AnalysisState.getState().splitHairArray.get(selectedIndex),
                    maskBitmap, targetColor, min, max, isAVGColor, scaleRGB);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; the dialog is dismissed first even when the tint failed.
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null result is only logged and is still set into the mask view below.
            if (result == null) {
                Log.d("result", "null");
            }

             try {
                 // Exceptions from the cast or the maskViews lookup, for example when the fragment
                 // is detached and getActivity returns null, are printed and not rethrown.
                 CameraActivity cameraActivity = ((CameraActivity) getActivity());

                 cameraActivity.imvMask.setPaint(null);
                 cameraActivity.maskViews.get(selectedIndex)
                        .setImageBitmap(result);
             } catch (Exception e) {
                 e.printStackTrace();
             }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it; it is shown through
            // DialogManager and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
            progressDialog.setCanceledOnTouchOutside(false);
            DialogManager.getInstance()
                    .showDialog(progressDialog);
        }
    }


    /**
     * Starts the picker for selectedIndex. While pickerAvailable is false, clicks are ignored
     * until onActivityResult handles request 3030.
     */
    public void openColorPicker() {

        AppLog.log("BTN", "cliek 2");
        if (pickerAvailable) {
            pickerAvailable = false;

            int mSelectedAnalysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);

            boolean isChromasine = false;

            // Type 1 asks for type-5 colors only when this slot's zone type is 5; type 5 always
            // does; all other types never do.
            if (mSelectedAnalysisType == 1) {
                isChromasine = (PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (selectedIndex + 1), 0) == 5);
            } else if (mSelectedAnalysisType == 5) {
                isChromasine = true;
            }

            AppLog.log("CHO", "showColorPickerDialog, isChromasine : " + isChromasine);

            Intent intent = new Intent(getContext(), HtmlSelector.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("SELECTED_COLOR", selectedColorNames[selectedIndex]);
            intent.putExtra("IS_CHROMASHINE", isChromasine);
            // The request code must match the one onActivityResult checks, or the result is
            // ignored and the picker stays locked.
            startActivityForResult(intent, 3030);
        }
    }

}
