/*
 * Drives the hair-area painting panel of the camera screen. On each start it reads the analysis
 * type and dye count, shows the matching number of colour menus, clears the dye masks, and loads
 * the analysis bitmap into the mask drawing view with touch enabled. Handlers then route user
 * input into the host CameraActivity: the RGB bars tint the first mask view, the width bar sets
 * the brush width, and the circle buttons and brush/erase menu pick a mask colour index. A dialog
 * stores a blur radius. The fields are filled by the generated binding during onCreateView, so
 * every handler relies on that having run.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.debug.PreferenceStore;
import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CameraColorHairFragment extends Fragment {

    public static final String TAG = CameraColorHairFragment.class.getSimpleName();

    @BindView(R.id.menu_brush_image)
    ImageView menuBrushImageView;

    @BindView(R.id.menu_brush_text)
    TextView menuBrushTextView;

    @BindView(R.id.menu_erase_image)
    ImageView menuEraseImageView;

    @BindView(R.id.menu_erase_text)
    TextView menuEraseTextView;

    @BindView(R.id.linear_width_line)
    LinearLayout linearWidthLine;

    @BindView(R.id.width_line)
    SeekBar seekLineWidth;

    @BindView(R.id.drawing_menu)
    LinearLayout drawingMenu;


    @BindView(R.id.r_bar)
    SeekBar seekBarRed;

    @BindView(R.id.g_bar)
    SeekBar seekBarGreen;

    @BindView(R.id.b_bar)
    SeekBar seekBarBlue;

    @BindView(R.id.button_for_blur)
    Button mBlurButton;

    @BindView(R.id.color_balance_layout)
    View mColorBalanceLayout;

    @BindView(R.id.edittext_for_minimum_hair)
    EditText mMinimumHair;

    /**
     * Indexed by zone: refreshAnalysisView shows entry i only while i is below the zone count or
     * dye count.
     */
    @BindViews({R.id.color_menu, R.id.color_menu2, R.id.color_menu3})
    List<LinearLayout> colorMenus;

    @BindViews({R.id.btn_color_choice, R.id.btn_color_choice2, R.id.btn_color_choice3})
    List<Button> dyeButtons;

    /**
     * Index 0, 1, 2 here is the mask colour passed to imvMask.setColor in drawingButtonClicked, so
     * the id order must stay red, green, blue.
     */
    @BindViews({R.id.color_red, R.id.color_green, R.id.color_blue})
    List<CircleImageView> drawigButtons;

    /**
     * Greys out both menu icons and labels so that menuClicked can then light only the chosen one;
     * the colours are read through MainActivity.instance, so that activity must exist.
     */
    private void resetMenuIcons() {

        menuBrushImageView.setBackgroundResource(R.drawable.ic_brush_off);
        menuEraseImageView.setBackgroundResource(R.drawable.ic_erase_off);
        menuBrushTextView.setTextColor(MainActivity.instance.getResources().getColor(R.color.unable_text));
        menuEraseTextView.setTextColor(MainActivity.instance.getResources().getColor(R.color.unable_text));

    }

    /**
     * Shared by all three RGB bars: any change rebuilds the whole colour from the current progress
     * of every bar, not just the one that moved, and tints only the first mask view.
     */
    SeekBar.OnSeekBarChangeListener colorChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The alpha byte is 0x64 (100 of 255), plus one byte per bar; for example red 200,
            // green 0, blue 50 gives 0x64C80032. Each progress must stay within 0–255 or it spills
            // into the neighbouring byte.
            int color = 0x64000000 +
                    (seekBarRed.getProgress() * 0x00010000) + (seekBarGreen.getProgress() * 0x00000100) + (seekBarBlue.getProgress());
            Log.d("color R", "" + Color.red(color));
            Log.d("color G", "" + Color.green(color));
            Log.d("color B", "" + Color.blue(color));

            ((CameraActivity) getActivity()).maskViews.get(0).setColorFilter(color);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_camera_color_hair, container, false);
        ButterKnife.bind(this, view);

        // SRC_IN keeps the drawable's shape but paints it white, for both the track and the thumb.
        seekLineWidth.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekLineWidth.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        seekBarRed.setOnSeekBarChangeListener(colorChangeListener);
        seekBarGreen.setOnSeekBarChangeListener(colorChangeListener);
        seekBarBlue.setOnSeekBarChangeListener(colorChangeListener);

        // Progress goes straight to the mask view as the brush width, on every change, including
        // programmatic ones.
        seekLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("width", progress + "");

                CameraActivity activity = (CameraActivity) getActivity();
                activity.imvMask.setLineWidth(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    public void highlightDrawButton(CircleImageView clickedButton) {
        clickedButton.setBorderColor(Color.WHITE);
    }

    /**
     * Called from onStart, after onCreateView, so getView() and the bound fields are already set.
     * The type and zone count come from preferences, and dyeCount from the shared AnalysisState.
     */
    public void refreshAnalysisView() {

        int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);

        AppLog.d(TAG, "type : " + type + ", AnalysisState.getState().dyeCount : " + AnalysisState.getState().dyeCount);

        // Type 1 sizes the menus by the stored zone count (default 3); any other type uses
        // dyeCount. A count of 0 hides all three menus, and a count above 3 shows all of them.
        if(type == 1) {
            int combinationZoneCount = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
            AppLog.d(TAG, "count : " + combinationZoneCount);

            for(int i=0; i<3; ++i){
                LinearLayout menu = colorMenus.get(i);

                if(i < combinationZoneCount) {
                    menu.setVisibility(View.VISIBLE);
                } else {
                    menu.setVisibility(View.GONE);
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (i < AnalysisState.getState().dyeCount)
                    colorMenus.get(i).setVisibility(View.VISIBLE);
                else
                    colorMenus.get(i).setVisibility(View.GONE);
            }
        }

        TextView colorInfo1 = (TextView) getView().findViewById(R.id.hair_color_1);
        TextView colorInfo2 = (TextView) getView().findViewById(R.id.hair_color_2);
        TextView colorInfo3 = (TextView) getView().findViewById(R.id.hair_color_3);

        // This overrides both loops above: menus 2 and 3 are hidden again and only re-shown below
        // for type 1 with a zone count of 2 or 3. Outside type 1, only the first menu can stay
        // visible.
        getView().findViewById(R.id.color_menu3).setVisibility(View.GONE);
        getView().findViewById(R.id.color_menu2).setVisibility(View.GONE);

        if(type != 1) {
            colorInfo1.setText(R.string.S_E_L_E_C_T_H_A_I_R_A_R_E_A);
        }
        else {
            int combinationZoneCount = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);

            // Each label is the same base string with its zone number appended, for example the
            // base text followed by " 2" for the second zone.
            colorInfo1.setText(MainActivity.instance.getString(R.string.S_E_L_E_C_T_H_A_I_R_A_R_E_A) + " 1");
            colorInfo2.setText(MainActivity.instance.getString(R.string.S_E_L_E_C_T_H_A_I_R_A_R_E_A) + " 2");
            colorInfo3.setText(MainActivity.instance.getString(R.string.S_E_L_E_C_T_H_A_I_R_A_R_E_A) + " 3");

            switch(combinationZoneCount) {
                case 2:
                    getView().findViewById(R.id.color_menu2).setVisibility(View.VISIBLE);
                    break;

                case 3:
                    getView().findViewById(R.id.color_menu3).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.color_menu2).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Clears the dye masks left from an earlier pass; dyeCount must not exceed the number of
        // mask views.
        for (int i = 0; i < AnalysisState.getState().dyeCount; i++) {
            CameraActivity.instance.maskViews.get(i).setImageBitmap(null);
        }


        AppLog.d("speed", "show imvMask");
        CameraActivity.instance.imvMask.setPaint(AnalysisState.getState().bitmap);
        // setPaint turns touch off; this step is where the hair area is brushed.
        CameraActivity.instance.imvMask.setTouchAble(1);
        // Brought to the front so that touches reach the mask rather than the views beneath it.
        CameraActivity.instance.imvMask.setVisibility(View.VISIBLE);
        CameraActivity.instance.imvMask.bringToFront();
        CameraActivity.instance.imvMask.mode = 1;
        CameraActivity.instance.effectDraw.mode = 0;

        // RESET DRAWING TOOL
        int drawingColors[] = {
                Color.WHITE,
                Color.WHITE,
                Color.WHITE
        };
        // All three entries are white, so this resets the tint on the first dyeCount buttons; a
        // dyeCount above 3 would index past the array.
        for (int i = 0; i < AnalysisState.getState().dyeCount; i++) {
            drawigButtons.get(i).setColorFilter(drawingColors[i]);
        }


        // Whatever the type, the dye choice buttons are hidden and the width bar and drawing menu
        // are shown.
        for (int i = 0; i < 3; i++)
            dyeButtons.get(i).setVisibility(View.GONE);
        linearWidthLine.setVisibility(View.VISIBLE);
        drawingMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Runs on every start, so returning to this fragment rebuilds the panel and reloads the
        // mask bitmap.
        refreshAnalysisView();
    }

    @OnClick({R.id.color_red, R.id.color_green, R.id.color_blue})
    public void drawingButtonClicked(View v) {
        DebugHelper.logClick(v);
        // Borders are reset first so that only the tapped button ends up with a white one.
        resetButtonBorders();

        int maskColor;
        switch (v.getId()) {

            case R.id.color_red:
                maskColor = 0;
                highlightDrawButton(drawigButtons.get(maskColor));
                break;

            case R.id.color_green:
                maskColor = 1;
                highlightDrawButton(drawigButtons.get(maskColor));
                break;

            case R.id.color_blue:
                maskColor = 2;
                highlightDrawButton(drawigButtons.get(maskColor));
                break;

            // Any other id leaves the borders reset but the mask colour unchanged.
            default:
                return;
        }

        ((CameraActivity) getActivity()).imvMask.setColor(maskColor);
    }

    public void resetButtonBorders() {
        for (CircleImageView button : drawigButtons) {
            button.setBorderColor(Color.BLACK);
        }
    }

    /**
     * Brush selects mask colour 0, the same index as the red button. Erase first releases the
     * camera through CameraFramgent.instance, then selects 3, outside the 0–2 range used by the
     * drawing buttons.
     */
    @OnClick({R.id.menu_brush, R.id.menu_erase})
    public void menuClicked(View v) {
        DebugHelper.logClick(v);
        resetMenuIcons();
        switch (v.getId()) {

            case R.id.menu_brush:
                ((CameraActivity) getActivity()).imvMask.setColor(0);
                menuBrushImageView.setBackgroundResource(R.drawable.ic_brush_on);
                menuBrushTextView.setTextColor(Color.WHITE);
                break;

            case R.id.menu_erase:
                CameraFramgent.instance.releaseCamera();
                ((CameraActivity) getActivity()).imvMask.setColor(3);
                menuEraseImageView.setBackgroundResource(R.drawable.ic_erase_on);
                menuEraseTextView.setTextColor(Color.WHITE);
                break;
        }

    }

    @OnClick(R.id.button_for_blur)
    public void onBlurClick(View v) {
        DebugHelper.logClick(v);
        // Fixed radii offered in the dialog; position in this array is the which value passed to
        // the click listener.
        final CharSequence[] items =
                {
                        "0", "1", "3", "5", "7", "9", "11", "13", "15", "17", "19", "21"
                }
                ;
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle("BLUR (1~21)")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The tapped string is parsed back to an int; for example position 3 gives
                        // "5", so radius 5 is stored through DebugHelper and shown as the button
                        // text.
                        int radius = Integer.parseInt(items[which].toString());

                        DebugHelper.setBlurRadius(getActivity(), radius);
                        mBlurButton.setText(radius + "");
                    }
                })
                .create()
                .show()
        ;
    }

    @OnClick(R.id.re_analysis)
    public void onReAnalysis(View v) {
        DebugHelper.logClick(v);
        AppLog.d("CLIK", "CLICK!");

    }

}
