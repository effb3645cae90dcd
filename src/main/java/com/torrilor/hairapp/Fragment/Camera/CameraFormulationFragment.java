/*
 * Shows the formulation screen for a hair-color analysis: one row per dye zone, each with a
 * from->to code, bowl size, developer volume, gel or cream choice, additive and cartridge rows,
 * and a mixing guide taken from the formulation JSON tables. Rows come from the live analysis
 * (mode 0, read from AnalysisState and preferences) or from the saved items of the current
 * transaction. Choices are kept both in the three-slot per-row arrays and in view tags and labels,
 * and later steps read them back. Submitting runs SaveTransactionTask, which turns each row into a
 * send code with buildFormulaCodes. doSend then hands the rows one at a time to
 * BaseConnectActivity.processFormulation, moving on each time a dialog is dismissed.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.DeviceUtils;
import com.talvatia.activity.HtmlSelector;
import com.talvatia.activity.HtmlViewer;
import com.talvatia.activity.JSONActivity;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.HexUtil;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Fragment.Customer.DesignerListFragment;
import com.torrilor.hairapp.View.AdditiveItem;
import com.torrilor.hairapp.View.AdjustmentItem;
import com.torrilor.hairapp.View.ResultItem;
import com.torrilor.hairapp.callback.ResultCallback;
import com.torrilor.hairapp.model.ColorList;
import com.torrilor.hairapp.model.HairColor;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.CircleTransform;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a CameraActivity, since getActivity() is cast to it and to BaseConnectActivity
 * throughout. It also relies on the static CameraActivity.instance and MainActivity.context being
 * set before the view is created.
 */
public class CameraFormulationFragment extends Fragment {

	/**
	 * Three zone swatches bound by ButterKnife; rows index this list by position, like the
	 * three-slot arrays below, so a screen holds at most three rows.
	 */
	@BindViews({R.id.color_red, R.id.color_green, R.id.color_blue}) 
	public List<ImageView> imvColorList;

	/**
	 * Bowl index per row, 0..4, written by the bowl buttons and read as bowlIndex by the scaling
	 * methods. The index is the row number that addFormulatorLayer receives as count.
	 */
	int[] selectMLs = { 0, 0, 0 };
	/**
	 * Per-row thickener choice; buildFormulaCodes appends Y for any nonzero value and X for zero,
	 * and the gel button writes 0 while cream writes 1.
	 */
	int[] thickenerTypes = { 0, 0, 0 };
	/**
	 * Per-row developer strength index, 0..3; in the default option applyVolumeToFormula turns it
	 * into (index + 1) × 10 volume.
	 */
	int[] volumeIndexes = { 0, 0, 0 };
	private ToggleButton ozGramToggle = null;
	/**
	 * Every amount button made by the three row builders, so convertUnits can relabel all of them
	 * between ounces and grams in one pass.
	 */
	ArrayList<TextView> shotButtons = null;
	/**
	 * One entry per built row, in build order, with null when the row has no guide text. Position
	 * n here is therefore row n in selectMLs and volumeIndexes.
	 */
	ArrayList<TextView> formulationGuideViews = null;
	private ColorNameResolver colorResolver = null;
	private boolean isFirstToggle = true;
	/**
	 * Per-row ids from DebugHelper.createId, regenerated in createTransaction and passed to
	 * processFormulation for the row being sent.
	 */
	String[] uuids = { "", "", "" };
	/**
	 * Shared by all rows rather than kept per row. addFormulatorLayer, addFormulatorLayout and
	 * doSend overwrite it, and applyVolumeToFormula reads whatever value was stored last. 0 is the
	 * normal range, 1 keeps only 10 volume with Color Lock, 2 forces 7 volume.
	 */
	int formulationOption = 0;
	/**
	 * Set by the find-salon button. The next complete() then goes to selectFindSalon, and a
	 * successful save opens the salon viewer instead of sharing.
	 */
	boolean findSalonRequested = false;

	@Override
	public void onAttachFragment(Fragment childFragment) {
		noOp();
		super.onAttachFragment(childFragment);

		AppLog.d("SP", "onAttachFragment");
	}

	/**
	 * Appends one additive row to the parent row's additives container. The row's tag holds the
	 * chosen shot index 0..7, which isWithinVolumeLimit maps to 0.5, 1, 1.5, 3.75, 7.5, 15, 22.5
	 * or 30. All nine buttons are registered for unit conversion and the stored index is
	 * highlighted. Each click first re-checks the 240 limit and only then moves the highlight and
	 * the tag. The add button hides once the third additive is in place.
	 */
	private void addAdditiveLayer(final ResultItem parent, final String title,
			final int titleIcon, final int selectML, final boolean isLayoutAdded) {
		noOp();
		final ViewGroup addatives = (ViewGroup) parent
				.findViewById(R.id.additives_add_layout);
		final AdditiveItem layout = (AdditiveItem) getLayoutInflater().inflate(
				R.layout.result_additive_item, null);
		TextView oneShotButton = (TextView) layout.findViewById(R.id.additive_btn1);
		TextView twoShotButton = (TextView) layout.findViewById(R.id.additive_btn2);
		TextView threeShotButton = (TextView) layout.findViewById(R.id.additive_btn3);
		// Labels start in the stored unit. convertUnits later flips them by exact text match, so
		// these strings must stay identical to the ones it compares against.
		if (PreferenceStore.getBoolean(getActivity(), "USE_OZ", true)) {
			oneShotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n1/60"
					+ " oz");
			twoShotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1/30"
					+ " oz");
			threeShotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1/20"
					+ " oz");
		} else {
			oneShotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n0.5"
					+ " g");
			twoShotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1"
					+ " g");
			threeShotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1.5"
					+ " g");
		}
		// The first three are the buttons just labelled; registering all nine lets convertUnits
		// also reach the amount buttons whose text comes from the layout.
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn1));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn2));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn3));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn4));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn4_1));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn5));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn6));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn7));
		shotButtons.add((TextView) layout.findViewById(R.id.additive_btn8));

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The first child gets a 5 dp top margin and later children 15 dp, so stacked rows are
		// spaced apart more than the first row is from its header.
		layoutParams
				.setMargins(
						0,
						(int) DebugHelper
								.dpToPx(addatives.getChildCount() == 0 ? getContext()
										: getContext(),
										addatives.getChildCount() == 0 ? 5
												: 15), 0, 0);
		layout.setLayoutParams(layoutParams);
		ImageLoader.setDrawableByName(
				(CircleImageView) layout.findViewById(R.id.additive_circle),
				titleIcon);
		((TextView) layout.findViewById(R.id.additive_ful)).setText(title
				.toUpperCase());
		// The tag is an Integer shot index; isWithinVolumeLimit, SaveTransactionTask and doSend
		// cast it back with (Integer), so it must stay an Integer.
		layout.setTag(selectML);

		// Orange swaps the first button group for a single btn4_1 button that stands for index 3.
		// That is the index onActivityResult gives a newly added orange additive.
		if (title.equalsIgnoreCase("Orange")) {
			layout.findViewById(R.id.additive_btns_1).setVisibility(View.GONE);
			layout.findViewById(R.id.additive_btn4_1).setVisibility(
					View.VISIBLE);
		} else {
			layout.findViewById(R.id.additive_btns_1).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.additive_btn4_1).setVisibility(View.GONE);
		}

		// All nine buttons are reset to the unselected gray before the stored index is
		// highlighted, so exactly one (or none) shows as chosen.
		layout.findViewById(R.id.additive_btn1).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn2).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn3).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn4).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn4_1).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn5).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn6).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn7).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.additive_btn8).setBackgroundColor(Color.parseColor("#515151"));

		// An index outside 0..7 leaves every button gray while the tag still holds that index.
		switch (selectML) {
		case 0:
			layout.findViewById(R.id.additive_btn1).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 1:
			layout.findViewById(R.id.additive_btn2).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 2:
			layout.findViewById(R.id.additive_btn3).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 3:
			if (title.equalsIgnoreCase("Orange")) {
				layout.findViewById(R.id.additive_btn4_1).setBackgroundColor(
						MainActivity.context.getResources().getColor(
								R.color.button));
			} else {
				layout.findViewById(R.id.additive_btn4).setBackgroundColor(
						MainActivity.context.getResources().getColor(
								R.color.button));
			}
			break;
		case 4:
			layout.findViewById(R.id.additive_btn5).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 5:
			layout.findViewById(R.id.additive_btn6).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 6:
			layout.findViewById(R.id.additive_btn7).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 7:
			layout.findViewById(R.id.additive_btn8).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		default:
			break;
		}

		// Fixed at build time as this row's position. isWithinVolumeLimit skips the additive at
		// this position, so the row's old amount is replaced by the clicked one rather than added
		// to it.
		final int childIndex = addatives.getChildCount();
		OnClickListener btnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				noOp();
				DebugHelper.logClick(v);
				// The candidate total is the current bowl plus the other additives plus the
				// clicked amount. On rejection nothing changes, a toast names the limit in the
				// current unit, and clickEnabled is restored.
				if (!isWithinVolumeLimit(parent, -1, childIndex, v.getId(),
						false)) {
					ToastHelper.makeText(getActivity(),
							ozGramToggle.isChecked() ? R.string.cannot_over_8oz
									: R.string.cannot_over_240g, Toast.LENGTH_SHORT)
							.show();
					clickEnabled = true;
					return;
				}
				layout.findViewById(R.id.additive_btn1).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn2).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn3).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn4).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn4_1).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn5).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn6).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn7).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.additive_btn8).setBackgroundColor(Color.parseColor("#515151"));
				v.setBackgroundColor(MainActivity.context.getResources().getColor(R.color.button));
				// Maps the clicked button to the tag. btn4 and btn4_1 both give 3, so orange and
				// the other additives share the same 3.75 step.
				switch (v.getId()) {
				case R.id.additive_btn1:
					layout.setTag(0);
					break;
				case R.id.additive_btn2:
					layout.setTag(1);
					break;
				case R.id.additive_btn3:
					layout.setTag(2);
					break;
				case R.id.additive_btn4:
				case R.id.additive_btn4_1:
					layout.setTag(3);
					break;
				case R.id.additive_btn5:
					layout.setTag(4);
					break;
				case R.id.additive_btn6:
					layout.setTag(5);
					break;
				case R.id.additive_btn7:
					layout.setTag(6);
					break;
				case R.id.additive_btn8:
					layout.setTag(7);
					break;
				}
			}
		};
		layout.findViewById(R.id.additive_btn1).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn2).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn3).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn4).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn4_1).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn5).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn6).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn7).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.additive_btn8).setOnClickListener(btnClickListener);
		// Deleting removes the row view and shows the add button again; the delete listener keeps
		// its own references to the container, row and parent.
		layout.findViewById(R.id.additive_delete).setOnClickListener(
			new com.torrilor.hairapp.Fragment.Camera.AdditiveDeleteListener(this, addatives, layout, parent));
		addatives.addView(layout);

		AppLog.d("WHY", "layout.getChildCount() : " + addatives.getChildCount());
		// Three children hide the add button, matching the three additive slots that
		// SaveTransactionTask, doSend and buildFormulaCodes carry.
		if (addatives.getChildCount() > 2) {
			parent.findViewById(R.id.btn_add_addative).setVisibility(View.GONE);
		}
	}

	/**
	 * Appends one cartridge row with three shot buttons. It follows addAdditiveLayer, but the tag
	 * only takes 0..2, and the add button hides after the twelfth cartridge.
	 */
	private void addCartridgeLayer(final ResultItem parent, final int titleIcon,
			final String title, final int selectML) {
		noOp();
		final ViewGroup cartridges = (ViewGroup) parent
				.findViewById(R.id.cartridges_add_layout);
		final AdjustmentItem layout = (AdjustmentItem) getLayoutInflater()
				.inflate(R.layout.result_cartridge_item, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams
				.setMargins(
						0,
						(int) DebugHelper.dpToPx(cartridges.getChildCount() == 0 ? getContext()
								: getContext(), cartridges.getChildCount() == 0 ? 5
								: 15), 0, 0);
		layout.setLayoutParams(layoutParams);
		ImageLoader.setDrawableByName(
				(CircleImageView) layout.findViewById(R.id.adjustment_circle),
				titleIcon);
		((TextView) layout.findViewById(R.id.adjustment_ful)).setText(title
				.toUpperCase());
		// This Integer tag is what SaveTransactionTask and doSend read back and send as the
		// cartridge amount index, plus one, in the M…Q code.
		layout.setTag(selectML);
		TextView oneShotButton = (TextView) layout.findViewById(R.id.adjustment_btn1);
		TextView twoShotButton = (TextView) layout.findViewById(R.id.adjustment_btn2);
		TextView threeShotButton = (TextView) layout.findViewById(R.id.adjustment_btn3);
		shotButtons.add(oneShotButton);
		shotButtons.add(twoShotButton);
		shotButtons.add(threeShotButton);
		if (PreferenceStore.getBoolean(getActivity(), "USE_OZ", true)) {
			oneShotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n1/60"
					+ " oz");
			twoShotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1/30"
					+ " oz");
			threeShotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1/20"
					+ " oz");
		} else {
			oneShotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n0.5"
					+ " g");
			twoShotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1"
					+ " g");
			threeShotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1.5"
					+ " g");
		}

		layout.findViewById(R.id.adjustment_btn1).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.adjustment_btn2).setBackgroundColor(Color.parseColor("#515151"));
		layout.findViewById(R.id.adjustment_btn3).setBackgroundColor(Color.parseColor("#515151"));

		switch (selectML) {
		case 0:
			layout.findViewById(R.id.adjustment_btn1).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 1:
			layout.findViewById(R.id.adjustment_btn2).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		case 2:
			layout.findViewById(R.id.adjustment_btn3).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			break;
		default:
			break;
		}

		// Passed to isWithinVolumeLimit as additiveCount. There it only skips an additive child at
		// this position, because that method walks the additives container, not the cartridges.
		final int childIndex = cartridges.getChildCount();
		OnClickListener btnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				noOp();
				DebugHelper.logClick(v);
				if (!isWithinVolumeLimit(parent, -1, childIndex, v.getId(),
						false)) {
					ToastHelper.makeText(getActivity(),
							ozGramToggle.isChecked() ? R.string.cannot_over_8oz
									: R.string.cannot_over_240g, Toast.LENGTH_SHORT)
							.show();
					clickEnabled = true;
					return;
				}
				layout.findViewById(R.id.adjustment_btn1).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.adjustment_btn2).setBackgroundColor(Color.parseColor("#515151"));
				layout.findViewById(R.id.adjustment_btn3).setBackgroundColor(Color.parseColor("#515151"));
				v.setBackgroundColor(MainActivity.context.getResources().getColor(R.color.button));
				switch (v.getId()) {
				case R.id.adjustment_btn1:
					layout.setTag(0);
					break;
				case R.id.adjustment_btn2:
					layout.setTag(1);
					break;
				case R.id.adjustment_btn3:
					layout.setTag(2);
					break;
				}
			}
		};
		layout.findViewById(R.id.adjustment_btn1).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.adjustment_btn2).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.adjustment_btn3).setOnClickListener(btnClickListener);
		layout.findViewById(R.id.adjustment_delete).setOnClickListener(
			new com.torrilor.hairapp.Fragment.Camera.AdjustmentDeleteListener(this, cartridges, layout, parent));
		cartridges.addView(layout);

		AppLog.d("WHY", "layout.getChildCount() : " + cartridges.getChildCount());
		// More than eleven cartridge children hide the add button; AdjustmentDeleteListener shows
		// it again after a removal.
		if (cartridges.getChildCount() > 11) {
			parent.findViewById(R.id.btn_add_cartridges).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Builds, appends and returns one formulation row for zone count. It picks the normal,
	 * prelighten or client layout and sets the "includes" text by analysis type. It sets up the
	 * gel/cream, volume and bowl buttons from formulationPayMentOption and volumeLevel, then looks
	 * up the guide text and mixing images in the formulation tables. Its listeners write
	 * selectMLs, thickenerTypes and volumeIndexes at index count, so count must be 0..2. A
	 * volumeLevel of -1 lets the guide text choose the volume, and an option of -1 reads
	 * FORMULATION_OPTION from preferences.
	 */
	private ResultItem addFormulatorLayer(ViewGroup container, final int count,
			String startCode, String endCode, int selectML, int volumeLevel,
			boolean isLayoutAdded, int analysisType,
			int formulationPayMentOption) {
		noOp();
		AppLog.d("HKYU", "addFormulatorLayer volume : " + volumeLevel);

		ResultItem result = (ResultItem) getLayoutInflater().inflate(
				R.layout.result_item, null);

		final View normalLayout = result
				.findViewById(R.id.result_item_normal_layout);
		final View prelighteningLayout = result
				.findViewById(R.id.result_item_prelighten_layout);
		final View clientLayout = result
				.findViewById(R.id.result_item_client_layout);
		// The host activity decides from the start and end codes whether this pair needs
		// prelightening; if so, the normal mixing layout is replaced by the prelighten message.
		final boolean isPrelighten = ((BaseConnectActivity) getActivity())
				.hasPrelightenFor(startCode, endCode);

		AppLog.d("PRE", "count : " + count + ", isPrelighten : " + isPrelighten);
		// Stored in the shared field before use, so later listeners and applyVolumeToFormula see
		// this row's option until another row overwrites it.
		formulationOption = formulationPayMentOption;
		if (isPrelighten) {
			AppLog.d("HKYU", "HKYU PRELIGHTEN HERE3");
			normalLayout.setVisibility(View.GONE);
			prelighteningLayout.setVisibility(View.VISIBLE);

			String message = ((BaseConnectActivity) getActivity())
					.getPrelightenMessageFor(startCode, endCode);
			((TextView) prelighteningLayout.findViewById(R.id.tv_prelighten))
					.setText(message);

			TextView prelightenTitle = (TextView) prelighteningLayout
					.findViewById(R.id.tv_prelighten_title);
			String prelighten_title = ((BaseConnectActivity)getActivity())
					.getPrelightenTitleFor(startCode, endCode);
			if (prelightenTitle != null)
				prelightenTitle.setText(prelighten_title);
		} else {
			// When a deposit is required, the client layout takes the place of the normal one.
			if (MainActivity.context.isDepositRequired()) {
				clientLayout.setVisibility(View.VISIBLE);
				normalLayout.setVisibility(View.GONE);
			} else {
				normalLayout.setVisibility(View.VISIBLE);
			}
			prelighteningLayout.setVisibility(View.GONE);
		}

		final TextView fulText = (TextView) result.findViewById(R.id.tv_ful);

		// The five bowl buttons join shotButtons so their labels go through the same unit
		// conversion as the additive shots.
		shotButtons.add((TextView) result.findViewById(R.id.ful_btn));
		shotButtons.add((TextView) result.findViewById(R.id.ful_btn2));
		shotButtons.add((TextView) result.findViewById(R.id.ful_btn3));
		shotButtons.add((TextView) result.findViewById(R.id.ful_btn4));
		shotButtons.add((TextView) result.findViewById(R.id.ful_btn5));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only rows after the first get a 30 dp top gap.
		if (count != 0)
			layoutParams.setMargins(0, (int) DebugHelper.dpToPx(getContext(), 30), 0, 0);

		result.setLayoutParams(layoutParams);

		final TextView guideTextView = (TextView) result
				.findViewById(R.id.formulation_guide_text);
		fulText.setText(startCode + "->" + endCode);

		View volumeLayout = result.findViewById(R.id.volume_layout);
		TextView includesParts = (TextView) result
				.findViewById(R.id.includes_parts);
		// The "includes" text depends on the analysis type. Type 1 (combination) uses this zone's
		// own COMBINATION_TYPE_n with n = count + 1, so row 0 reads COMBINATION_TYPE_1. Type 5
		// hides both the text and the volume selector.
		if (includesParts != null) {
			includesParts.setVisibility(View.VISIBLE);
			AppLog.d("MYM", "whu..? type : " + analysisType);
			switch (analysisType) {
			case 0:
				includesParts.setText(R.string.include_color_developer);
				break;
			case 1:
				// Zone types 2 and 3 name clear plus developer, and 0 and 4 name developer only.
				// Type 5 hides the text and volume. Any other value keeps the layout's own text.
				int type = PreferenceStore.getInt(getActivity(),
						"COMBINATION_TYPE_" + (count + 1), 0);
				switch (type) {
				case 0:
					includesParts.setText(R.string.include_color_developer);
					break;
				case 2:
				case 3:
					includesParts
							.setText(R.string.include_color_clear_developer);
					break;
				case 4:
					includesParts.setText(R.string.include_color_developer);
					break;
				case 5:
					includesParts.setVisibility(View.GONE);
					volumeLayout.setVisibility(View.GONE);
					break;
				}
				break;
			case 2:
			case 3:
				includesParts.setText(R.string.include_color_clear_developer);
				break;
			case 4:
				includesParts.setText(R.string.include_color_developer);
				break;
			case 5:
				includesParts.setVisibility(View.GONE);
				volumeLayout.setVisibility(View.GONE);
				break;
			}
		}
		
		// Gel / Cream Button
		result.findViewById(R.id.btn_gel).setVisibility(View.VISIBLE);
		result.findViewById(R.id.btn_cream).setVisibility(View.VISIBLE);
		// Type 5 rows have no thickener choice, so gel and cream are hidden.
		if (analysisType == 5) {
			result.findViewById(R.id.btn_gel).setVisibility(View.GONE);
			result.findViewById(R.id.btn_cream).setVisibility(View.GONE);
		}
		
		// The row icon is loaded through Picasso and cropped to a circle by CircleTransform.
		RequestCreator picalso = Picasso.get().load(R.drawable.chi_circle);
		picalso.transform(new CircleTransform());
		picalso.into((ImageView) result.findViewById(R.id.image_form));

		AppLog.d("ffff", "load, ml : " + selectML);
		// Highlights the starting bowl, selectML 0..4. The same index is stored as the row tag
		// below, which is what isWithinVolumeLimit reads as the current bowl.
		switch (selectML) {
		case 0:
			result.findViewById(R.id.ful_btn).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 1:
			result.findViewById(R.id.ful_btn2).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 2:
			result.findViewById(R.id.ful_btn3).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 3:
			result.findViewById(R.id.ful_btn4).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 4:
			result.findViewById(R.id.ful_btn5).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		}
		// The Integer tag holds the bowl index; isWithinVolumeLimit maps 0..4 to 60, 90, 120, 150,
		// 180 in steps of 30.
		result.setTag(selectML);

		// Gel starts highlighted without writing thickenerTypes[count]. addFormulatorLayout
		// re-highlights from the saved coverage afterwards, and onCreateView sets the array slot
		// for saved rows.
		result.findViewById(R.id.btn_gel).setBackgroundColor(
				MainActivity.context.getResources().getColor(R.color.button));
		result.findViewById(R.id.btn_cream).setBackgroundColor(Color.parseColor("#515151"));

		// The gel/cream pair works as a radio group: both go gray, the clicked one lights, and
		// thickenerTypes[count] gets 0 for gel or 1 for cream.
		OnClickListener gelCreamClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				result.findViewById(R.id.btn_gel).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.btn_cream).setBackgroundColor(Color.parseColor("#515151"));
				v.setBackgroundColor(MainActivity.context.getResources()
						.getColor(R.color.button));

				switch (v.getId()) {
				case R.id.btn_gel:
					thickenerTypes[count] = 0;
					break;
				case R.id.btn_cream:
					thickenerTypes[count] = 1;
					break;
				}
			}
		};
		result.findViewById(R.id.btn_gel).setOnClickListener(
				gelCreamClickListener);
		result.findViewById(R.id.btn_cream).setOnClickListener(
				gelCreamClickListener);
		
		AppLog.d("VOL", "volume : " + volumeLevel);
		AppLog.d("HKYU", "volume : " + volumeLevel);
		// -1 means the caller did not know the option, so the stored FORMULATION_OPTION preference
		// decides.
		if (formulationOption == -1)
			formulationOption = PreferenceStore.getInt(getContext(),
					"FORMULATION_OPTION", 0);

		AppLog.d("HKYU", "mOption : " + formulationOption);
		// Option 1 keeps only 10 volume and shows the Color Lock add-on. Forcing volumeLevel to 0
		// also skips the guide-based preselection below, which runs only for a negative level.
		if (formulationOption == 1) {

			result.findViewById(R.id.btn_volume_20).setVisibility(View.GONE);
			result.findViewById(R.id.btn_volume_30).setVisibility(View.GONE);
			result.findViewById(R.id.btn_volume_40).setVisibility(View.GONE);

			result.findViewById(R.id.add_colorlock).setVisibility(View.VISIBLE);
			volumeLevel = 0;
		} else if (formulationOption == 2) {
			result.findViewById(R.id.btn_volume_7).setVisibility(View.VISIBLE);
			result.findViewById(R.id.btn_volume_7).setBackgroundColor(
					MainActivity.context.getResources().getColor(R.color.button));
			result.findViewById(R.id.btn_volume_10).setVisibility(View.GONE);
			result.findViewById(R.id.btn_volume_20).setVisibility(View.GONE);
			result.findViewById(R.id.btn_volume_30).setVisibility(View.GONE);
			result.findViewById(R.id.btn_volume_40).setVisibility(View.GONE);

			volumeLevel = 0;
		}

		// Highlights the starting strength for 0..3. A negative level highlights nothing here,
		// leaving the choice to the guide text below.
		switch (volumeLevel) {
		case 0:
			result.findViewById(R.id.btn_volume_10).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 1:
			result.findViewById(R.id.btn_volume_20).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 2:
			result.findViewById(R.id.btn_volume_30).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		case 3:
			result.findViewById(R.id.btn_volume_40).setBackgroundColor(
					MainActivity.context.getResources()
							.getColor(R.color.button));
			break;
		}

		// Makes the four strength buttons one radio group and rewrites the visible guide in place.
		// For example, text with "20 volume" and a click on btn_volume_40 becomes "40 volume". The
		// tag template is not touched; renderGuides applies volumeIndexes to the scaled tag text
		// later.
		OnClickListener volumeClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				result.findViewById(R.id.btn_volume_10).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.btn_volume_20).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.btn_volume_30).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.btn_volume_40).setBackgroundColor(Color.parseColor("#515151"));
				v.setBackgroundColor(MainActivity.context.getResources()
						.getColor(R.color.button));
				// The guide is read from the view itself, so it is the already scaled text whose
				// first strength is replaced.
				String guideString = guideTextView.getText().toString();
				AppLog.d("GUI", "guide : " + guideString);
				switch (v.getId()) {
				case R.id.btn_volume_10:
					volumeIndexes[count] = 0;
					break;
				case R.id.btn_volume_20:
					volumeIndexes[count] = 1;
					break;
				case R.id.btn_volume_30:
					volumeIndexes[count] = 2;
					break;
				case R.id.btn_volume_40:
					volumeIndexes[count] = 3;
					break;
				}
				String newGuideString = applyVolumeToFormula(guideString,
						volumeIndexes[count]);
				guideTextView.setText(newGuideString);
				AppLog.d("GUI", "after, guide : " + newGuideString);
			}
		};

		result.findViewById(R.id.btn_volume_10).setOnClickListener(
				volumeClickListener);
		result.findViewById(R.id.btn_volume_20).setOnClickListener(
				volumeClickListener);
		result.findViewById(R.id.btn_volume_30).setOnClickListener(
				volumeClickListener);
		result.findViewById(R.id.btn_volume_40).setOnClickListener(
				volumeClickListener);

		// The bowl listener checks the limit with the new bowl, then updates selectMLs[count] and
		// the row tag, then re-scales every row's guide to the current unit.
		OnClickListener fulOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				// Passes the clicked bowl id, which isWithinVolumeLimit swaps in for the tagged
				// bowl. For example, ful_btn5 with 60 of additives gives 180 + 60 = 240, still
				// allowed, while 60.5 of additives would be refused.
				if (!isWithinVolumeLimit(result, v.getId(), -1, -1, false)) {
					ToastHelper.makeText(getActivity(),
							ozGramToggle.isChecked() ? R.string.cannot_over_8oz
									: R.string.cannot_over_240g, Toast.LENGTH_SHORT)
							.show();
					clickEnabled = true;
					return;
				}

				result.findViewById(R.id.ful_btn).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.ful_btn2).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.ful_btn3).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.ful_btn4).setBackgroundColor(Color.parseColor("#515151"));
				result.findViewById(R.id.ful_btn5).setBackgroundColor(Color.parseColor("#515151"));
				v.setBackgroundColor(MainActivity.context.getResources()
						.getColor(R.color.button));
				switch (v.getId()) {
				case R.id.ful_btn:
					selectMLs[count] = 0;
					break;
				case R.id.ful_btn2:
					selectMLs[count] = 1;
					break;
				case R.id.ful_btn3:
					selectMLs[count] = 2;
					break;
				case R.id.ful_btn4:
					selectMLs[count] = 3;
					break;
				case R.id.ful_btn5:
					selectMLs[count] = 4;
					break;
				}
				// Without this tag update, later limit checks would still see the old bowl.
				result.setTag(selectMLs[count]);

				// Every row is re-rendered from its tag template, each at its own bowl index and volume.
				renderGuides(ozGramToggle.isChecked());
			}
		};

		result.findViewById(R.id.ful_btn).setOnClickListener(fulOnClickListener);
		result.findViewById(R.id.ful_btn2).setOnClickListener(
				fulOnClickListener);
		result.findViewById(R.id.ful_btn3).setOnClickListener(
				fulOnClickListener);
		result.findViewById(R.id.ful_btn4).setOnClickListener(
				fulOnClickListener);
		result.findViewById(R.id.ful_btn5).setOnClickListener(
				fulOnClickListener);
		View addAdditive = result.findViewById(R.id.btn_add_addative);
		if (addAdditive != null) {
			addAdditive.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noOp();
					// clickEnabled stays false until onActivityResult handles request 3030 or the
					// limit check refuses the tap.
					if (!clickEnabled)
						return;

					clickEnabled = false;
					DebugHelper.logClick(v);
					if (!isWithinVolumeLimit(result, -1, -1, -1, true)) {
						ToastHelper.makeText(getActivity(),
								ozGramToggle.isChecked() ? R.string.cannot_over_8oz
										: R.string.cannot_over_240g, Toast.LENGTH_SHORT)
								.show();
						clickEnabled = true;
						return;
					}

					// Remembers which row the selector result belongs to, because onActivityResult
					// only gets the chosen name back.
					pendingItem = result;
					Intent selectIntent = new Intent(getContext(),
							HtmlSelector.class);
					selectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					selectIntent.putExtra("IS_ADDITIVE", true);
					startActivityForResult(selectIntent, 3030);
				}
			});
		}
		View addCartridges = result.findViewById(R.id.btn_add_cartridges);
		if (addCartridges != null) {
			// Same flow as the additive button, with IS_ADJUSTMENT set so onActivityResult adds a
			// cartridge row instead.
			addCartridges.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noOp();
					if (!clickEnabled)
						return;

					clickEnabled = false;
					DebugHelper.logClick(v);
					if (!isWithinVolumeLimit(result, -1, -1, -1, true)) {
						ToastHelper.makeText(getActivity(),
								ozGramToggle.isChecked() ? R.string.cannot_over_8oz
										: R.string.cannot_over_240g, Toast.LENGTH_SHORT)
								.show();
						clickEnabled = true;
						return;
					}

					pendingItem = result;
					Intent selectIntent = new Intent(getContext(),
							HtmlSelector.class);
					selectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					selectIntent.putExtra("IS_ADJUSTMENT", true);
					startActivityForResult(selectIntent, 3030);
				}
			});
		}

		// The row is attached before the guide lookup. Its guide, images and volume highlight are
		// filled in on a view already in the container.
		container.addView(result);

		// The formulation key is the start and end codes concatenated and uppercased, so "5n" and
		// "7N" give "5N7N".
		String fromToString = startCode + endCode;
		fromToString = fromToString.toUpperCase();
		JSONObject obj = null;
		String formulationGuideString = null;
		String image1 = null;
		String image2 = null;
		try {
			AppLog.d("CAA", "type : " + analysisType);
			// Type 5 looks in chromashineData by end code, then by the key with endCode removed.
			// endCode is applied as a regex pattern on the uppercased key.
			if (analysisType == 5) {
				String fromTo = fromToString.replaceAll(endCode, "");
				if(BaseConnectActivity.chromashineData.has(endCode)){
					JSONObject endFormulas = BaseConnectActivity.chromashineData.getJSONObject(endCode);
					if(endFormulas.has(fromTo))
						obj = endFormulas.getJSONObject(fromTo);
				}

				AppLog.d("FKFK", "fromTo : " + fromTo + ", obj : " + obj);
				if (obj == null) { // Fallback when no chromashine formulation exists
					obj = new JSONObject();
					obj.put("Formulation", "CHROMASHINE FORMULATION NEEDED!");
					obj.put("Image1", "JPEG-1");
					obj.put("Image2", "JPEG-3");
					obj.put("CODE", "00000");
				}
			} else {
				if (BaseConnectActivity.getFormulationJson().has(fromToString))
					obj = BaseConnectActivity.getFormulationJson().getJSONObject(
							fromToString);
				else { // When there is no formula
					// A copy of the 11N1N entry, made through toString. The put below then changes
					// only this copy, not the shared formulation table.
					obj = new JSONObject(BaseConnectActivity.getFormulationJson().getJSONObject(
							"11N1N").toString());
					obj.put("Formulation", "THIS IS NOT RIGHT FORMULATION!");
				}
			}
			formulationGuideString = obj.getString("Formulation");
			// Collapsing runs of spaces lets the plain "20 volume" searches in
			// applyVolumeToFormula and the preselection below match text with irregular spacing.
			formulationGuideString = formulationGuideString.trim().replaceAll(" +", " ");
			image1 = obj.getString("Image1");
			image2 = obj.getString("Image2");
			AppLog.d("CAA", "formulationGuideString : " + formulationGuideString);
			AppLog.d("CAA", "containVolume : " + formulationGuideString.contains("volume"));
			AppLog.d("CAA", "obj : " + obj.toString(4));
		} catch (Exception e1) {
			// Any lookup or missing-key error only prints. The guide and image strings stay null,
			// and the checks below treat null as empty.
			e1.printStackTrace();
		}

		// A null entry keeps formulationGuideViews one-to-one with rows, so renderGuides can index
		// selectMLs by the same position.
		if (TextUtils.isEmpty(formulationGuideString))
			formulationGuideViews.add(null);
		else
			formulationGuideViews.add(guideTextView);
		boolean showImageLayout = false;
		ImageView image1ImageView = (ImageView) result.findViewById(R.id.image_1);
		ImageView image2ImageView = (ImageView) result.findViewById(R.id.image_2);
		// The image is chosen by the last character of the table value, so "JPEG-3" shows jpeg_3.
		// Other endings leave the view as laid out without counting as shown.
		if (TextUtils.isEmpty(image1)) {
			image1ImageView.setVisibility(View.GONE);
		} else {
			// Option 1 always shows jpeg_5 as the first image, whatever the table names.
			if (formulationOption == 1) {
				image1ImageView.setImageResource(R.drawable.jpeg_5);
				showImageLayout = true;
			} else {
				if (image1.endsWith("1")) {
					image1ImageView.setImageResource(R.drawable.jpeg_1);
					showImageLayout = true;
				} else if (image1.endsWith("2")) {
					image1ImageView.setImageResource(R.drawable.jpeg_2);
					showImageLayout = true;
				} else if (image1.endsWith("3")) {
					image1ImageView.setImageResource(R.drawable.jpeg_3);
					showImageLayout = true;
				} else if (image1.endsWith("4")) {
					image1ImageView.setImageResource(R.drawable.jpeg_4);
					showImageLayout = true;
				} else if (image1.endsWith("5")) {
					image1ImageView.setImageResource(R.drawable.jpeg_5);
					showImageLayout = true;
				}
			}
		}
		if (TextUtils.isEmpty(image2))
			image2ImageView.setVisibility(View.GONE);
		else {
			if (image2.endsWith("1")) {
				image2ImageView.setImageResource(R.drawable.jpeg_1);
				showImageLayout = true;
			} else if (image2.endsWith("2")) {
				image2ImageView.setImageResource(R.drawable.jpeg_2);
				showImageLayout = true;
			} else if (image2.endsWith("3")) {
				image2ImageView.setImageResource(R.drawable.jpeg_3);
				showImageLayout = true;
			} else if (image2.endsWith("4")) {
				image2ImageView.setImageResource(R.drawable.jpeg_4);
				showImageLayout = true;
			} else if (image2.endsWith("5")) {
				image2ImageView.setImageResource(R.drawable.jpeg_5);
				showImageLayout = true;
			}
		}
		// Neither image matched, so the whole mixing-images block is hidden.
		if (!showImageLayout) {
			View mixingImagesLayout = result.findViewById(R.id.mixing_images_layout);
			if (mixingImagesLayout != null)
				mixingImagesLayout.setVisibility(View.GONE);
		}

		// A guide exists: set up the volume selector from it, then show the guide.
		if (!TextUtils.isEmpty(formulationGuideString)
				|| guideTextView == null) {

			AppLog.d("CAA", "formulationGuideString : " + formulationGuideString);
			boolean containVolume = formulationGuideString.contains("volume");
			AppLog.d("CAA", "containVolume : " + containVolume);
			// With no fixed volume level, the first of 10/20/30/40 volume found in the text picks
			// the button and volumeIndexes[count]; "… with 30 volume" sets index 2. If the text
			// never mentions "volume", the selector is hidden.
			if (containVolume) {
				// Without a given volume level, preselect the volume named in the formulation
				if (volumeLevel < 0) {
					if (formulationGuideString.contains("10 volume")) {
						result.findViewById(R.id.btn_volume_10)
								.setBackgroundColor(
										MainActivity.context.getResources()
												.getColor(R.color.button));
						volumeIndexes[count] = 0;
					} else if (formulationGuideString.contains("20 volume")) {
						result.findViewById(R.id.btn_volume_20)
								.setBackgroundColor(
										MainActivity.context.getResources()
												.getColor(R.color.button));
						volumeIndexes[count] = 1;
					} else if (formulationGuideString.contains("30 volume")) {
						result.findViewById(R.id.btn_volume_30)
								.setBackgroundColor(
										MainActivity.context.getResources()
												.getColor(R.color.button));
						volumeIndexes[count] = 2;
					} else if (formulationGuideString.contains("40 volume")) {
						result.findViewById(R.id.btn_volume_40)
								.setBackgroundColor(
										MainActivity.context.getResources()
												.getColor(R.color.button));
						volumeIndexes[count] = 3;
					}
				}
			} else
				volumeLayout.setVisibility(View.GONE);
			// The guide first appears scaled in ounces for the starting bowl. convertUnits and
			// renderGuides switch it to grams when that unit is active.
			guideTextView.setText(scaleFormulaToOunces(
					applyVolumeToFormula(formulationGuideString,
							volumeIndexes[count]), selectML));
			// The tag keeps the template with the volume already applied but the {n} placeholders
			// unscaled; renderGuides scales this tag whenever the unit or a bowl changes.
			guideTextView.setTag(applyVolumeToFormula(formulationGuideString,
					volumeIndexes[count]));
			AppLog.d("HKYU", "addLayout formulation string : "
					+ formulationGuideString);
			// Reused as "anything to show", so the total guide block below is hidden only when
			// there is neither an image nor a guide.
			showImageLayout = true;
		} else {
			View mixingGuideLayout = result.findViewById(R.id.mixing_guide_layout);
			if (mixingGuideLayout != null)
				mixingGuideLayout.setVisibility(View.GONE);
		}

		if (!showImageLayout) {
			View totalGuideLayout = result.findViewById(R.id.total_guide_layout);
			if (totalGuideLayout != null)
				totalGuideLayout.setVisibility(View.GONE);
		}

		// Option 1 rows show process layout 0 in place of layout 2.
		if (formulationOption == 1) {
			result.findViewById(R.id.process_layout_0).setVisibility(View.VISIBLE);
			result.findViewById(R.id.process_layout_2).setVisibility(View.GONE);
		}

		return result;
	}

	/**
	 * Index of the stored customer image used outside mode 0, where saveImageAndUpload looks it up
	 * or downloads it. It stays -1 until set.
	 */
	public void setImageIndex(int index) {
		noOp();
		imageIndex = index;
	}

	/**
	 * Letter for an additive in the send code. Case is ignored because row titles are uppercased
	 * in addAdditiveLayer.
	 */
	private String getAdditiveCode(String name) {
		noOp();
		AppLog.d("COL", "getAdditiveCodeName, name : " + name);
		if (name.equalsIgnoreCase("1N"))
			return "A";
		else if (name.equalsIgnoreCase("3N"))
			return "B";
		else if (name.equalsIgnoreCase("5N"))
			return "C";
		else if (name.equalsIgnoreCase("CLEAR"))
			return "D";
		else if (name.equalsIgnoreCase("RED"))
			return "E";
		else if (name.equalsIgnoreCase("GOLD"))
			return "F";
		else if (name.equalsIgnoreCase("VIOLET"))
			return "G";
		else if (name.equalsIgnoreCase("ASH"))
			return "H";
		else if (name.equalsIgnoreCase("BEIGE"))
			return "I";
		else if (name.equalsIgnoreCase("BLUE"))
			return "J";
		else if (name.equalsIgnoreCase("ORANGE"))
			return "K";

		// Unlisted names fall back to their first character, so "TEAL" gives "T". An empty name
		// would throw, which is why every caller checks for empty first.
		return name.substring(0, 1);
	}

	/**
	 * Recreates a saved row from a HairColor. level becomes the bowl index and shade the volume
	 * level. Tones become additive rows and mixedColors with quantities become cartridge rows. The
	 * gel or cream highlight follows coverage.
	 */
	private void addFormulatorLayout(ViewGroup container, int count, HairColor hairColor) {
		noOp();
		// The first letter of the color code selects the formulation option
		String first = hairColor.colorCode.substring(0, 1);
		// The first letter is the prefix that buildFormulaCodes gave the saved send code: S means
		// option 1, D option 2, and anything else, such as P or G, option 0.
		if (first.equals("S"))
			formulationOption = 1;
		else if (first.equals("D"))
			formulationOption = 2;
		else
			formulationOption = 0;

		// isLayoutAdded is false here. The option computed above is passed on explicitly, so the
		// FORMULATION_OPTION preference is not consulted.
		ResultItem result = addFormulatorLayer(container, count, hairColor.baseCode,
				hairColor.endCode, hairColor.level, hairColor.shade,
				false, hairColor.type, formulationOption);
		AppLog.d("HKYU", "HKYU_addFormulatorLayout 8");
		AppLog.d("HKYU", "HKYU_addFormulatorLayout 8"+hairColor.colorCode);

		// Counts the filled tones, starting at 1 only if the primary exists. An empty primary with
		// secondary and tertiary set gives 2, which leaves the add button visible.
		int abCount = 1;
		AppLog.d("COL", "fulSubModel.additive1 : " + hairColor.primaryTone + ", fulSubModel.additive2 : "
				+ hairColor.secondaryTone + ", fulSubModel.additive3 : "
				+ hairColor.tertiaryTone);

		if (!TextUtils.isEmpty(hairColor.primaryTone)) {
			int additiveIcon = colorResolver.resolveColor(hairColor.primaryTone);
			addAdditiveLayer(result, hairColor.primaryTone, additiveIcon,
					hairColor.toneLevel1, false);
		} else
			abCount = 0;
		if (!TextUtils.isEmpty(hairColor.secondaryTone)) {
			int additiveIcon = colorResolver.resolveColor(hairColor.secondaryTone);
			addAdditiveLayer(result, hairColor.secondaryTone,
					additiveIcon, hairColor.toneLevel2, false);
			abCount++;
		}
		if (!TextUtils.isEmpty(hairColor.tertiaryTone)) {
			int additiveIcon = colorResolver.resolveColor(hairColor.tertiaryTone);
			addAdditiveLayer(result, hairColor.tertiaryTone,
					additiveIcon, hairColor.toneLevel3, false);
			abCount++;
		}
		// Three tones fill every additive slot; addAdditiveLayer also hides the button once a
		// third child is present.
		if (abCount >= 3) {
			result.findViewById(R.id.btn_add_addative).setVisibility(View.GONE);
		}
		AppLog.d("GG", "fulSubModel.cartridges : " + hairColor.mixedColors);
		if (hairColor.mixedColors != null) {
			AppLog.d("GG", "fulSubModel.cartridges.length : " + hairColor.mixedColors.length);
			// quantities is read at the same index as mixedColors, so it must be at least as long.
			for (int loop = 0; loop < hairColor.mixedColors.length; loop++) {
				AppLog.d("GG", "fulSubModel.cartridges[" + loop + "] : "
						+ hairColor.mixedColors[loop] + ", fulSubModel.cartridgesMLs[" + loop
						+ "] : " + hairColor.quantities[loop]);
				int adjustmentIcon = colorResolver
						.resolveColor(hairColor.mixedColors[loop]);
				addCartridgeLayer(result, adjustmentIcon,
						hairColor.mixedColors[loop], hairColor.quantities[loop]);
			}
		}

		// Re-highlights the thickener from saved coverage: 0 lights gel, any other value lights
		// cream.
		result.findViewById(R.id.btn_gel).setBackgroundColor(Color.parseColor("#515151"));
		result.findViewById(R.id.btn_cream).setBackgroundColor(Color.parseColor("#515151"));
		AppLog.d("MUL", "fulSubModel.thicknerType : " + hairColor.coverage);
		// Only the highlight changes here; onCreateView has already copied coverage into
		// thickenerTypes for this row.
		result.findViewById(
				hairColor.coverage == 0 ? R.id.btn_gel
						: R.id.btn_cream)
				.setBackgroundColor(
						MainActivity.context.getResources().getColor(R.color.button));
	}

	/**
	 * Euclid's algorithm. gcd(2000, 3000) → gcd(3000, 2000) → gcd(2000, 1000) → gcd(1000, 0) =
	 * 1000. The result is never negative, and gcd(0, 0) is 0.
	 */
	public static int gcd(int p, int q) {
		noOp();
		if (q == 0)
			return Math.abs(p);
		return gcd(q, p % q);
	}

	/**
	 * Handles two requests: 3030 returns a chosen additive or cartridge color, and 23984 returns
	 * from sharing or the salon viewer.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		noOp();

		switch (requestCode) {
		case 3030:
			Log.v("CASE", "case 5");
			clickEnabled = true;
			// data is read only on RESULT_OK. clickEnabled is restored above for any result, so a
			// cancelled selector frees the add buttons again.
			if (resultCode == Activity.RESULT_OK) {
				String name = data.getStringExtra("SELECTED_COLOR");
				int drawableIndex = colorResolver.resolveColor(name);
				boolean isAdditive = data.getBooleanExtra("IS_ADDITIVE", false);
				boolean isAdjust = data.getBooleanExtra(
						"IS_ADJUSTMENT", false);
				AppLog.d("ADD", "isAdditive : " + isAdditive + ", isAdjust : " + isAdjust);
				if (isAdditive) {
					// Orange rows hide the first button group, so they start at index 3 on btn4_1;
					// other additives start at index 0. Both go to the row saved in pendingItem.
					boolean isOrange = name.equalsIgnoreCase("Orange");
					addAdditiveLayer(pendingItem, name, drawableIndex,
							isOrange ? 3 : 0, true);
					// The new buttons were labelled from USE_OZ. convertUnits relabels every
					// registered button and re-renders all guides, so the new row matches the
					// current unit.
					convertUnits();
				} else if(isAdjust){
					// These four names borrow another color's icon. The name itself still becomes
					// the row title, and buildFormulaCodes turns the title into its M-code.
					if ("Black".equalsIgnoreCase(name)) {	
						addCartridgeLayer(pendingItem, colorResolver.resolveColor("1n"), name, 0);
					}else if ("darkest-brown".equalsIgnoreCase(name)) {	
						addCartridgeLayer(pendingItem, colorResolver.resolveColor("3n"), name, 0);
					}else if ("medium-brown".equalsIgnoreCase(name)) {	
						addCartridgeLayer(pendingItem, colorResolver.resolveColor("5n"), name, 0);
					}else if ("Blue".equalsIgnoreCase(name)) {	
						addCartridgeLayer(pendingItem, colorResolver.resolveColor("1n"), name, 0);
					} else {
						addCartridgeLayer(pendingItem, drawableIndex, name, 0);

					}
				}
			}
			break;
		case 23984: // Returned from the share or find-salon screen
			try {
				// Marks the history for refresh and closes the host. Any error, such as the
				// fragment no longer being attached, is only printed.
				MainActivity.context.pendingHistoryRefresh = true;
				((BaseConnectActivity) getActivity()).finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Returns {CODE from the formulation table, send code}. The send code is a prefix plus the
	 * from and to codes, then (selectML + 2), a thickener letter and a volume digit, then each
	 * additive as a letter plus (index + 1), then each known cartridge as M<n>Q plus (index + 1).
	 * Any exception is logged, and whatever was built so far is returned with the code found so
	 * far.
	 */
	private String[] buildFormulaCodes(String fromToString, String from,
			String to, int selectML, String addativeName1, int additiveML1,
			String addativeName2, int additiveML2, String addativeName3,
			int additiveML3, int formulationPayMentOption, int thickenerType, int selectVL, String[] adjustmentNames,
			int[] adjustmentMLs) {
		noOp();
		JSONObject obj = null;
		String sendCode = "";
		String code = "";
		try {
			AppLog.d("QPQ", "type : " + formulationPayMentOption);
			// Type 5 builds "C" + from + a two-digit number for the named end shade + "CS" +
			// (selectML + 2) + "X" + (selectVL + 1). From 6N to PEARL WHITE with selectML 0 and
			// selectVL 1 gives "C6N27CS2X2". An unlisted name adds no digits.
			if (formulationPayMentOption == 5) {
				sendCode += "C" + from;
				if ("DANGEROUSLY RED".equals(to)) {
					sendCode = sendCode + "17";
				} else if ("ORANGE YOU OBSESSED".equals(to)) {
					sendCode = sendCode + "14";
				} else if ("MELLOW MY YELLOW".equals(to)) {
					sendCode = sendCode + "18";
				} else if ("PEARL WHITE".equals(to)) {
					sendCode = sendCode + "27";
				} else if ("GRASS ROOTS".equals(to)) {
					sendCode = sendCode + "13";
				} else if ("OUT OF THE BLUE".equals(to)) {
					sendCode = sendCode + "15";
				} else if ("VIVA VIOLET".equals(to)) {
					sendCode = sendCode + "16";
				} else if ("SHADES OF GRAY".equals(to)) {
					sendCode = sendCode + "12";
				} else if ("JUST PEACHY".equals(to)) {
					sendCode = sendCode + "23";
				} else if ("LA LA LAVENDER".equals(to)) {
					sendCode = sendCode + "20";
				} else if ("MINT TO BE".equals(to)) {
					sendCode = sendCode + "26";
				} else if ("TOTALLY TEAL".equals(to)) {
					sendCode = sendCode + "22";
				} else if ("YOUR FUCHSIA LOOKS BRIGHT".equals(to)) {
					sendCode = sendCode + "25";
				} else if ("WILD WATERMELON".equals(to)) {
					sendCode = sendCode + "19";
				} else if ("ROSE GOLD".equals(to)) {
					sendCode = sendCode + "21";
				} else if ("SUB LIME".equals(to))
					sendCode = sendCode + "24";

				// Type 5 always writes X: the thickener choice is not used, since those rows hide
				// gel and cream.
				sendCode = sendCode + "CS";
				AppLog.d("CODE", "selectedML : " + selectML);
				// The bowl digit is selectML + 2, so bowl index 0 writes 2 and index 4 writes 6,
				// matching 2–6 oz in scaleFormulaToOunces.
				sendCode = sendCode + (selectML + 2) + "X";
				switch (selectVL) {
				case 0:
					sendCode = sendCode + "1";
					break;
				case 1:
					sendCode = sendCode + "2";
					break;
				case 2:
					sendCode = sendCode + "3";
					break;
				case 3:
					sendCode = sendCode + "4";
					break;
				}
				// The CODE lookup is nested under the end shade and then the from code. A missing
				// entry or error leaves code empty.
				try {
					if(BaseConnectActivity.chromashineData.has(to)){
						JSONObject endFormulas = 
							BaseConnectActivity.chromashineData.getJSONObject(to);
						if(endFormulas.has(from)){
							obj = endFormulas.getJSONObject(from);
							code = obj.getString("CODE");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					code = "";
				}
				AppLog.d("FKFK", "fromTo : " + fromToString + ", obj : " + obj);
			} else {
				AppLog.d("QPQ", "fromTo : " + fromToString);
				// An unknown pair falls back to the 11N1N entry so a CODE still exists.
				if (!JSONActivity.formulatorJson.has(fromToString)) {
					obj = JSONActivity.formulatorJson.getJSONObject("11N1N");
				} else {
					obj = JSONActivity.formulatorJson.getJSONObject(fromToString);
				}
				AppLog.d("QPQ", "obj : " + obj.toString(4));
				code = obj.getString("CODE");

				AppLog.d("QPQ", "code : " + code);
				AppLog.d("QPQ", "selectedML : " + selectML);
				String conFrom = null;
				String conTo = null;
				boolean contain_50 = false;
				// A "50-" prefix is removed and the last letter gains a G: "50-7N" → "7N" → "7GN".
				// Only the end code sets contain_50, so the G prefix depends only on the target.
				if (from.contains("50-")) {
					conFrom = from.replaceAll("50-", "");
					if (conFrom.endsWith("N"))
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GN";
					else if (conFrom.endsWith("W"))
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GW";
					else if (conFrom.endsWith("R"))
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GR";
				} else
					conFrom = from;
				// The target gets the same rewrite as the start code, so "50-6R" becomes "6GR" and
				// marks the code with the G prefix.
				if (to.contains("50-")) {
					conTo = to.replaceAll("50-", "");
					contain_50 = true;
					if (conTo.endsWith("N"))
						conTo = conTo.substring(0, conTo.length() - 1) + "GN";
					else if (conTo.endsWith("W"))
						conTo = conTo.substring(0, conTo.length() - 1) + "GW";
					else if (conTo.endsWith("R"))
						conTo = conTo.substring(0, conTo.length() - 1) + "GR";
				} else
					conTo = to;
				AppLog.d("QPQ", "from : " + from + ", conFrom : " + conFrom + ", to : " + to + ", conTo : " + conTo);
				AppLog.d("QPQ", "type : " + formulationPayMentOption + ", contail_50 : " + contain_50);
				// Option 0 uses G when the target had "50-", else P; option 1 uses S and option 2
				// uses D. From 5N to 50-7N at bowl 1 gives "G5N7GN3". Other options leave sendCode
				// empty, so only the suffixes follow.
				switch (formulationPayMentOption) {
				case 0:
					sendCode = (contain_50 ? "G" : "P") + conFrom + conTo + (selectML + 2);
					break;
				case 1:
					sendCode = "S" + conFrom + conTo + (selectML + 2);
					break;
				case 2:
					sendCode = "D" + conFrom + conTo + (selectML + 2);
					break;
				}
				Log.v("HKYU sendcode : ", sendCode);

				// Continuing the example, cream (1) appends Y: "G5N7GN3Y".
				if (thickenerType != 0)
					sendCode = sendCode + "Y";
				else
					sendCode = sendCode + "X";

				// Options 1 and 2 always end with volume digit 1, since their rows offer one
				// strength. Others append selectVL + 1 for 0..3, so selectVL 2 finishes the
				// example as "G5N7GN3Y3". A selectVL outside 0..3 appends nothing.
				switch (formulationPayMentOption) {
				case 1:
					sendCode = sendCode + "1";
					break;
				case 2:
					sendCode = sendCode + "1";
					break;
				default:
					switch (selectVL) {
					case 0:
						sendCode = sendCode + "1";
						break;
					case 1:
						sendCode = sendCode + "2";
						break;
					case 2:
						sendCode = sendCode + "3";
						break;
					case 3:
						sendCode = sendCode + "4";
						break;
					}
					break;
				}
			
			}
			// All cases share one body, so additives and cartridges are appended for every option,
			// type 5 included. Additive RED at index 2 adds "E3", and a Gold cartridge at index 1
			// adds "M4Q2".
			switch (formulationPayMentOption) {
			case 1:
			case 2:
			default:
				AppLog.d("QPQ", "additive1 : " + addativeName1 + ", addtive1ML : " + additiveML1);
				if (!TextUtils.isEmpty(addativeName1))
					sendCode = sendCode + getAdditiveCode(addativeName1) + (additiveML1 + 1);
				AppLog.d("QPQ", "additive2 : " + addativeName2 + ", addtive2ML : " + additiveML2);
				if (!TextUtils.isEmpty(addativeName2))
					sendCode = sendCode + getAdditiveCode(addativeName2) + (additiveML2 + 1);
				AppLog.d("QPQ", "additive3 : " + addativeName3 + ", addtive3ML : " + additiveML3);
				if (!TextUtils.isEmpty(addativeName3))
					sendCode = sendCode + getAdditiveCode(addativeName3) + (additiveML3 + 1);

				AppLog.d("QPQ", "cartridges : " + adjustmentNames);
				if (adjustmentNames != null) {
					AppLog.d("QPQ", "cartridges.length : " + adjustmentNames.length);
					for (int loop = 0; loop < adjustmentNames.length; loop++) {
						AppLog.d("QPQ", "cartridges[loop] : " + adjustmentNames[loop]);
						// Empty cartridge names are skipped, and names not in the list below add
						// nothing.
						if (TextUtils.isEmpty(adjustmentNames[loop]))
							continue;

						// Cartridge titles are uppercased by addCartridgeLayer, so matching
						// ignores case; the number after M identifies the cartridge and the one
						// after Q is the amount index plus one.
						if (adjustmentNames[loop].equalsIgnoreCase("Beige")) {
							sendCode = sendCode + "M1Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Blue-Ash")) {
							sendCode = sendCode + "M2Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Clear")) {
							sendCode = sendCode + "M3Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Gold")) {
							sendCode = sendCode + "M4Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Orange")) {
							sendCode = sendCode + "M5Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Red")) {
							sendCode = sendCode + "M6Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Blue")) {
							sendCode = sendCode + "M7Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Violet")) {
							sendCode = sendCode + "M8Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Black")) {
							sendCode = sendCode + "M9Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Darkest-Brown")) {
							sendCode = sendCode + "M10Q" + (adjustmentMLs[loop] + 1);
						} else if (adjustmentNames[loop].equalsIgnoreCase("Medium-Brown")) {
							sendCode = sendCode + "M11Q" + (adjustmentMLs[loop] + 1);
						}

					}
				}
				break;
			}
		} catch (Exception e) {
			AppLog.error("QPQ", e.toString(), e);
		}
		// Slot 0 is the table CODE, and slot 1 the send code that createTransaction keeps.
		String[] codeStrings = new String[2];
		codeStrings[0] = code;
		codeStrings[1] = sendCode;
		return codeStrings;
	}

	/**
	 * Rewrites the developer strength named in a formula. Option 1 turns the first of "10/20/30/40
	 * volume" found into "10 volume + Color Lock", and option 2 turns it into "7 volume".
	 * Otherwise it becomes (volumeIndex + 1) × 10, so volumeIndex 2 gives "30 volume". Only the
	 * first strength found is replaced, but every occurrence of it; text without one is returned
	 * unchanged.
	 */
	public String applyVolumeToFormula(String formula, int volumeIndex) {
		noOp();
		if (formulationOption == 1) {
			String replacement = "10 volume + Color Lock";
			// Already converted text is returned unchanged. Otherwise its "10 volume" would match
			// below and be expanded a second time.
			if (formula.contains("10 volume + Color Lock"))
				return formula;
			else if (formula.contains("10 volume"))
				return formula.replaceAll("10 volume", replacement);
			else if (formula.contains("20 volume"))
				return formula.replaceAll("20 volume", replacement);
			else if (formula.contains("30 volume"))
				return formula.replaceAll("30 volume", replacement);
			else if (formula.contains("40 volume"))
				return formula.replaceAll("40 volume", replacement);
		} else if (formulationOption == 2) {
			// Option 2 ignores volumeIndex and writes 7 volume wherever the first strength found
			// appears.
			String replacement = "7 volume";

			if (formula.contains("10 volume"))
				return formula.replaceAll("10 volume", replacement);
			else if (formula.contains("20 volume"))
				return formula.replaceAll("20 volume", replacement);
			else if (formula.contains("30 volume"))
				return formula.replaceAll("30 volume", replacement);
			else if (formula.contains("40 volume"))
				return formula.replaceAll("40 volume", replacement);
		} else {
			// The default option also rewrites every occurrence of the first strength it finds.
			// Text with both "10 volume" and "20 volume" changes only the 10s.
			String replacement = ((volumeIndex + 1) * 10) + " volume";
			if (formula.contains("10 volume"))
				return formula.replaceAll("10 volume", replacement);
			else if (formula.contains("20 volume"))
				return formula.replaceAll("20 volume", replacement);
			else if (formula.contains("30 volume"))
				return formula.replaceAll("30 volume", replacement);
			else if (formula.contains("40 volume"))
				return formula.replaceAll("40 volume", replacement);
		}
		return formula;
	}

	/**
	 * Replaces each {n} placeholder with its share of 2 oz × the bowl factor (1, 1.5, 2, 2.5, 3
	 * for bowlIndex 0..4), printed as a whole number and reduced fraction. Shares are worked out
	 * in 1/3000 oz units as part × factor × (6000 / sum). For "{1} … {2}" at bowl 0: sum 3, divide
	 * 2000, values 2000 and 4000, printed "2/3" and "1 1/3". At bowl 1 they become 3000 and 6000,
	 * printed "1" and "2".
	 */
	public static String scaleFormulaToOunces(String formula, int bowlIndex) {
		noOp();
		String copy = formula.substring(0);
		AppLog.d("MAT", "copy : " + copy);
		String regex = "(\\{\\d+\\})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(copy);
		String find;
		int part, everything = 0;
		ArrayList<Integer> all = new ArrayList<Integer>();
		while (matcher.find()) {
			find = matcher.group();
			find = find.replace("{", "");
			find = find.replace("}", "");
			AppLog.d("MAT", "find : " + find);
			part = Integer.parseInt(find);
			all.add(Integer.valueOf(part));
			everything += part;
		}
		// No placeholders, or only zeros, would make the sum 0; using 1 avoids dividing by zero,
		// and a {0} still prints "0".
		if (everything == 0)
			everything = 1;

		// Bowl indexes outside 1..4 keep factor 1, the same as bowl 0.
		double shadeDivider = 1.0;
		if (bowlIndex == 1) {
			shadeDivider = 1.5;
		} else if (bowlIndex == 2) {
			shadeDivider = 2.0;
		} else if (bowlIndex == 3) {
			shadeDivider = 2.5;
		} else if (bowlIndex == 4) {
			shadeDivider = 3.0;
		}

		int max = 6000;
		AppLog.d("MAT", "total : " + everything);
		// Integer division truncates. A sum of 7 gives divide 857, so the printed shares total
		// 5999 rather than 6000.
		int divide = max / everything;

		ArrayList<Integer> replace = new ArrayList<Integer>();

		for (int loop = 0; loop < all.size(); loop++) {
			int value = all.get(loop);
			// The cast truncates after multiplying, so fractional factors such as 1.5 can drop a
			// unit.
			replace.add((int) (value * shadeDivider * divide));
		}

		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(copy);
		StringBuffer sb = new StringBuffer();
		int loop = 0;
		int[] fracs;
		while (matcher.find()) {
			// Reducing against 3000 keeps the denominator a divisor of 3000. 4000/3000 becomes
			// 4/3, printed as whole 1 with rest 1, i.e. "1 1/3".
			fracs = reduceFraction(replace.get(loop), 3000);
			int divValue = fracs[0] / fracs[1];
			int divRest = fracs[0] % fracs[1];
			AppLog.d("MAT",
					"replace.get(loop) : " + replace.get(loop) + ", divValue  " + divValue
							+ ", divRest : " + divRest + ", fracs[0] : " + fracs[0] + ", fracs[1] : "
							+ fracs[1] + ", replace.get(loop) : " + replace.get(loop)
							+ ", divide : " + divide);
			// The replacement holds only digits, a space and a slash, so it needs no escaping for
			// appendReplacement.
			matcher.appendReplacement(sb,
					(divRest == 0 ? divValue + "" : divValue == 0 ? divRest + "/" + fracs[1]
							: divValue + " " + divRest + "/" + fracs[1]));
			loop++;
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Same split as scaleFormulaToOunces, but in hundredths of a gram, for a total of 60 g × the
	 * bowl factor. "{1} and {2} oz" at bowl 0 gives 2000 and 4000 hundredths, printed "20" and
	 * "40", and the unit becomes "g".
	 */
	public static String scaleFormulaToGrams(String formula, int bowlIndex) {
		noOp();
		String copy = formula.substring(0);
		AppLog.d("MAT", "copy : " + copy);
		String regex = "(\\{\\d+\\})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(copy);
		String find;
		int part, everything = 0;
		ArrayList<Integer> all = new ArrayList<Integer>();
		while (matcher.find()) {
			find = matcher.group();
			find = find.replace("{", "");
			find = find.replace("}", "");
			AppLog.d("MAT", "find : " + find);
			part = Integer.parseInt(find);
			all.add(Integer.valueOf(part));
			everything += part;
		}
		if (everything == 0)
			everything = 1;

		double shadeDivider = 1.0;
		if (bowlIndex == 1) {
			shadeDivider = 1.5;
		} else if (bowlIndex == 2) {
			shadeDivider = 2.0;
		} else if (bowlIndex == 3) {
			shadeDivider = 2.5;
		} else if (bowlIndex == 4) {
			shadeDivider = 3.0;
		}

		// 6000 hundredths is 60 g for bowl 0, in line with the 60 g first bowl in
		// isWithinVolumeLimit.
		int max = 6 * 10 * 10 * 10;
		AppLog.d("MAT", "divide : 60, total : " + everything);
		int divide = max / everything;

		AppLog.d("MAT", "divide : " + divide + ", total : " + everything);

		ArrayList<Integer> replace = new ArrayList<Integer>();

		for (int loop = 0; loop < all.size(); loop++) {
			int value = all.get(loop);
			int result = (int) (value * shadeDivider * divide);
			AppLog.d("MAT", "value : " + value + ", result ; " + result);
			replace.add(result);
		}

		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(copy);
		StringBuffer sb = new StringBuffer();
		int loop = 0;
		while (matcher.find()) {
			// 2000 / 100.0 prints "20.0", which is trimmed to "20". 857 prints "8.57" and is kept.
			String number = replace.get(loop) / 100.0 + "";
			if (number.endsWith(".0"))
				number = number.substring(0, number.length() - 2);
			matcher.appendReplacement(sb, "" + number);
			loop++;
		}
		matcher.appendTail(sb);
		String s = sb.toString();
		// "(oz)" is a regex group of the two letters, so every "oz" in the text becomes "g",
		// including inside longer words.
		s = s.replaceAll("(oz)", "g");
		return s;
	}

	/**
	 * Number of rows that doSend walks through before finishing.
	 */
	private int getMaxCount() {
		noOp();
		if (CameraActivity.instance.mode == 0) {
			if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1)
				return PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
			return AnalysisState.getState().dyeCount;
		}
		// Outside mode 0 a new ColorList is built from transactionServices on each call; it
		// matches the rows onCreateView built from the same source.
		return new ColorList(MainActivity.context.transactionServices).items.size();
	}

	/**
	 * Lets only one color selector open at a time. It is cleared when an add button is tapped and
	 * restored on a refused limit check or in onActivityResult for request 3030.
	 */
	private boolean clickEnabled = true;

	/**
	 * Returns whether the row's mix stays at or under 240, which is 8 × 30, the 8 oz / 240 g limit
	 * named in the toasts. The base is the bowl from the row tag, or a Double tag as is; each
	 * additive child except the one at additiveCount then adds its amount. A positive mainViewId
	 * replaces the bowl, and a positive addativeViewId adds the clicked amount; failing that,
	 * isAddNewAdditive adds 3.75. Bowl 4 with additives 30 and 22.5 plus a new one: 180 + 52.5 +
	 * 3.75 = 236.25, allowed.
	 */
	private boolean isWithinVolumeLimit(final ResultItem result, int mainViewId,
			int additiveCount, int addativeViewId, boolean isAddNewAdditive) {
		noOp();
		Exception e = new Exception();
		AppLog.error("CAL", e.toString(), e);
		AppLog.d("CAL", "mainViewId : " + mainViewId + ", additiveCount : " + additiveCount
				+ ", addativeViewId : " + addativeViewId + ", isAddNewAdditive : "
				+ isAddNewAdditive);
		double mainML = 0.0;
		// An Integer tag is a bowl index 0..4 mapped to 60..180 in steps of 30. Any other Integer
		// leaves the base at 0.
		if (result.getTag() instanceof Integer) {
			int bowlIndex = (Integer) result.getTag();
			switch (bowlIndex) {
			case 0:
				mainML = 60.0;
				break;
			case 1:
				mainML = 90.0;
				break;
			case 2:
				mainML = 120.0;
				break;
			case 3:
				mainML = 150.0;
				break;
			case 4:
				mainML = 180.0;
				break;
			}
		} else if (result.getTag() instanceof Double)
			mainML = (Double) result.getTag();
		double currentML = mainML;
		double addatives = 0.0;
		ViewGroup addativeParent = (ViewGroup) result
				.findViewById(R.id.additives_add_layout);
		AppLog.d("CAL", "addatives : " + addativeParent + ", cound : "
				+ addativeParent.getChildCount());
		for (int loop = 0; loop < addativeParent.getChildCount(); loop++) {

			AppLog.d("CAL", "loop: " + loop);
			// The child being changed is left out so its old amount is not counted next to the new
			// one.
			if (loop == additiveCount)
				continue;
			// Assumes every additive child carries an Integer tag, which addAdditiveLayer always
			// sets.
			int additiveML = (Integer) addativeParent.getChildAt(loop).getTag();
			AppLog.d("CAL", "additiveML : " + additiveML);
			switch (additiveML) {
			case 0:
				addatives += 0.5;
				break;
			case 1:
				addatives += 1.0;
				break;
			case 2:
				addatives += 1.5;
				break;
			case 3:
				addatives += 3.75;
				break;
			case 4:
				addatives += 7.5;
				break;
			case 5:
				addatives += 15.0;
				break;
			case 6:
				addatives += 22.5;
				break;
			case 7:
				addatives += 30.0;
				break;
			}
		}

		// Ids are tested for > 0 because callers pass -1 to mean "not given".
		if (mainViewId > 0) {
			switch (mainViewId) {
			case R.id.ful_btn:
				currentML = 60.0;
				break;
			case R.id.ful_btn2:
				currentML = 90.0;
				break;
			case R.id.ful_btn3:
				currentML = 120.0;
				break;
			case R.id.ful_btn4:
				currentML = 150.0;
				break;
			case R.id.ful_btn5:
				currentML = 180.0;
				break;
			}
		}

		// An id that matches none of the additive buttons adds nothing.
		if (addativeViewId > 0) {
			switch (addativeViewId) {
			case R.id.additive_btn1:
				addatives += 0.5;
				break;
			case R.id.additive_btn2:
				addatives += 1.0;
				break;
			case R.id.additive_btn3:
				addatives += 1.5;
				break;
			case R.id.additive_btn4:
			case R.id.additive_btn4_1:
				addatives += 3.75;
				break;
			case R.id.additive_btn5:
				addatives += 7.5;
				break;
			case R.id.additive_btn6:
				addatives += 15.0;
				break;
			case R.id.additive_btn7:
				addatives += 22.5;
				break;
			case R.id.additive_btn8:
				addatives += 30.0;
				break;
			}
		} else if (isAddNewAdditive) {
			// 3.75 is the amount for shot index 3, the step that a new orange additive starts on.
			addatives += 3.75;
		}

		AppLog.d("CAL", "second, currentML : " + currentML + ", currentAdditives : " + addatives
				+ ", isAddNewAdditive : " + isAddNewAdditive);

		// Exactly 240 still passes; only totals above it are refused.
		if (currentML + addatives > 8 * 30) {
			return false;
		}
		return true;
	}

	/**
	 * Relabels every registered amount button to the unit stored in USE_OZ, then re-renders all
	 * guides. Known shot labels and single amounts map by exact text, such as "1/4 oz" ↔ "7.5 g".
	 * Labels already in the target unit are left alone. Any other ounce text, with or without a
	 * header line, is parsed and converted through formatAmount.
	 */
	private void convertUnits() {
		noOp();
		boolean isOz = PreferenceStore.getBoolean(getActivity(), "USE_OZ", true);

		// The loop reads the text each button shows now, so it works whichever unit a button was
		// last given.
		for (TextView shotButton : shotButtons) {
			String text = shotButton.getText().toString();
			AppLog.d("GG", "text : " + text);
			if (text.equalsIgnoreCase("1" + " " + MainActivity.context.getString(R.string.shot) + "\n1/60"
					+ " oz")) {
				if (isOz)
					continue;
				shotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n0.5"
						+ " g");
			} else if (text.equalsIgnoreCase("2" + " " + MainActivity.context.getString(R.string.shot)
					+ "\n1/30" + " oz")) {
				if (isOz)
					continue;
				shotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1"
						+ " g");
			} else if (text.equalsIgnoreCase("3" + " " + MainActivity.context.getString(R.string.shot)
					+ "\n1/20" + " oz")) {
				if (isOz)
					continue;
				shotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1.5"
						+ " g");
			} else if (text.equalsIgnoreCase("1" + " " + MainActivity.context.getString(R.string.shot)
					+ "\n0.5" + " g")) {
				if (!isOz)
					continue;

				shotButton.setText("1" + " " + MainActivity.context.getString(R.string.shot) + "\n1/60"
						+ " oz");
			} else if (text.equalsIgnoreCase("2" + " " + MainActivity.context.getString(R.string.shot)
					+ "\n1" + " g")) {
				if (!isOz)
					continue;

				shotButton.setText("2" + " " + MainActivity.context.getString(R.string.shot) + "\n1/30"
						+ " oz");
			} else if (text.equalsIgnoreCase("3" + " " + MainActivity.context.getString(R.string.shot)
					+ "\n1.5" + " g")) {
				if (!isOz)
					continue;

				shotButton.setText("3" + " " + MainActivity.context.getString(R.string.shot) + "\n1/20"
						+ " oz");
			} else {
				// Text already in the target unit is skipped: anything with "oz" while ounces are
				// on, or " g" while they are off.
				if (text.contains("oz") && isOz || text.contains(" g") && !isOz)
					continue;

				// Single amounts, such as the bowl buttons' "2 oz" or "60 g", map both ways
				// through this table.
				String replaceText = null;
				if ("1 oz".equals(text))
					replaceText = "30 g";
				else if ("2 oz".equals(text))
					replaceText = "60 g";
				else if ("3 oz".equals(text))
					replaceText = "90 g";
				else if ("4 oz".equals(text))
					replaceText = "120 g";
				else if ("5 oz".equals(text))
					replaceText = "150 g";
				else if ("6 oz".equals(text))
					replaceText = "180 g";
				else if ("1/4 oz".equals(text))
					replaceText = "7.5 g";
				else if ("1/2 oz".equals(text))
					replaceText = "15 g";
				else if ("3/4 oz".equals(text))
					replaceText = "22.5 g";
				else if ("1/60 oz".equals(text))
					replaceText = "0.5 g";
				else if ("1/30 oz".equals(text))
					replaceText = "1 g";
				else if ("1/20 oz".equals(text))
					replaceText = "1.5 g";
				else if ("1/8 oz".equals(text))
					replaceText = "3.75 g";
				else if ("30 g".equals(text))
					replaceText = "1 oz";
				else if ("60 g".equals(text))
					replaceText = "2 oz";
				else if ("90 g".equals(text))
					replaceText = "3 oz";
				else if ("120 g".equals(text))
					replaceText = "4 oz";
				else if ("150 g".equals(text))
					replaceText = "5 oz";
				else if ("180 g".equals(text))
					replaceText = "6 oz";
				else if ("7.5 g".equals(text))
					replaceText = "1/4 oz";
				else if ("15 g".equals(text))
					replaceText = "1/2 oz";
				else if ("22.5 g".equals(text))
					replaceText = "3/4 oz";
				else if ("0.5 g".equals(text))
					replaceText = "1/60 oz";
				else if ("1 g".equals(text))
					replaceText = "1/30 oz";
				else if ("1.5 g".equals(text))
					replaceText = "1/20 oz";
				else if ("3.75 g".equals(text))
					replaceText = "1/8 oz";

				// Fallback for other texts. "Header\n1 1/2 oz" splits off "Header", parses 1 + 1/2
				// = 1.5, and with the toggle off formatAmount gives "45.0 g", which is rejoined
				// under the header.
				if (replaceText == null) {
					double finalOZ = 0;
					String header = null;
					if (text.contains("\n")) {
						String[] splitString = text.split("\n");
						header = splitString[0];
						text = splitString[1];
					}
					AppLog.d("GG", "text : " + text);
					// Gram text is not parsed here and leaves finalOZ at 0.
					if (text.endsWith(" g")) {
						if (!isOz)
							continue;
					} else if (text.endsWith(" oz")) {
						if (isOz)
							continue;
						// Removing the last three characters drops " oz". A space in the rest
						// separates a whole part from the fraction.
						String removedOZ = text.substring(0, text.length() - 3);
						if (removedOZ.contains(" ")) {
							String[] divide = removedOZ.split("\\ ");
							String[] fractions = divide[1].split("\\/");
							double whole = Double.parseDouble(divide[0]);
							double numerator = Double.parseDouble(fractions[0]);
							double denominator = Double.parseDouble(fractions[1]);
							double value = whole + (numerator / denominator);
							AppLog.d("GG", "value : " + value + ", d1 : " + whole + ", d2 : "
									+ numerator + ", d3 : " + denominator);
							finalOZ = value;
						} else {
							String[] fractions = removedOZ.split("\\/");
							double numerator = Double.parseDouble(fractions[0]);
							double denominator = Double.parseDouble(fractions[1]);
							double value = numerator / denominator;
							AppLog.d("GG", "value : " + value + ", d2 : " + numerator + ", d3 : "
									+ denominator);
							finalOZ = value;
						}
					}
					AppLog.d("GG", "value : " + finalOZ);
					// The header line, if any, is rejoined above the converted amount.
					replaceText = formatAmount(finalOZ);
					if (!TextUtils.isEmpty(header)) {
						replaceText = header + "\n" + replaceText;
					}
				}
				shotButton.setText(replaceText);

			}
		}

		// Guides are re-rendered last, after every button has its new unit.
		renderGuides(isOz);
	}

	/**
	 * Re-renders every row's guide from its tag template at the row's bowl index and volume.
	 */
	private void renderGuides(boolean isOz) {
		// The loop index is also the row index into selectMLs and volumeIndexes. That holds
		// because addFormulatorLayer adds exactly one entry, possibly null, per row.
		for (int loop = 0; loop < formulationGuideViews.size(); loop++) {
			TextView guideView = formulationGuideViews.get(loop);
			if (guideView != null) {
				String guideString = (String) guideView.getTag();
				int selectML = selectMLs[loop];
				String text = isOz ? scaleFormulaToOunces(guideString, selectML)
						: scaleFormulaToGrams(guideString, selectML);
				AppLog.d("CAA", "text : " + text);
				// The strength is applied again after scaling, so the current volumeIndexes choice
				// wins over the one baked into the tag.
				text = applyVolumeToFormula(text, volumeIndexes[loop]);
				guideView.setText(text);
			}
		}
	}

	/**
	 * Converts ounces to grams: × 300 / 10 is × 30. With the oz toggle on, the result is turned
	 * back into ounces as a reduced fraction. 0.25 → 7.5 g → 750/3000 → "1/4 oz". With the toggle
	 * off, 0.25 gives "7.5 g".
	 */
	private String formatAmount(double value) {
		noOp();
		value *= 300;
		value /= 10;
		if (ozGramToggle.isChecked()) {
			// Hundredths of a gram over 3000 equals ounces, because 1 oz is 30 g and so 3000
			// hundredths.
			int[] fracs = reduceFraction((int) (value * 100), 3000);
			int divValue = fracs[0] / fracs[1];
			int divRest = fracs[0] % fracs[1];
			AppLog.d("CAP", "divValue : " + divValue + ", divRest : " + divRest);
			if (divRest == 0)
				return "" + divValue + " oz";
			return (divValue == 0 ? "" : divValue + " ") + divRest + "/" + fracs[1] + " oz";
		}
		return value + " g";
	}

	@Override
	public void onAttach(Context context) {
		noOp();
		super.onAttach(context);

		AppLog.d("SP", "onAttch");
	}

	/**
	 * Binds the views, creates the shared lists, wires the unit toggle and builds one row per
	 * zone. In mode 0 rows come from AnalysisState and preferences. Otherwise they come from the
	 * saved ColorList, whose values also go into the per-row arrays and the ANALYSIS_TYPE,
	 * COMBINATION_TYPE_n and COMBINATION_ZONE_COUNT preferences that later steps read. It ends by
	 * setting the button labels that back() and complete() use as their state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		noOp();
		View rootView = inflater.inflate(R.layout.fragment_camera_formulation,
				container, false);
		ButterKnife.bind(this, rootView);
		((CameraActivity) getActivity()).mMultipleDoNotLayout.setVisibility(View.GONE);
		((CameraActivity) getActivity()).findViewById(R.id.tv_adjust_face).setVisibility(View.GONE);
		getActivity().getApplicationContext();
		colorResolver = new ColorNameResolver(getActivity());
		// Both lists must exist before any row is built, because the builders add to them.
		shotButtons = new ArrayList<TextView>();
		formulationGuideViews = new ArrayList<TextView>();

		ozGramToggle = (ToggleButton) rootView.findViewById(R.id.tb_oz_gram);
		// The listener stores USE_OZ before convertUnits runs, since convertUnits reads the unit
		// from that preference.
		ozGramToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppLog.d("CAA", "isChecked : " + isChecked);
						PreferenceStore.putBoolean(getActivity(), "USE_OZ",
								isChecked);
						if (isFirstToggle) {
							isFirstToggle = false;
						}

						DebugHelper.logCheckedChange(buttonView, isChecked);

						convertUnits();
					}
				});

		// Restarts the row cursor so the next doSend begins with row 0.
		mLastDoSend = 0;
		ViewGroup dyesView = (ViewGroup) rootView
				.findViewById(R.id.formulation_items_layout);
		AppLog.d("ffff",
				"CameraActivity.self.openMode : " + CameraActivity.instance.mode);

		TextView back = (TextView) rootView.findViewById(R.id.back);
		TextView complete = (TextView) rootView.findViewById(R.id.next);

		boolean showMultiple = false;
		boolean isAllPrelighten = true;
		boolean showPrelightening = false;
		// Mode 0 builds rows from the live analysis; the compare button appears except for
		// combination analyses or the no-internet build.
		if (CameraActivity.instance.mode == 0) {
			int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
			if (type != 1 && !MainActivity.context.isNoInternetVersion())
				CameraActivity.instance.compareButton.setVisibility(View.VISIBLE);

			AppLog.d("COL", "AnalysisState.getState().dyeCount : " + AnalysisState.getState().dyeCount);
			// Combination analysis: the zone count comes from preferences, and each zone's
			// COMBINATION_TYPE_n shapes its row. Types 1 and 2 start at 10 volume (level 0), type
			// 5 uses the selected code as target with analysis type 5, and the others pass -1 so
			// the guide text picks the volume.
			if (type == 1) {
				int zoneCount = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
				for (int loop = 0; loop < zoneCount; loop++) {
					imvColorList.get(loop)
							.setVisibility(View.VISIBLE);
					ImageLoader.setDrawableByName(
							imvColorList.get(loop),
							AnalysisState.getState().endColors.get(loop).intValue());
					String color = colorResolver.getColorName(
							AnalysisState.getState().dyeColorList.get(loop).intValue());
					// n is loop + 1, the same key addFormulatorLayer and completeSend read for
					// this zone.
					int combinationType = PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (loop + 1), 0);
					String last = null;
					switch (combinationType) {
					case 1:
					case 2:
						last = colorResolver.getColorName(AnalysisState
								.getState().endColors.get(loop).intValue());
						addFormulatorLayer(dyesView, loop, color, last,
								0, 0, true, type, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 2");
						break;
					case 5:
						last = AnalysisState.getState().selectedCodes.get(loop);
						addFormulatorLayer(dyesView, loop, color, last,
								0, -1, true, 5, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 1");
						isAllPrelighten = false;
						break;
					default:
						last = colorResolver.getColorName(AnalysisState
								.getState().endColors.get(loop).intValue());
						addFormulatorLayer(dyesView, loop, color, last,
								0, -1, true, type, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 3");
						break;
					}
					// isAllPrelighten stays true only if every zone needs prelightening, while
					// showPrelightening turns on if any zone does.
					if (!((BaseConnectActivity) getActivity())
							.hasPrelightenFor(color, last))
						isAllPrelighten = false;
					else
						showPrelightening = true;
				}
				showMultiple = true;
			} else {
				// Single analysis: one row per dye, with type 2 starting at 10 volume and type 5
				// using the selected code as its target.
				for (int loop = 0; loop < AnalysisState.getState().dyeCount; loop++) {
					imvColorList.get(loop)
							.setVisibility(View.VISIBLE);
					ImageLoader.setDrawableByName(
							imvColorList.get(loop),
							AnalysisState.getState().endColors.get(loop).intValue());
					String color = colorResolver.getColorName(
							AnalysisState.getState().dyeColorList.get(loop).intValue());
					String last;
					// Only the non-5 branches test for prelightening, so a type 5 single analysis
					// can never close as all-prelighten.
					switch (type) {
					case 5:
						last = AnalysisState.getState().selectedCodes.get(loop);
						addFormulatorLayer(dyesView, loop, color, last, 0, -1,
								true, type, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 4");
						isAllPrelighten = false;

						break;

					case 2:
						last = colorResolver.getColorName(AnalysisState.getState().endColors.get(loop).intValue());
						addFormulatorLayer(dyesView, loop, color, last, 0, 0,
								true, type, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 5");
						if (!((BaseConnectActivity) getActivity())
								.hasPrelightenFor(color, last))
							isAllPrelighten = false;
						else
							showPrelightening = true;
						break;

					default:
						last = colorResolver.getColorName(AnalysisState.getState().endColors.get(loop).intValue());
						addFormulatorLayer(dyesView, loop, color, last, 0, -1,
								true, type, -1);
						AppLog.d("HKYU", "HKYU_addFormulatorLayout 6");
						if (!((BaseConnectActivity) getActivity()).hasPrelightenFor(color, last))
							isAllPrelighten = false;
						else
							showPrelightening = true;

						break;
					}
				}
			}

			back.setText(R.string.P_R_E_V);

			AppLog.d("GR", "selectVL[0] : " + volumeIndexes[0]);
			// Direct formulation in the no-internet build opens the formulation panel at once and
			// hides the camera frame.
			if (MainActivity.context.isFormulationDirect() && MainActivity.context.isNoInternetVersion()) {
				View formulationLayout = rootView.findViewById(R.id.formulation_layout);
				View tbOzGram = rootView.findViewById(R.id.tb_oz_gram);
				formulationLayout.setVisibility(View.VISIBLE);
				tbOzGram.setVisibility(View.VISIBLE);
				back.setText(R.string.P_R_E_V);
				complete.setText(R.string.S_U_B_M_I_T);
				CameraActivity.instance.mainFrame.setVisibility(View.GONE);
			}
		} else {
			// Saved path: rows are rebuilt from the transaction's items, and dyeCount and the zone
			// count are overwritten to match them.
			ColorList fulModel = new ColorList(MainActivity.context.transactionServices);
			AppLog.d("SAVE", "fulModel.ful.size() : " + fulModel.items.size());

			Log.d("sub", fulModel.items.size() + "");
			AnalysisState.getState().dyeCount = fulModel.items.size();
			PreferenceStore.putInt(getContext(), "COMBINATION_ZONE_COUNT", AnalysisState.getState().dyeCount);
			if (AnalysisState.getState().dyeCount > 1)
				showMultiple = true;
			for (int loop = 0; loop < fulModel.items.size(); loop++) {
				HairColor fulSubModel = fulModel.items.get(loop);
				AppLog.d("SAVE", "fulSubModel.startCode : " + fulSubModel.baseCode
						+ ", fulSubModel.endCode : " + fulSubModel.endCode);
				imvColorList.get(loop).setVisibility(View.VISIBLE);
				// The arrays are seeded from the saved item so sends and limit checks see the
				// saved choices; each row also gets a fresh id.
				selectMLs[loop] = fulSubModel.level;
				thickenerTypes[loop] = fulSubModel.coverage;
				volumeIndexes[loop] = fulSubModel.shade;
				uuids[loop] = DebugHelper.createId(MainActivity.context.isNoInternetVersion());

				AppLog.d("FFFF", "fulSubModel.selectML : " + fulSubModel.level);
				AppLog.d("WHY", "fulModel.ful.size() : " + fulModel.items.size()+ ", fulSubModel.type : " + fulSubModel.type);
				// One saved item sets ANALYSIS_TYPE to its own type. Several set combination (1)
				// and store each item's type as COMBINATION_TYPE_n. Later code reading these keys
				// then treats saved rows like a fresh analysis.
				if (fulModel.items.size() == 1) {
					AppLog.d("WHY", "set type to : " + fulSubModel.type);
					int type = fulSubModel.type;
					PreferenceStore.putInt(getContext(), "ANALYSIS_TYPE", type);
					if (type == 5)
						isAllPrelighten = false;
				} else {
					AppLog.d("WHY", "set type to :  : " + fulSubModel.type);
					PreferenceStore.putInt(getContext(), "ANALYSIS_TYPE", 1);
					AppLog.d("WHY", "set, " + (loop + 1)+ ", type : " + fulSubModel.type);
					PreferenceStore.putInt(getActivity(), "COMBINATION_TYPE_"
							+ (loop + 1), fulSubModel.type);
					if (fulSubModel.type == 5)
						isAllPrelighten = false;
				}

				// The row is built only after the arrays are seeded, so the listeners and limit
				// checks start from the saved values.
				addFormulatorLayout(dyesView, loop, fulSubModel);
				AppLog.d("HKYU", "HKYU_addFormulatorLayout 7");
				if (!((BaseConnectActivity) getActivity()).hasPrelightenFor(
						fulSubModel.baseCode, fulSubModel.endCode))
					isAllPrelighten = false;
				else
					showPrelightening = true;
				
				AppLog.d("GRE", "fulSubModel.getGreyOption() : " + fulSubModel.getVariant());
				// A variant of 0 or more is kept as GREY_OPTION; a negative one leaves the stored
				// value unchanged.
				if (fulSubModel.getVariant() >= 0) {
					PreferenceStore.putInt(getActivity(),
							"GREY_OPTION", fulSubModel.getVariant());
				}
			}
			// Runs after all rows exist so every label and guide matches USE_OZ.
			convertUnits();
			back.setText(R.string.B_A_C_K);
		}
		AppLog.d("CHE", "isAllPrelighten : " + isAllPrelighten);

		// When every row needs prelightening there is nothing to send: the unit toggle hides and
		// the next button becomes Close, on the last step.
		if (isAllPrelighten) {
			ozGramToggle.setVisibility(View.GONE);
			complete.setText(R.string.C_L_O_S_E);
			if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1)
				((CameraActivity) getActivity()).updateStepGuide(3, 3);
			else
				((CameraActivity) getActivity()).updateStepGuide(4, 4);
		}

		// Shows the prelightening notice when at least one row needs it; several rows replace it
		// with the multiple-zones notice below.
		if (showPrelightening) {
			((CameraActivity) getActivity()).mPreLighteningLayout
					.setVisibility(View.VISIBLE);
		}

		// Multiple rows override the prelighten notice with the multiple-zones notice.
		if (showMultiple) {
			((CameraActivity) getActivity()).mPreLighteningLayout
					.setVisibility(View.GONE);
			((CameraActivity) getActivity()).mMultipleDoNotLayout
					.setVisibility(View.VISIBLE);
		}

		// Small screens keep Next until complete() moves on. Large screens label it Share in
		// deposit mode or Submit in the no-internet build.
		if (DeviceUtils.isSmallScreen(getActivity())) {
			if (CameraActivity.instance.mode == 0)
				back.setText(R.string.P_R_E_V);
			else
				back.setText(R.string.B_A_C_K);

			MainActivity.context.isDepositRequired();
		} else {
			if (MainActivity.context.isDepositRequired())
				complete.setText(R.string.S_H_A_R_E);
			else if (MainActivity.context.isNoInternetVersion())
				complete.setText(R.string.S_U_B_M_I_T);
		}
		// setChecked fires the listener only when the state changes, which then stores USE_OZ and
		// runs convertUnits.
		if (PreferenceStore.getBoolean(getActivity(), "USE_OZ", true)) {
			ozGramToggle.setChecked(true);
		} else {
			ozGramToggle.setChecked(false);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		noOp();
		super.onViewCreated(view, savedInstanceState);

		AppLog.d("SP", "onViewCreated");
	}

	@Override
	public void onStart() {
		noOp();
		super.onStart();

		AppLog.d("SP", "onStart");
		// The semi/demi guide link on the host is shown while this screen is started; onStop hides
		// it again.
		View semiDemi = getActivity().findViewById(R.id.semi_demi_guide);
		if (semiDemi != null) {
			semiDemi.setVisibility(View.VISIBLE);
			semiDemi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DebugHelper.logClick(v);
					((BaseConnectActivity) getActivity()).showSemiDemiGuide();
				}
			});
		}
	}

	@Override
	public void onResume() {
		noOp();
		super.onResume();

		AppLog.d("SP", "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();

		// Hides the same host view that onStart showed.
		View semiDemi = getActivity().findViewById(R.id.semi_demi_guide);
		if (semiDemi != null) {
			semiDemi.setVisibility(View.GONE);
		}
	}

	@Override
	public void postponeEnterTransition() {
		noOp();
		super.postponeEnterTransition();

		AppLog.d("SP", "postponeEnterTransition");
	}

	@Override
	public void startPostponedEnterTransition() {
		noOp();
		super.startPostponedEnterTransition();

		AppLog.d("SP", "startPostponedEnterTransition");
	}

	/**
	 * Every getContext() call in this fragment, for preferences, intents and dp conversion, uses
	 * the shared MainActivity.context rather than the host activity.
	 */
	@Override
	public Context getContext() {
		noOp();
		return MainActivity.context;
	}

	/**
	 * Divides p and q by their gcd, so (4500, 3000) → (3, 2) and (0, 3000) → (0, 1). Callers pass
	 * q = 3000.
	 */
	public static int[] reduceFraction(int p, int q) {
		noOp();
		int[] reduced = new int[2];
		reduced[0] = p;
		reduced[1] = q;
		// A zero denominator returns (0, 0) without calling gcd.
		if (reduced[1] == 0) {
			reduced[0] = 0;
			reduced[1] = 0;
		} else {
			int gcd_result = gcd(reduced[0], reduced[1]);
			AppLog.d("MAT", "gcd_result  : " + gcd_result + ", 0 : " + reduced[0] + ", 1 : "
					+ reduced[1]);
			reduced[0] = reduced[0] / gcd_result;
			reduced[1] = reduced[1] / gcd_result;
			AppLog.d("MAT", "gcd_result  : " + gcd_result + ", 0 : " + reduced[0] + ", 1 : "
					+ reduced[1]);
		}
		return reduced;
	}

	/**
	 * With no stylist chosen yet, the picker opens, unless it is already showing. With a stylist,
	 * the save starts with the stylist JSON.
	 */
	private void submitOrSave() {
		noOp();
		if (stylistInfo == null) {
			if (designerFragment == null)
				showStylistSelection();
		} else
			saveImageAndUpload(stylistInfo);
	}

	/**
	 * On small screens the screen moves through states told apart by labels and visibility. Close
	 * ends the activity, and an open stylist picker closes back to the formulation. The
	 * no-internet build uses onBack. A visible formulation panel returns to the camera frame, and
	 * otherwise the step is left. Large screens always use onBack.
	 */
	@OnClick(R.id.back)
	public void back() {
		noOp();
		DebugHelper.logClick(getView().findViewById(R.id.back));
		if (DeviceUtils.isSmallScreen(getActivity())) {
			Button complete = (Button) getView().findViewById(R.id.next);
			Button back = (Button) getView().findViewById(R.id.back);
			complete.getText().toString();

			View formulationLayout = getView().findViewById(R.id.formulation_layout);
			View tbOzGram = getView().findViewById(R.id.tb_oz_gram);

			// In deposit mode complete() relabels back as Close, which ends the activity here.
			if(MainActivity.context.getString(R.string.C_L_O_S_E).equals(back.getText().toString())){
				CameraActivity.instance.finish();
				return;
			}

			// Closing the picker restores the formulation panel, re-enables Next and steps the
			// guide back.
			if (designerFragment != null) {
				getChildFragmentManager().beginTransaction().hide(designerFragment).commit();
				designerFragment.clearGrid();
				designerFragment = null;
				getView().findViewById(R.id.stylist_layout).setVisibility(View.GONE);
				complete.setEnabled(true);
				complete.setBackgroundResource(R.drawable.btn_select_red);

				formulationLayout.setVisibility(View.VISIBLE);
				tbOzGram.setVisibility(View.VISIBLE);
				back.setText(R.string.P_R_E_V);
				complete.setText(R.string.N_E_X_T);
				if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1)
					((CameraActivity) getActivity()).updateStepGuide(2, 3);
				else
					((CameraActivity) getActivity()).updateStepGuide(3, 4);

				return;
			}

			// The no-internet build leaves the step at once.
			if (MainActivity.context.isNoInternetVersion()) {
				onBack();
				return;
			}

			// The unit toggle being visible marks the formulation panel as open.
			if (tbOzGram.getVisibility() == View.VISIBLE) {
				if (CameraActivity.instance.mode == 0)
					back.setText(R.string.P_R_E_V);
				else
					back.setText(R.string.B_A_C_K);
				formulationLayout.setVisibility(View.GONE);
				tbOzGram.setVisibility(View.GONE);
				CameraActivity.instance.mainFrame.setVisibility(View.VISIBLE);
			} else {
				((CameraActivity) getActivity()).mMultipleDoNotLayout.setVisibility(View.GONE);
				// In mode 0 the host goes back to the preview state; other modes close the
				// activity.
				if (CameraActivity.instance.mode == 0) {
					CameraActivity.instance.compareButton.setVisibility(View.GONE);
					CameraActivity.instance.effectDraw.previewState = 1;
					CameraActivity.instance.goBack();
				} else
					CameraActivity.instance.finish();
			}
		} else
			onBack();
	}

	/**
	 * Decides the step from the Next button's current label. Close finishes. On small screens the
	 * first Next opens the formulation panel (Share and find salon in deposit mode), and the next
	 * one opens the stylist picker. After that come find salon, Share, or saving. Large screens go
	 * straight to share, save without a stylist, or submitOrSave.
	 */
	@OnClick(R.id.next)
	public void complete() {
		noOp();
		DebugHelper.logClick(getView().findViewById(R.id.next));
		Button complete = (Button) getView().findViewById(R.id.next);
		String completeText = complete.getText().toString();
		// The label is compared with the string resource, so changing these texts changes the
		// flow.
		if(MainActivity.context.getString(R.string.C_L_O_S_E).equals(completeText)) {
			CameraActivity.instance.finish();
			return;
		}
		if (DeviceUtils.isSmallScreen(getActivity())) {
			Button back = (Button) getView().findViewById(R.id.back);
			View formulationLayout = getView().findViewById(R.id.formulation_layout);
			View tbOzGram = getView().findViewById(R.id.tb_oz_gram);

			if (MainActivity.context.getString(R.string.N_E_X_T).equals(completeText)) {
				// A visible camera frame means the formulation panel has not been opened yet.
				boolean isVisible = CameraActivity.instance.mainFrame.getVisibility() == View.VISIBLE;
				if (isVisible) {
					formulationLayout.setVisibility(View.VISIBLE);
					tbOzGram.setVisibility(View.VISIBLE);
					back.setText(R.string.P_R_E_V);
					// Deposit mode offers Share and find salon instead of the stylist step; back
					// becomes Close.
					if (MainActivity.context.isDepositRequired()) {
						complete.setText(R.string.S_H_A_R_E);
						back.setText(R.string.C_L_O_S_E);
						tbOzGram.setVisibility(View.GONE);
						View found = getView().findViewById(R.id.findsalon);

						// Weight 1 gives the find-salon button room in its row.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) found.getLayoutParams();
						layoutParams.weight = 1;
						found.setLayoutParams(layoutParams);
						found.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The flag is set before re-entering complete(). The
								// findSalonRequested branch runs ahead of the Share branch, so
								// this tap reaches selectFindSalon.
								findSalonRequested = true;
								DebugHelper.logClick(v);
								complete();
							}
						});
					}
					CameraActivity.instance.mainFrame.setVisibility(View.GONE);
					return;
				}

				// A second Next with the panel open moves on to the stylist picker.
				showStylistSelection();
				complete.setText(R.string.S_U_B_M_I_T);
				return;
			}

			// Checked before the Share label so the find-salon path wins when both apply.
			if (findSalonRequested) {
				selectFindSalon();
				return;
			}

			if (MainActivity.context.getString(R.string.S_H_A_R_E).equals(completeText)) {
				selectShare();
				return;
			}

			if (MainActivity.context.isNoInternetVersion())
				saveImageAndUpload(null);
			else {
				submitOrSave();
			}
		} else {
			if (MainActivity.context.isDepositRequired())
				selectShare();
			else if (MainActivity.context.isNoInternetVersion())
				saveImageAndUpload(null);
			else
				submitOrSave();
		}
	}

	/**
	 * Closes an open stylist picker back to the formulation step, or else leaves the step: in mode
	 * 0 the host returns to preview, and otherwise it finishes.
	 */
	private void onBack() {
		noOp();
		AppLog.d("VV",
				"fragSize : "
						+ getChildFragmentManager().getFragments().size()
						+ ", mDesignerFragment: " + designerFragment);
		// Same teardown as in back(), but labels follow the mode.
		if (designerFragment != null) {
			getChildFragmentManager().beginTransaction().hide(designerFragment).commit();
			designerFragment.clearGrid();
			designerFragment = null;
			getView().findViewById(R.id.stylist_layout).setVisibility(View.GONE);
			Button complete = (Button) getView().findViewById(R.id.next);
			Button back = (Button) getView().findViewById(R.id.back);
			complete.setText(R.string.N_E_X_T);
			complete.setEnabled(true);
			back.setText(CameraActivity.instance.mode == 0 ? R.string.P_R_E_V
					: R.string.B_A_C_K);
			if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1)
				((CameraActivity) getActivity()).updateStepGuide(2, 3);
			else
				((CameraActivity) getActivity()).updateStepGuide(3, 4);
		} else {
			((CameraActivity) getActivity()).mMultipleDoNotLayout.setVisibility(View.GONE);
			if (CameraActivity.instance.mode == 0) {
				CameraActivity.instance.compareButton.setVisibility(View.GONE);
				CameraActivity.instance.effectDraw.previewState = 1;
				CameraActivity.instance.goBack();
			} else {
				CameraActivity.instance.finish();
			}
		}
	}

	/**
	 * Replaces stylist_layout with a DesignerListFragment and keeps Submit disabled until a
	 * stylist is chosen. The callback stores the stylist JSON in stylistInfo, which later goes to
	 * SaveTransactionTask. It also saves "LAST FIRST" as STYLIST_NAME.
	 */
	private void showStylistSelection() {
		noOp();
		((CameraActivity) getActivity()).updateStepGuide(4, 4);

		getView().findViewById(R.id.stylist_layout).setVisibility(View.VISIBLE);
		Button complete = (Button) getView().findViewById(R.id.next);
		Button back = (Button) getView().findViewById(R.id.back);
		complete.setText(R.string.S_U_B_M_I_T);
		back.setText(R.string.P_R_E_V);
		// Disabled until onResult enables it, so Submit cannot run before a stylist is chosen.
		complete.setEnabled(false);
		complete.setBackgroundResource(R.drawable.btn_select);
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		DesignerListFragment fragment = new DesignerListFragment();
		// A JSON error only skips the stored name; stylistInfo is still set and Submit still
		// enabled.
		fragment.setSelectListener(new ResultCallback() {

			@Override
			public void onResult(String info) {
				noOp();
				stylistInfo = info;

				Button next = (Button) getView().findViewById(R.id.next);
				next.setEnabled(true);
				next.setBackgroundResource(R.drawable.btn_select_red);

				try {
					JSONObject object = new JSONObject(stylistInfo);
					String name = object.getString("LAST_NAME") + " "
							+ object.getString("FIRST_NAME");
					PreferenceStore.putString(getActivity(), "STYLIST_NAME", name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		designerFragment = fragment;
		transaction.replace(R.id.stylist_layout, fragment).commit();
	}

	/**
	 * Shares the simulation image and a short summary built from the saved transaction. The id is
	 * shortened to its first and last three characters, and the color code to "start -> end". The
	 * share returns as request 23984, which finishes the host.
	 */
	protected void startShare(JSONObject result) {
		noOp();
		AppLog.d("RR", "startshare, transaction : " + result);
		try {
			JSONObject tservices = result.getJSONObject("TRANSACTIONSERVICES");
			JSONObject tservice = tservices.getJSONObject("TRANSACTIONSERVICE");
			String transactionId = tservice.getString("MIXER_TRANSACTION_ID");
			// An id "ABC123XYZ" becomes "ABCXYZ".
			String shortId = transactionId.substring(0, 3)
					+ transactionId.substring(transactionId.length() - 3, transactionId.length());

			String colorCode = result.getJSONObject("TRANSACTIONSERVICES")
					.getJSONObject("TRANSACTIONSERVICE").getString("COLOR_CODE");
			Pattern pattern = Pattern.compile("\\d+[a-zA-Z]+"); // 숫자다음에 나오는 모든 알피벳 찾기
			Matcher matcher = pattern.matcher(colorCode);

			String start = "";
			String end = "";
			// Keeps the first two matches. "P5N7N2X1" yields "5N" and "7N" (then "2X", ignored)
			// and is shown as "5N -> 7N".
			while (matcher.find()) {
				AppLog.d("RR", "group : " + matcher.group() + ", start : " + matcher.start() + ", end : "
						+ matcher.end());
				if (TextUtils.isEmpty(start))
					start = matcher.group();
				else if (TextUtils.isEmpty(end))
					end = matcher.group();
			}
			colorCode = start + " -> " + end;

			// The same file that saveImageAndUpload writes in mode 0.
			File path = new File(HexUtil.getLogDirectoryPath());
			File imagePath = new File(path, "upload_img.jpg");

			Intent intent = new Intent(Intent.ACTION_SEND);
			// The file goes out as a content URI from FileProvider under the app's provider
			// authority.
			Uri contentUri = FileProvider.getUriForFile(getActivity(),
					"com.lghnh.colorformulator.provider", imagePath);
			Log.v("CCA", "contentUri : " + contentUri);
			String title = MainActivity.currentCustomer.lastName + " "
					+ MainActivity.currentCustomer.firstName
					+ "'S CHI COLOR MASTER SIMULATION RESULT";
			String content = "\u318dUntact ID : " + shortId + "\n\u318dCOLOR : " + colorCode;
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType("*/*");
			// Started for a result so the return runs onActivityResult, which refreshes history
			// and closes.
			startActivityForResult(intent, 23984);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void dismissProgress() {
		noOp();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Replaces mProgressDialog. The same dialog is passed to PersonnelApi.saveTransaction, and
	 * dismissProgress clears it.
	 */
	protected void showProgress() {
		noOp();
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(0);

		DialogManager.getInstance().showDialog(mProgressDialog);
	}

	/**
	 * Shared between showProgress, dismissProgress and the save call, which receives it.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stays -1 until setImageIndex is called.
	 */
	private int imageIndex = -1;

	/**
	 * The row that the next selector result is added to; it is set right before the selector
	 * opens.
	 */
	private ResultItem pendingItem = null;

	/**
	 * Saves the transaction off the UI thread. onPreExecute reads every row's codes, additives and
	 * cartridges from the views. doInBackground builds send codes and calls
	 * PersonnelApi.saveTransaction. onPostExecute then moves on to share, find salon or
	 * completeSend, or offers a retry. The single parameter is the stylist JSON or null.
	 */
	public class SaveTransactionTask extends
			AsyncTask<String, Bitmap, String> {
		String savePath;
		private String[] fromCodes = null;
		private String[] toCodes = null;
		private String[] additive1Names = null;
		private String[] additive2Names = null;
		private String[] additive3Names = null;
		private int[] additive1Volumes = null;
		private int[] additive2Volumes = null;
		private int[] additive3Volumes = null;
		private String[][] cartridgeNames = null;
		private int[][] cartridgeVolumes = null;
		private int[] volumeTypes = null;

		public SaveTransactionTask(String savefile) {
			noOp();
			savePath = savefile;
			AppLog.d("TRA", "savefile : " + savePath + ", exist : " + new File(savePath).exists());
		}

		/**
		 * Holds the saved transaction for startShare; it stays null after a failure.
		 */
		private JSONObject mSavedTransaction = null;

		/**
		 * Returns null for success and params[0] for failure, so a retry can pass the same stylist
		 * JSON again.
		 */
		@Override
		protected String doInBackground(String... params) {
			noOp();
			if (!TextUtils.isEmpty(savePath)) {
				try {
					int designerId = 0;
					// The stylist id comes from PK_PERSONNEL_ID; with no stylist it stays 0.
					if (!TextUtils.isEmpty(params[0])) {
						JSONObject designerObj = new JSONObject(params[0]);
						designerId = designerObj.getInt("PK_PERSONNEL_ID");
					}
					mSavedTransaction = createTransaction(savePath, designerId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				AppLog.d("AKA", "mSavedTransaction : " + mSavedTransaction);
				// An empty path or any failure falls through to return params[0]; onPostExecute
				// treats any non-null result as failure.
				if (mSavedTransaction != null)
					return null;
			}
			return params[0];
		}

		/**
		 * Builds one send code and one fresh id per row and saves them with the image and stylist
		 * id. Any exception returns null, which doInBackground reports as failure.
		 */
		protected JSONObject createTransaction(String filePath, int designerId) {
			noOp();
			try {
				// One row unless this is a combination analysis, where the zone count applies.
				int count = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1
						? PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3) : 1;
				ArrayList<String> sendCodes = new ArrayList<String>();
				for (int loop = 0; loop < count; loop++) {
					String from = fromCodes[loop];
					String to = toCodes[loop];
					String fromTo = from + to;
					AppLog.d("QPQ", "getSendCode, from : " + from + ", to : " + to);
					// Only slot 1, the send code, is kept; the table CODE is dropped.
					String sendCode = buildFormulaCodes(fromTo, from, to, selectMLs[loop],
							additive1Names[loop], additive1Volumes[loop],
							additive2Names[loop], additive2Volumes[loop],
							additive3Names[loop], additive3Volumes[loop],
							volumeTypes[loop], thickenerTypes[loop], volumeIndexes[loop],
							cartridgeNames[loop], cartridgeVolumes[loop])[1];
					AppLog.d("QPQ", "code : " + sendCode);
					sendCodes.add(sendCode);
					// Ids are regenerated here, so the ones saved match the ones doSend later
					// passes per row.
					uuids[loop] = DebugHelper.createId(MainActivity.context.isNoInternetVersion());
					AppLog.d("UUID", "make UUID, i : " + loop + ", uuid : " + uuids[loop]);
				}
				AppLog.d("TTEST", "filePath : " + filePath);
				FragmentActivity activity = getActivity();
				Personnel customer = MainActivity.currentCustomer;
				String[] codes = sendCodes.toArray(new String[0]);
				JSONObject transaction = PersonnelApi.saveTransaction(activity, customer,
						designerId, filePath, codes, uuids, mProgressDialog);
				AppLog.d("TTEST", "transaction : " + transaction.toString(4));
				return transaction;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Runs on the UI thread after the save.
		 */
		@Override
		protected void onPostExecute(final String result) {
			noOp();
			dismissProgress();
			mSaveTask = null;
			AppLog.d("AKA", "result : " + result);
			// Success sets mIsSaveFinished, which the final wait in doSend polls.
			if (result == null) {
				mIsSaveFinished = true;
				// Deposit mode goes to the salon viewer or the share sheet; otherwise rows are
				// sent through completeSend.
				if (MainActivity.context.isDepositRequired()) {
					if (findSalonRequested) {
						Intent intent = new Intent(getContext(), HtmlViewer.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("FIND_SALON_URL", "https://maps.google.com/?q=");
						startActivityForResult(intent, 23984);
					} else {
						startShare(mSavedTransaction);
					}
				} else {
					completeSend();
				}
			} else {
				// Failure offers a retry. Yes re-renders the upload image (mode 0) or reuses the
				// stored one, then starts a new task with the same stylist JSON. No only logs. The
				// dialog cannot be cancelled, so one button must be chosen.
				final String message = MainActivity.context.getString(R.string.failed_save_transaction_retry);
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										noOp();
										DebugHelper.logDialogButton("SaveImageTask", message, which);
										CameraActivity.instance.compareButton.setVisibility(View.GONE);
										File file = null;
										// Mode 0 takes the image from the camera frame again.
										if (CameraActivity.instance.mode == 0) {
											try {
												Bitmap upload = CameraActivity.instance
														.getMainFrameBitmap();
												File path = new File(HexUtil.getLogDirectoryPath());
												path.mkdirs();

												file = new File(path, "upload_img.jpg");
												FileOutputStream fOut = new FileOutputStream(file);
												upload.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
												fOut.flush();
												fOut.close();
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else
											file = ImageLoader.getImageFile(imageIndex);
										// The retry reuses result, the stylist JSON returned by
										// the failed run.
										new SaveTransactionTask(file.toString())
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														result);
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										noOp();
										DebugHelper.logDialogButton("SaveImageTask", message, which);
									}
								}).create();
				dialog.setCancelable(false);
				DialogManager.getInstance().showDialog(dialog);
			}
		}

		/**
		 * Runs on the UI thread, where the views can be read, before doInBackground uses the
		 * arrays filled here.
		 */
		@Override
		protected void onPreExecute() {
			noOp();
			showProgress();
			// A combination analysis sizes the arrays by zone count; other analyses use dyeCount.
			int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
			int rowCount = AnalysisState.getState().dyeCount;
			AppLog.d("CCC", "AnalysisState.getState().dyeCount : "
					+ AnalysisState.getState().dyeCount);
			if (type == 1)
				rowCount = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);

			// Every array is sized by rowCount, so createTransaction can index them per row.
			fromCodes = new String[rowCount];
			toCodes = new String[rowCount];

			additive1Names = new String[rowCount];
			additive2Names = new String[rowCount];
			additive3Names = new String[rowCount];

			additive1Volumes = new int[rowCount];
			additive2Volumes = new int[rowCount];
			additive3Volumes = new int[rowCount];

			cartridgeNames = new String[rowCount][];
			cartridgeVolumes = new int[rowCount][];

			volumeTypes = new int[rowCount];

			AppLog.d("CCC", "count : " + rowCount);
			for (int loop = 0; loop < rowCount; loop++) {
				ViewGroup dyesView = (ViewGroup) getView()
						.findViewById(R.id.formulation_items_layout);
				View resultItem = dyesView.getChildAt(loop);
				AppLog.d("CCC", "resultItem : " + resultItem);
				ViewGroup addativeParent = (ViewGroup) resultItem
						.findViewById(R.id.additives_add_layout);
				ViewGroup cartridgesParent = (ViewGroup) resultItem
						.findViewById(R.id.cartridges_add_layout);

				TextView tvFul = (TextView) resultItem.findViewById(R.id.tv_ful);
				// Recovers the codes from tv_ful, which addFormulatorLayer sets to "from->to".
				// That text must keep this format.
				fromCodes[loop] = tvFul.getText().toString().split("->")[0];
				toCodes[loop] = tvFul.getText().toString().split("->")[1];

				// Recovers the option from the buttons addFormulatorLayer hid. A hidden 20 volume
				// means option 1 or 2, and a visible 7 volume means 2, the same test doSend uses.
				volumeTypes[loop] = 0;
				if (resultItem.findViewById(R.id.btn_volume_20).getVisibility() == View.GONE) {
					if (resultItem.findViewById(R.id.btn_volume_7).getVisibility() == View.GONE)
						volumeTypes[loop] = 1;
					else
						volumeTypes[loop] = 2;
				}
				// Chromashine rows send the row's type, which buildFormulaCodes turns into a C…CS code.
				if ((type == 1 ? PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_" + (loop + 1), 0) : type) == 5)
					volumeTypes[loop] = 5;
				if (addativeParent != null) {
					AppLog.d("COL", "addativeParent.count : "
							+ addativeParent.getChildCount());
					for (int addativeLoop = 0; addativeLoop < addativeParent
							.getChildCount(); addativeLoop++) {
						ViewGroup layout = (ViewGroup) addativeParent
								.getChildAt(addativeLoop);
						TextView title = (TextView) layout
								.findViewById(R.id.additive_ful);
						String addativeNames = title.getText()
								.toString();
						int addativeML = (Integer) layout
								.getTag();
						AppLog.d("COL", "loop : " + addativeLoop
								+ ", additiveName : " + addativeNames + ", addtiveML : "
								+ addativeML);

						// Children beyond the third are not copied, since only three additive
						// slots exist.
						switch (addativeLoop) {
						case 0:
							additive1Names[loop] = addativeNames;
							additive1Volumes[loop] = addativeML;
							break;
						case 1:
							additive2Names[loop] = addativeNames;
							additive2Volumes[loop] = addativeML;
							break;
						case 2:
							additive3Names[loop] = addativeNames;
							additive3Volumes[loop] = addativeML;
							break;
						}
					}
				}
				if (cartridgesParent != null) {
					AppLog.d("COL", "cartridgesParent.count : "
							+ cartridgesParent.getChildCount());

					// Per-row cartridge arrays are sized to that row's children.
					cartridgeNames[loop] = new String[cartridgesParent
							.getChildCount()];
					cartridgeVolumes[loop] = new int[cartridgesParent
							.getChildCount()];
					for (int cartridgeLoop = 0; cartridgeLoop < cartridgesParent
							.getChildCount(); cartridgeLoop++) {
						ViewGroup layout = (ViewGroup) cartridgesParent
								.getChildAt(cartridgeLoop);
						TextView title = (TextView) layout
								.findViewById(R.id.adjustment_ful);
						String cartridgesName = title.getText()
								.toString();
						int cartridgesML = (Integer) layout
								.getTag();

						cartridgeNames[loop][cartridgeLoop] = cartridgesName;
						cartridgeVolumes[loop][cartridgeLoop] = cartridgesML;
					}
				}
			}
		}
	}

	/**
	 * Non-null while a save is running, so repeated taps cannot start a second one; onPostExecute
	 * clears it.
	 */
	private SaveTransactionTask mSaveTask = null;

	/**
	 * Starts the per-row send at mLastDoSend with that row's type.
	 */
	private void completeSend() {
		noOp();
		int analysisType = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
		AppLog.d("WHY", "first type : " + analysisType);
		// In combination mode the row's own COMBINATION_TYPE_(row + 1) replaces the analysis type.
		if (analysisType == 1) {
			analysisType = PreferenceStore.getInt(getActivity(), "COMBINATION_TYPE_"
					+ (mLastDoSend + 1), 0);
			AppLog.d("WHY", "get, " + (mLastDoSend + 1)
					+ ", type : " + analysisType);
		}
		AppLog.d("WHY", "complete, type : " + analysisType);
		doSend(analysisType);
	}

	/**
	 * Gets the image to upload and starts the save. Mode 0 renders the camera frame into
	 * upload_img.jpg. Other modes use the stored customer image, downloading it first if missing.
	 * The no-internet build skips the save and goes straight to completeSend.
	 */
	private void saveImageAndUpload(final String json) {
		noOp();
		((CameraActivity) getActivity()).mMultipleDoNotLayout.setVisibility(View.GONE);
		AppLog.d("CCC", "complete?");
		// The frame is written as a full-quality JPEG in the log directory; errors only print.
		if (CameraActivity.instance.mode == 0) {
			CameraActivity.instance.compareButton.setVisibility(View.GONE);
			File file = null;
			try {
				Bitmap upload = CameraActivity.instance.getMainFrameBitmap();
				File path = new File(HexUtil.getLogDirectoryPath());
				path.mkdirs();

				file = new File(path, "upload_img.jpg");
				FileOutputStream fOut = new FileOutputStream(file);
				upload.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without a save, mIsSaveFinished stays false; doSend's end does not wait for it in
			// this build.
			if (MainActivity.context.isNoInternetVersion())
				completeSend();
			else {
				// Only one task may be running, guarded by mSaveTask.
				if (mSaveTask == null) {
					mSaveTask = new SaveTransactionTask(file.toString());
					mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							json);
				}
			}
		} else {
			// The stored image is used when it exists on disk.
			File file = ImageLoader.getImageFile(imageIndex);
			AppLog.d("GGG", "image : " + file + ", exist : " + file.exists());
			if (file.exists()) {
				if (mSaveTask == null) {
					mSaveTask = new SaveTransactionTask(file.toString());
					mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
				}
			} else {
				// Downloads the image over HTTPS with a bearer token and writes it to the image
				// file, then starts the save. On failure it shows a toast and closes the host.
				new AsyncTask<Void, Void, File>() {

					@Override
					protected File doInBackground(Void... params) {
						noOp();
						try {
							String url = PersonnelApi.getPersonImageUrlById(getActivity(), imageIndex);
							AppLog.d("image", "urlString : " + url);
							HttpsURLConnection con = (HttpsURLConnection) new URL(url)
									.openConnection();
							con.addRequestProperty("Authorization", "bearer "
									+ PersonnelApi.createAuthToken());
							AppLog.d("image", "responseCode : " + con.getResponseCode());
							byte[] bytes = DebugHelper.readBytes(con.getInputStream());
							File file = ImageLoader.getImageFile(imageIndex);
							FileOutputStream fout = new FileOutputStream(file);
							con.disconnect();

							fout.write(bytes);
							fout.flush();
							fout.close();
							return file;
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}

					@Override
					protected void onPreExecute() {
						noOp();
						showProgress();
					}

					@Override
					protected void onPostExecute(File file) {
						noOp();
						dismissProgress();
						// A null or missing file ends the flow.
						if (file == null || !file.exists()) {
							ToastHelper.makeText(getActivity(), R.string.DownloadImageIsFailed,
									Toast.LENGTH_SHORT).show();
							((BaseConnectActivity) getActivity()).finish();
							return;
						} else {
							new SaveTransactionTask(file.toString())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											json);
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Find salon and share run the same save; findSalonRequested tells them apart in
	 * onPostExecute.
	 */
	private void selectFindSalon() {
		noOp();
		AppLog.d("CCAA", "select find salon");
		saveImageAndUpload(null);
	}

	/**
	 * Share with no stylist JSON; onPostExecute opens the share sheet when a deposit is required.
	 */
	private void selectShare() {
		noOp();
		AppLog.d("CCAA", "select shared");
		saveImageAndUpload(null);
	}

	/**
	 * Index of the row being sent; doSend's dismiss listener advances it.
	 */
	private int mLastDoSend = 0;
	/**
	 * Stylist JSON from the picker, null until one is chosen.
	 */
	private String stylistInfo = null;
	/**
	 * The open stylist picker, or null; back() and onBack() close it.
	 */
	private DesignerListFragment designerFragment = null;

	/**
	 * Sends the row at mLastDoSend to processFormulation with its codes, bowl, volume, up to three
	 * additives, cartridges, thickener and id. The dismissal of the full-screen dialog drives the
	 * sequence. It advances and calls doSend again until the last row, then waits for the save or
	 * finishes. With three zones, rows 0, 1 and 2 are sent and the third dismissal closes the
	 * host.
	 */
	private void doSend(final int type) {
		noOp();
		Log.v("CAAA", "mIsSendingPressed : " + mIsSendingPressed);
		mIsSendingPressed = true;
		final ViewGroup dyesView = (ViewGroup) getView().findViewById(
				R.id.formulation_items_layout);
		AppLog.d("CCC", "mLastDoSend : " + mLastDoSend);
		// Rows are the container's children in build order, so the cursor must stay within
		// getMaxCount().
		View resultItem = dyesView.getChildAt(mLastDoSend);

		ViewGroup addativeParent = (ViewGroup) resultItem
				.findViewById(R.id.additives_add_layout);
		ViewGroup cartridgesParent = (ViewGroup) resultItem
				.findViewById(R.id.cartridges_add_layout);
		TextView tvFul = (TextView) resultItem.findViewById(R.id.tv_ful);
		String fromCode = tvFul.getText().toString().split("->")[0];
		String toCode = tvFul.getText().toString().split("->")[1];
		String fromTo = fromCode + toCode;
		AppLog.d("CCC", "fromTo : " + fromTo);

		String addativeName1 = null;
		int addative1ML = 0;

		String addativeName2 = null;
		int addative2ML = 0;

		String addativeName3 = null;
		int addative3ML = 0;

		if (addativeParent != null) {
			AppLog.d("COL", "addativeParent.count : "
					+ addativeParent.getChildCount());
			for (int loop = 0; loop < addativeParent.getChildCount(); loop++) {
				ViewGroup layout = (ViewGroup) addativeParent
						.getChildAt(loop);
				TextView title = (TextView) layout
						.findViewById(R.id.additive_ful);
				String additiveName = title.getText().toString();
				int addtiveML = (Integer) layout
						.getTag();
				AppLog.d("COL", "loop : " + loop
						+ ", additiveName : " + additiveName + ", addtiveML : "
						+ addtiveML);

				// Only the first three additives fill the named slots.
				switch (loop) {
				case 0:
					addativeName1 = additiveName;
					addative1ML = addtiveML;
					break;
				case 1:
					addativeName2 = additiveName;
					addative2ML = addtiveML;
					break;
				case 2:
					addativeName3 = additiveName;
					addative3ML = addtiveML;
					break;
				}
			}
		}
		// Cartridges go out in container order with their tag indexes.
		ArrayList<String> adjustmentNames = new ArrayList<String>();
		ArrayList<Integer> adjustmentMLs = new ArrayList<Integer>();
		if (cartridgesParent != null) {
			for (int loop = 0; loop < cartridgesParent.getChildCount(); loop++) {
				ViewGroup layout = (ViewGroup) cartridgesParent
						.getChildAt(loop);
				TextView title = (TextView) layout
						.findViewById(R.id.adjustment_ful);
				String cartridgesName = title.getText().toString();
				int cartridgesML = (Integer) layout
						.getTag();
				AppLog.d("COL", "loop : " + loop
						+ ", adjustmentName : " + cartridgesName + ", adjustmentML : "
						+ cartridgesML);

				adjustmentNames.add(cartridgesName);
				adjustmentMLs.add(cartridgesML);
			}
		}
		AppLog.d("CCC", "call doSend");
		// This dialog's dismissal advances to the next row, so it is handed to processFormulation.
		Dialog fullScreenDialog = DebugHelper.createFullScreenDialog(getActivity());
		fullScreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				noOp();
				AppLog.d("DOSEND", "mLastDoSend : " + mLastDoSend
						+ ", getMaxCount : " + getMaxCount());
				// Stops after the row at getMaxCount() - 1.
				if (mLastDoSend < getMaxCount() - 1) {
					mLastDoSend++;
					int newType = type;
					if (PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0) == 1) {
						newType = PreferenceStore.getInt(getActivity(),
								"COMBINATION_TYPE_" + (mLastDoSend + 1), 0);
					}
					doSend(newType);
				} else {
					// Before closing, waits for an unfinished save, except in the no-internet
					// build where no save runs.
					if (!mIsSaveFinished && !MainActivity.context.isNoInternetVersion()) {
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								noOp();
								// Polls every 500 ms off the UI thread until SaveTransactionTask
								// sets the flag.
								while (!mIsSaveFinished) {
									AppLog.d("FFFFF", "mIsSaveFinished : " + mIsSaveFinished);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								noOp();
								DialogManager.getInstance().dismissCurrentDialog();
								try {
									MainActivity.context.pendingHistoryRefresh = true;
									((BaseConnectActivity) getActivity()).finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							protected void onPreExecute() {
								noOp();
								ProgressDialog dialog = ProgressDialog.show(getActivity(),
										null,
										MainActivity.context.getString(R.string.Waiting));
								DialogManager.getInstance().showDialog(dialog);
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// Already saved, or the no-internet build: refresh history and close at
						// once.
						try {
							MainActivity.context.pendingHistoryRefresh = true;
							((BaseConnectActivity) getActivity()).finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		AppLog.d("UUID", "send to dialog, uuids[" + mLastDoSend + "] : "
				+ uuids[mLastDoSend]);
		// formulationOption is re-derived from the row's visible volume buttons before it is
		// passed on; a chromashine row passes its type 5 instead.
		if (resultItem.findViewById(R.id.btn_volume_20).getVisibility() == View.GONE)
			formulationOption = resultItem
					.findViewById(R.id.btn_volume_7).getVisibility() == View.GONE ? 1
					: 2;
		((BaseConnectActivity) getActivity()).processFormulation(fromTo,
				fromCode, toCode, selectMLs[mLastDoSend], volumeIndexes[mLastDoSend],
				addativeName1, addative1ML, addativeName2, addative2ML,
				addativeName3, addative3ML, type == 5 ? type : formulationOption,
				thickenerTypes[mLastDoSend],
				fullScreenDialog, mLastDoSend, getMaxCount(),
				ozGramToggle.isChecked(), uuids[mLastDoSend],
				adjustmentNames.toArray(new String[0]),
				adjustmentMLs.toArray(new Integer[0]));
		mIsSendingPressed = false;
	}

	/**
	 * Set once a save succeeds; doSend's final wait loops on it.
	 */
	private boolean mIsSaveFinished = false;
	private boolean mIsSendingPressed = false;

	// Removes an additive row and allows adding additives again
	private static class AdditiveDeleteListener implements View.OnClickListener {
		private final ViewGroup container;
		private final View item;
		private final ResultItem parent;

		AdditiveDeleteListener(CameraFormulationFragment fragment, ViewGroup container,
				View item, ResultItem parent) {
			this.container = container;
			this.item = item;
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			noOp();
			DebugHelper.logClick(v);
			// Removing the view drops it from the container, so later limit checks and sends no
			// longer count it.
			container.removeView(item);
			parent.findViewById(R.id.btn_add_addative).setVisibility(View.VISIBLE);
		}
	}

	// Removes a cartridge row and allows adding cartridges again
	private static class AdjustmentDeleteListener implements View.OnClickListener {
		private final ViewGroup container;
		private final View item;
		private final ResultItem parent;

		AdjustmentDeleteListener(CameraFormulationFragment fragment, ViewGroup container,
				View item, ResultItem parent) {
			this.container = container;
			this.item = item;
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			noOp();
			DebugHelper.logClick(v);
			// The add button returns for the parent row after a cartridge is removed.
			container.removeView(item);
			parent.findViewById(R.id.btn_add_cartridges).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty; called at most method entries and has no effect.
	 */
	static void noOp(){}
}
