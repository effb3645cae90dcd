/*
 * Drives a screen where the user fills up to three hair-colour zones, each shown as three circular
 * swatches. Colours arrive in one of two ways: from a device sensor through onColorSense, or by
 * picking a named colour in a selector activity whose result comes back through onActivityResult.
 * Both paths write into shared per-zone arrays: raw samples, the next swatch slot, the sample
 * count, and a name that marks the zone as filled. submitColors averages each required zone's
 * samples into the AnalysisState singleton and asks CameraActivity to advance. When ANALYSIS_TYPE
 * is 1, onCreateView also builds per-zone option pickers and revert buttons for
 * COMBINATION_ZONE_COUNT zones; otherwise only zone 1 is used.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;
import app.device.KeyId;
import app.device.KeyState;

import butterknife.BindViews;
import butterknife.ButterKnife;

import com.talvatia.activity.HtmlSelector;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CameraAnalysisFragment extends Fragment {

	/**
	 * Filled by the generated binding with three swatches per zone, in layout order; the list
	 * position is the slot index that clickCounts and dyeColors use.
	 */
	@BindViews({ R.id.imv_color, R.id.imv_color2, R.id.imv_color3 })
	public List<CircleImageView> imvZone1Colors;
	@BindViews({ R.id.imv_color4, R.id.imv_color5, R.id.imv_color6 })
	public List<CircleImageView> imvZone2Colors;
	@BindViews({ R.id.imv_color7, R.id.imv_color8, R.id.imv_color9 })
	public List<CircleImageView> imvZone3Colors;
	/**
	 * Gets zones 1 to 3 in order inside onCreateView, so list index equals the 0-based zone that
	 * highlightZone and applyColor take. The rootView guard means it is filled only once.
	 */
	public ArrayList<List<CircleImageView>> colorViewGroups = new ArrayList<List<CircleImageView>>();
	/**
	 * Raw, unbrightened colour per zone and swatch slot. submitColors averages the first
	 * selectCounts[zone] entries of each row.
	 */
	int[][] dyeColors = new int[3][3]; // 3개 색상
	/**
	 * The zone that onColorSense and onActivityResult write to, 0-based. It is set when a zone
	 * container is tapped.
	 */
	int selectedZone = 0;
	/**
	 * Next swatch slot to write for each zone, cycling 0, 1, 2, 0, so a fourth sensed sample
	 * overwrites the first.
	 */
	int[] clickCounts = new int[] { 0, 0, 0 };
	/**
	 * Number of valid samples per zone, capped at 3. It is reset to 1 when a colour is picked by
	 * name.
	 */
	int[] selectCounts = new int[] { 0, 0, 0 };
	/**
	 * A non-null entry means the zone is filled: "USED" after a sensed sample, otherwise the
	 * picked colour name. Revert buttons set it back to null.
	 */
	String[] zoneColorNames = new String[] { null, null, null };
	View rootView = null;
	/**
	 * Blocks a second selector launch until onActivityResult for request 3030 sets it back to
	 * true.
	 */
	private boolean clickable = true;


	/**
	 * The zone argument is 1-based. Without a device, it hides the swatch layout, shows the
	 * placeholder, and makes the container open the colour selector. With a device, it only shows
	 * the swatches and attaches no listener, because colours then come through onColorSense.
	 */
	private void bindZoneToggle(View zoneContainer, View activeLayout, View placeholderLayout, final int zone, boolean useDevice) {
		if (!useDevice) {
			activeLayout.setVisibility(View.GONE);
			placeholderLayout.setVisibility(View.VISIBLE);
			zoneContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first tap clears the flag and proceeds; taps while a selector is already
					// open return here.
					if (clickable) {
						clickable = false;
					} else {
						return;
					}

					DebugHelper.logClick(v);
					// Converts the 1-based zone to the 0-based index used by every array.
					selectedZone = zone - 1;
					highlightZone(selectedZone);
					Intent intent = new Intent(getContext(), HtmlSelector.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Passes the zone's current name so the selector can preselect it; this is
					// null for a zone not yet filled.
					intent.putExtra("SELECTED_COLOR", zoneColorNames[selectedZone]);
					intent.putExtra("IS_STARTING", true);
					// The 1-based index is echoed back in the result; onActivityResult subtracts 1
					// in combination mode.
					intent.putExtra("SELECTED_INDEX", zone);
					int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
					boolean isCho = false;
					// isCho is true for ANALYSIS_TYPE 5, or for type 1 when this zone's stored
					// COMBINATION_TYPE equals 5.
					if (type == 1) {
						if (PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (selectedZone + 1), 0) == 5) {
							isCho = true;
						}
					} else if (type == 5) {
						isCho = true;
					}
					AppLog.d("CHO", "type : " + type + ", isCho : " + isCho + ", LitePreference.getInt(getActivity(), COMBINATION_TYPE_" + (selectedZone + 1) + ", 0) : " + PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (selectedZone + 1), 0));
					intent.putExtra("IS_CHROMASHINE", isCho);
					// The request code must match the case handled in onActivityResult, which also
					// re-enables clicks.
					startActivityForResult(intent, 3030);
				}
			});
		} else {
			activeLayout.setVisibility(View.VISIBLE);
			placeholderLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Requires a name for zones 0..count-1. Count is 1 unless ANALYSIS_TYPE is 1, where it comes
	 * from COMBINATION_ZONE_COUNT (default 3). GREY_OPTION 100 skips the check.
	 */
	public boolean isAllZonesSelected() {
		int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
		int formulationOption = PreferenceStore.getInt(getContext(), "GREY_OPTION", 0);
		if (formulationOption == 100) {
			return true;
		}

		int ZONE_COUNT = 1;
		if (type == 1) {
			ZONE_COUNT = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
		}

		// A zone counts as selected as soon as either a sensed sample or a picked name has been
		// stored for it.
		for (int zone = 0; zone < ZONE_COUNT; zone++) {
			if (zoneColorNames[zone] == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The Lab and hue values are only logged. The RGB sample is stored raw for averaging, and a
	 * brightened copy is shown in the swatch. Always returns true.
	 */
	public boolean onColorSense(float h, float L, float a, float b, int red, int green, int blue) {
		String result = "Hue : " + h + ", L : " + L + ", a : " + a + ", b : " + b + ", R : " + red + ", G : " + green + ", B : " + blue;
		AppLog.d("CO", "onColorSense, " + result);
		// The cap matches the three swatch slots, so averaging never reads beyond the row.
		if (selectCounts[selectedZone] < 3) {
			selectCounts[selectedZone]++;
		}
		float redGain = 1.2f;
		float greenGain = 1.2f;
		float scaledBlue;
		// Red and green get a gain of 1.2. Blue gets 1.7 when green and blue differ by less than
		// 5, else 1.2, and each channel is clamped to 255. Example: (100, 80, 78) has a difference
		// of 2, giving a display colour of (120, 96, 132); a red of 230 would be clamped from 276
		// to 255.
		if (Math.abs(green - blue) < 5) {
			scaledBlue = blue * 1.7f;
		} else {
			scaledBlue = blue * 1.2f;
		}
		int brightRed = (int) (Math.min(red * redGain, 255));
		int brightGreen = (int) (Math.min(green * greenGain, 255));
		int brightBlue = (int) (Math.min(scaledBlue, 255));
		// The swatch shows the brightened colour while dyeColors keeps the raw sample that
		// submitColors averages.
		applyColor(selectedZone, clickCounts[selectedZone], Color.rgb(red, green, blue), Color.rgb(brightRed, brightGreen, brightBlue));
		zoneColorNames[selectedZone] = "USED";
		// Wraps after slot 2. Because selectCounts stays at 3, the average then covers the latest
		// three samples.
		if (clickCounts[selectedZone] == 2) {
			clickCounts[selectedZone] = 0;
		} else {
			clickCounts[selectedZone]++;
		}
		return true;
	}

	/**
	 * Only logs the release of the menu up and down keys; every key event is reported as handled
	 * by returning true.
	 */
	public boolean onKeyEvent(KeyId id, KeyState state) {
		String log = "";
		if (id == KeyId.KEY_ID_MENU_UP && state == KeyState.KEY_STATE_UP) {
			log = "UP";
		} else if (id == KeyId.KEY_ID_MENU_DOWN && state == KeyState.KEY_STATE_UP) {
			log = "DOWN";
		} else {
			return true;
		}
		Log.d("KEYS", log);
		return true;
	}

	/**
	 * Builds one averaged colour per required zone. It returns false as soon as a required zone
	 * has no name; otherwise it returns true, even when the missing bitmap check below stops the
	 * advance.
	 */
	public boolean submitColors() {
		ArrayList<Integer> newDyeColorList = new ArrayList<Integer>();

		int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
		int formulationOption = PreferenceStore.getInt(getContext(), "GREY_OPTION", 0);
		int ZONE_COUNT = 1;
		// Option 100 needs no zones and submits a single 8n entry, held as zone 0's one sample.
		// ANALYSIS_TYPE 1 is checked afterwards and overrides the zero count.
		if (formulationOption == 100) {
			ZONE_COUNT = 0;
			zoneColorNames[0] = "8n";
			dyeColors[0][0] = new ColorNameResolver(getActivity()).resolveColor(zoneColorNames[0]);
			// A count of 1 makes zone 0's average equal this resolved colour if the loop below
			// runs.
			selectCounts[0] = 1;
			newDyeColorList.add(dyeColors[0][0]);
		}

		if (type == 1) {
			ZONE_COUNT = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
		}

		int[] rgb = null;
		for (int zone = 0; zone < ZONE_COUNT; zone++) {
			if (zoneColorNames[zone] == null) {
				return false;
			}
			// 색상평균 내기
			rgb = new int[] { 0, 0, 0 };
			// Integer sums and divisions give a truncated mean. Example: samples (200,100,50) and
			// (100,100,51) with a count of 2 give (150,100,50).
			for (int i = 0; i < selectCounts[zone]; i++) {
				int color = dyeColors[zone][i];
				rgb[0] += Color.red(color);
				rgb[1] += Color.green(color);
				rgb[2] += Color.blue(color);
			}
			// Every shown path that sets a non-null name also leaves selectCounts at 1 or more, so
			// the divisor here is never zero.
			rgb[0] = rgb[0] / selectCounts[zone];
			rgb[1] = rgb[1] / selectCounts[zone];
			rgb[2] = rgb[2] / selectCounts[zone];
			int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
			newDyeColorList.add(color);
		}

		// Outside combination mode, the shared list is updated only when CameraActivity holds a
		// formulation bitmap; without one, it just logs and stays on this screen.
		if (type != 1) {
			if (((CameraActivity) getActivity()).formulationBitmap == null) {
				Log.d("face", "null");
			} else {
				AnalysisState.getState().dyeColorList = newDyeColorList;
				// The first submission fixes initialDyeColorList by copying dyeCount entries.
				// Later submissions keep it.
				if (AnalysisState.getState().initialDyeColorList == null) {
					AnalysisState.getState().initialDyeColorList = new ArrayList<Integer>();
					AnalysisState.getState().extraDyeColorList = new ArrayList<>();
					// Takes the first dyeCount entries from the list just stored, so that list
					// must hold at least that many colours.
					for (int i = 0; i < AnalysisState.getState().dyeCount; i++) {
						AnalysisState.getState().initialDyeColorList.add(AnalysisState.getState().dyeColorList.get(i));
					}
				}
				((CameraActivity) getActivity()).advanceFragment();
			}
		} else {
			// Combination mode advances without storing newDyeColorList; its dyeColorList entries
			// are written per zone by onActivityResult instead.
			AppLog.log("TAB", "call 1");
			((CameraActivity) getActivity()).advanceFragment();
		}
		return true;
	}

	/**
	 * Gives every swatch of the zone a white, 2-pixel overlaid border.
	 */
	public void highlightZone(int zone) {
		List<CircleImageView> group = colorViewGroups.get(zone);
		for (CircleImageView imageView : group) {
			Log.d("KEYS", "COLOR ... ");
			imageView.setBorderColor(Color.WHITE);
			imageView.setBorderOverlay(true);
			imageView.setBorderWidth(2);
		}
	}

	/**
	 * Shows colorValue in the given slot's swatch and records pastColor as that slot's sample. The
	 * revert buttons pass the same grey for both.
	 */
	public void applyColor(int zone, int click, int pastColor, int colorValue) {
		Log.d("RGB", "" + pastColor);
		ImageLoader.setDrawableByName(colorViewGroups.get(zone).get(click), colorValue);
		dyeColors[zone][click] = pastColor;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 3030: {
				Log.v("CASE", "case 3, resultCode : " + resultCode);
				// Re-enabled before the result check, so a cancelled selector also unlocks the
				// zone containers.
				clickable = true;
				if (resultCode == Activity.RESULT_OK) {
					int index = data.getIntExtra("SELECTED_INDEX", 1);
					String selectedVialName = data.getStringExtra("SELECTED_COLOR");
					int colorValue = new ColorNameResolver(getActivity()).resolveColor(selectedVialName);
					// Writes the current slot without advancing clickCounts. selectCounts is set
					// to 1 below so submitColors averages a single sample for the zone.
					applyColor(selectedZone, clickCounts[selectedZone], colorValue, colorValue);
					zoneColorNames[selectedZone] = selectedVialName;
					selectCounts[selectedZone] = 1;
					View cameraSelector = rootView.findViewById(R.id.hair_color_layout_1);
					TextView selectText1 = (TextView) cameraSelector.findViewById(R.id.tv_select_color_1);
					cameraSelector = rootView.findViewById(R.id.hair_color_layout_2);
					TextView selectText2 = (TextView) cameraSelector.findViewById(R.id.tv_select_color_2);
					cameraSelector = rootView.findViewById(R.id.hair_color_layout_3);
					TextView selectText3 = (TextView) cameraSelector.findViewById(R.id.tv_select_color_3);
					if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1) {
						// On the first pick, the list is seeded with three zero placeholders so
						// that set() works for any zone. Example: picking zone 3 first gives [0,
						// 0, colour].
						if (AnalysisState.getState().dyeColorList == null || AnalysisState.getState().dyeColorList.size() == 0) { // 조합 시 첫 실행
							AnalysisState.getState().dyeColorList = new ArrayList<Integer>();
							PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
							AnalysisState.getState().dyeColorList.add(0);
							AnalysisState.getState().dyeColorList.add(0);
							AnalysisState.getState().dyeColorList.add(0);
						}
						index = index - 1;
						AppLog.d("MUL", "index : " + index + ", AnalysisState.getState().dyeColorList.size() : " + AnalysisState.getState().dyeColorList.size());
						// Appends instead of setting when the index lies beyond the list's current
						// size.
						if (AnalysisState.getState().dyeColorList.size() <= index) {
							AnalysisState.getState().dyeColorList.add(colorValue);
						} else {
							AnalysisState.getState().dyeColorList.set(index, colorValue);
						}
						// Shows the picked name in upper case on the label of the zone that was
						// picked.
						switch (index) {
							case 0:
								selectText1.setText(selectedVialName.toUpperCase());

								break;
							case 1:
								selectText2.setText(selectedVialName.toUpperCase());

								break;

							case 2:
								selectText3.setText(selectedVialName.toUpperCase());

								break;

						}
					} else {
						// A single-zone analysis keeps exactly one entry: it creates the list on
						// the first pick and replaces index 0 afterwards.
						if (AnalysisState.getState().dyeColorList == null) {
							AnalysisState.getState().dyeColorList = new ArrayList<Integer>();
							AnalysisState.getState().dyeColorList.add(colorValue);
						} else {
							AnalysisState.getState().dyeColorList.set(0, colorValue);
						}
						selectText1.setText(selectedVialName.toUpperCase());
					}
					((CameraColorSelector) getParentFragment()).onColorSelected();
				}
			}
			break;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(CameraAnalysisFragment.class.getSimpleName(), "onCreateView");

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_camera_analysis, container, false);
			ButterKnife.bind(this, rootView);
			colorViewGroups.add(imvZone1Colors);
			colorViewGroups.add(imvZone2Colors);
			colorViewGroups.add(imvZone3Colors);
			int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
			View cameraSelector = null;
			
			cameraSelector = rootView.findViewById(R.id.hair_color_title_layout_1);
			final TextView title1 = (TextView) cameraSelector.findViewById(R.id.hair_color_title);
			final TextView subtitle1 = (TextView) cameraSelector.findViewById(R.id.hair_color_subtitle);
			final TextView selectText1 = (TextView) cameraSelector.findViewById(R.id.tv_select_color_1);
			final View circleLayout1 = rootView.findViewById(R.id.color_select_circle_layout1);
			final View buttonLayout1 = rootView.findViewById(R.id.color_select_button_layout1);
			final View optionLayout1 = rootView.findViewById(R.id.hair_color_option_layout_1);
			final View colorLayout1 = rootView.findViewById(R.id.hair_color_layout_1);
			final View revertIcon1 = rootView.findViewById(R.id.combination_revert_icon1);

			cameraSelector = rootView.findViewById(R.id.hair_color_title_layout_2);
			final View titleLayout2 = cameraSelector;
			final TextView title2 = (TextView) cameraSelector.findViewById(R.id.hair_color_title);
			final TextView subtitle2 = (TextView) cameraSelector.findViewById(R.id.hair_color_subtitle);
			final View circleLayout2 = rootView.findViewById(R.id.color_select_circle_layout2);
			final View buttonLayout2 = rootView.findViewById(R.id.color_select_button_layout2);
			final View optionLayout2 = rootView.findViewById(R.id.hair_color_option_layout_2);
			final View colorLayout2 = rootView.findViewById(R.id.hair_color_layout_2);
			final View revertIcon2 = rootView.findViewById(R.id.combination_revert_icon2);

			cameraSelector = rootView.findViewById(R.id.hair_color_title_layout_3);
			final View titleLayout3 = cameraSelector;
			final TextView title3 = (TextView) cameraSelector.findViewById(R.id.hair_color_title);
			final TextView subtitle3 = (TextView) cameraSelector.findViewById(R.id.hair_color_subtitle);
			final View circleLayout3 = rootView.findViewById(R.id.color_select_circle_layout3);
			final View buttonLayout3 = rootView.findViewById(R.id.color_select_button_layout3);
			final View optionLayout3 = rootView.findViewById(R.id.hair_color_option_layout_3);
			final View colorLayout3 = rootView.findViewById(R.id.hair_color_layout_3);
			final View revertIcon3 = rootView.findViewById(R.id.combination_revert_icon3);

			// A device is used only when SCANNER_OPTION is 0.
			boolean useDevice =
					(PreferenceStore.getInt(getContext(), "SCANNER_OPTION", 0) == 0)
					          ? true : false;
			Log.v("VV", "type : " + type + ", useDevice : " + useDevice);

			if (type != 1) {
				colorLayout1.setVisibility(View.VISIBLE);
			} else {
				// Every fresh inflate in combination mode resets the three zones' chosen types to
				// -1.
				PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_1", -1);
				PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_2", -1);
				PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_3", -1);

				revertIcon1.setVisibility(View.VISIBLE);
				revertIcon2.setVisibility(View.VISIBLE);
				revertIcon3.setVisibility(View.VISIBLE);
				optionLayout1.setVisibility(View.VISIBLE);
				subtitle1.setVisibility(View.VISIBLE);

				int ZONE_COUNT = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
				title1.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 1");

				View.OnClickListener type1Listener;
				View.OnClickListener type2Listener;

				View.OnClickListener type3Listener;
				View.OnClickListener type4Listener;

				// One listener serves all four option buttons of zone 1. Permanent matches no case
				// and stores 0; demi, semi and grey store 2, 3 and 4. It then swaps the zone from
				// its options to its colour layout.
				type1Listener = type2Listener = type3Listener = type4Listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						int selected = 0;
						switch (v.getId()) {
							case R.id.hair_color_option_demi:
								//DEMI
								selected = 2;
								break;
							case R.id.hair_color_option_semi:
								//SEMI
								selected = 3;
								break;
							case R.id.hair_color_option_grey:
								//GREY
								selected = 4;
								break;

						}

						AppLog.d("WHY", "set 1, selected : " + selected);
						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_1", selected);
						subtitle1.setVisibility(View.GONE);
						title1.setText(MainActivity.context.getString(R.string.S_T_A_R_T_I_N_G_H_A_I_R_C_O_L_O_R) + "  1");
						optionLayout1.setVisibility(View.GONE);
						colorLayout1.setVisibility(View.VISIBLE);
					}

				};
				// Reverting sets the type back to -1, paints the current slot grey and clears the
				// zone name, so isAllZonesSelected and submitColors treat the zone as empty again.
				revertIcon1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_1", -1);
						applyColor(0, clickCounts[0], Color.rgb(100, 100, 100), Color.rgb(100, 100, 100));
						zoneColorNames[0] = null;
						subtitle1.setVisibility(View.VISIBLE);
						title1.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 1");
						optionLayout1.setVisibility(View.VISIBLE);
						colorLayout1.setVisibility(View.GONE);
					}
				});
				revertIcon1.setVisibility(View.VISIBLE);
				optionLayout1.findViewById(R.id.hair_color_option_parmanent).setOnClickListener(type1Listener);
				optionLayout1.findViewById(R.id.hair_color_option_demi).setOnClickListener(type2Listener);
				optionLayout1.findViewById(R.id.hair_color_option_semi).setOnClickListener(type3Listener);
				optionLayout1.findViewById(R.id.hair_color_option_grey).setOnClickListener(type4Listener);
				// A new listener is needed because this one captures zone 2's views and preference
				// key.
				type1Listener = type2Listener = type3Listener = type4Listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						int selected = 0;
						switch (v.getId()) {
							case R.id.hair_color_option_demi:
								//DEMI
								selected = 2;
								break;
							case R.id.hair_color_option_semi:
								//SEMI
								selected = 3;
								break;
							case R.id.hair_color_option_grey:
								//GREY
								selected = 4;
								break;
						}

						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_2", selected);
						subtitle2.setVisibility(View.GONE);
						title2.setText(MainActivity.context.getString(R.string.S_T_A_R_T_I_N_G_H_A_I_R_C_O_L_O_R) + "  2");
						optionLayout2.setVisibility(View.GONE);
						colorLayout2.setVisibility(View.VISIBLE);
					}
				};
				revertIcon2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_2", -1);
						applyColor(1, clickCounts[1], Color.rgb(100, 100, 100), Color.rgb(100, 100, 100));
						zoneColorNames[1] = null;
						subtitle2.setVisibility(View.VISIBLE);
						title2.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 2");
						optionLayout2.setVisibility(View.VISIBLE);
						colorLayout2.setVisibility(View.GONE);
					}
				});
				revertIcon2.setVisibility(View.VISIBLE);
				optionLayout2.findViewById(R.id.hair_color_option_parmanent).setOnClickListener(type1Listener);
				optionLayout2.findViewById(R.id.hair_color_option_demi).setOnClickListener(type2Listener);
				optionLayout2.findViewById(R.id.hair_color_option_semi).setOnClickListener(type3Listener);
				optionLayout2.findViewById(R.id.hair_color_option_grey).setOnClickListener(type4Listener);
				type1Listener = type2Listener = type3Listener = type4Listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						int selected = 0;
						switch (v.getId()) {
							case R.id.hair_color_option_demi:
								//DEMI
								selected = 2;
								break;
							case R.id.hair_color_option_semi:
								//SEMI
								selected = 3;
								break;
							case R.id.hair_color_option_grey:
								//GREY
								selected = 4;
								break;
						}

						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_3", selected);
						subtitle3.setVisibility(View.GONE);
						title3.setText(MainActivity.context.getString(R.string.S_T_A_R_T_I_N_G_H_A_I_R_C_O_L_O_R) + "  3");
						optionLayout3.setVisibility(View.GONE);
						colorLayout3.setVisibility(View.VISIBLE);
					}
				};
				revertIcon3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_3", -1);
						applyColor(2, clickCounts[2], Color.rgb(100, 100, 100), Color.rgb(100, 100, 100));
						zoneColorNames[2] = null;
						subtitle3.setVisibility(View.VISIBLE);
						title3.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 3");
						optionLayout3.setVisibility(View.VISIBLE);
						colorLayout3.setVisibility(View.GONE);
					}
				});
				revertIcon3.setVisibility(View.VISIBLE);
				optionLayout3.findViewById(R.id.hair_color_option_parmanent).setOnClickListener(type1Listener);
				optionLayout3.findViewById(R.id.hair_color_option_demi).setOnClickListener(type2Listener);
				optionLayout3.findViewById(R.id.hair_color_option_semi).setOnClickListener(type3Listener);
				optionLayout3.findViewById(R.id.hair_color_option_grey).setOnClickListener(type4Listener);

				// The missing break is needed: a count of 3 sets up zones 3 and then 2, a count of
				// 2 sets up only zone 2, and any other count leaves zones 2 and 3 untouched.
				switch (ZONE_COUNT) {
					case 3:
						//3 Zone
						titleLayout3.setVisibility(View.VISIBLE);
						title3.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 3");
						optionLayout3.setVisibility(View.VISIBLE);
						bindZoneToggle(colorLayout3, circleLayout3, buttonLayout3, 3, useDevice);
					case 2:
						titleLayout2.setVisibility(View.VISIBLE);
						title2.setText(MainActivity.context.getString(R.string.Z_O_N_E) + " 2");
						optionLayout2.setVisibility(View.VISIBLE);
						bindZoneToggle(colorLayout2, circleLayout2, buttonLayout2, 2, useDevice);
				}
			}
			// Zone 1 is bound in every analysis type.
			bindZoneToggle(colorLayout1, circleLayout1, buttonLayout1, 1, useDevice);

		} else {
			CameraActivity.instance.imvMask.setPaint(null);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(CameraAnalysisFragment.class.getSimpleName(), "onStart");
		if (!MainActivity.context.isNoInternetVersion()) {
			CameraActivity.instance.effectDraw.clear();
		}
		CameraActivity.instance.effectDraw.drawMode = 0;
		CameraActivity.instance.imvMask.touchEnabled = 0;
		CameraActivity.instance.imvMask.setVisibility(View.GONE);
	}

}
