/*
 * Hosts two child fragments and gates the next step on both being complete: a start-colour
 * analysis fragment supplied through setAnalysisFragment, and a desired-colour fragment it creates
 * itself. A static JSON table is loaded from minmax.txt, taken from the log directory if present
 * and otherwise from the bundled assets. For each start+end colour pair, keyed by the upper-cased
 * concatenated names, it holds MIN, MAX and R/G/B gain entries. Static getters read the table with
 * fallbacks of 20, 120 and 1.0, and the test views edit its entries in place. On resume and after
 * each selection, notifySelectionChanged reloads the table if it is absent, updates the activity's
 * pre-lightening banner and sets the Next button's state.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.PreferenceStore;
import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.DeviceUtils;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>카메라 컬러 선택 Fragment</h2>
 * <ul>
 * <li>프레그먼트 구성
 * <ul>
 * <li>분석결과 : {@link CameraAnalysisFragment}
 * <li>선택결과 : {@link CameraDesiredFragment}
 * </ul>
 * </ul>
 */

public class CameraColorSelector extends Fragment
{
    /**
     * Parent of the start-color child fragment; hidden when GREY_OPTION is 100.
     */
    @BindView(R.id.selected_layout_container)
    FrameLayout mSelectedContainer;
    /**
     * Bound by the generated view binding; the desired-colour child fragment is placed in this
     * container.
     */
    @BindView(R.id.desired_layout_container)
    FrameLayout mDesiredContainer;

    /**
     * Must be set through setAnalysisFragment before onCreateView, which places it in the start
     * container; its zoneColorNames[0] supplies the start name.
     */
    private CameraAnalysisFragment analysisFragment = null;

    /**
     * Created fresh in each onCreateView; its selectedColorNames[0] supplies the end name and its
     * isComplete state gates the Next button.
     */
    private CameraDesiredFragment desiredFragment = null;

    /**
     * Static, so every instance and the static getters share one table, and edits made through the
     * test views change it for all readers until the next load; a start of "Ash" and an end of
     * "Gold" read the entry "ASHGOLD".
     */
    private static JSONObject minMaxJson = null;

    /**
     * Fills the min/max buttons and gain fields for the current pair and attaches editors that
     * write back into that pair's entry; if the entry lookup throws, it returns with the views
     * left unfilled.
     */
    private void setupMinMaxViews(View v)
    {

        final Button minButton = (Button) v.findViewById(R.id.test_avg_min);
        final Button maxButton = (Button) v.findViewById(R.id.test_avg_max);

        try
        {
            if (minMaxJson.getJSONObject(
                    (getStartName() + getEndName()).toUpperCase()) == null)
            {
                Dialog d = new AlertDialog.Builder(getActivity()).setMessage(getStartName().toUpperCase() + " -> " + getEndName().toUpperCase() + " 가 지정되지 않았습니다.").create();
                DialogManager.getInstance().show(d);
                return;
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        // Uses the getters, so the text falls back to 20 or 120 when a value cannot be read.
        minButton.setText(getMinValue(getStartName(), getEndName()) + "");
        maxButton.setText(getMaxValue(getStartName(), getEndName()) + "");

        minButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offers 0 up to one below the current max, so a chosen min stays under it; with a
                // max of 120 the choices are 0..119.
                ArrayList<String> min = new ArrayList<String>();
                int max = getMaxValue(getStartName(), getEndName());

                for (int i = 0; i < max; i++)
                {
                    min.add(i + "");
                }
                final String[] values = min.toArray(new String[0]);
                // The choice is written into the shared entry in place, so later getMinValue calls
                // see it without a reload.
                Dialog d = new AlertDialog.Builder(getActivity()).setItems(values, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String value = "";
                        try
                        {
                            JSONObject current = minMaxJson.getJSONObject(
                                    (getStartName() + getEndName()).toUpperCase());

                            value = values[which];
                            current.put("MIN", Integer.parseInt(value));

                        } catch (JSONException e)
                        {
                            Log.e("CAAA", e.toString(), e);
                            // Shows the same 20 that getMinValue falls back to, but nothing is
                            // written to the table in this case.
                            value = "20";
                        }
                        minButton.setText(value);

                        notifyChanged();
                    }
                }).create();
                DialogManager.getInstance().show(d);


            }
        });
        maxButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<String> max = new ArrayList<String>();
                int min = getMinValue(getStartName(), getEndName());

                // Offers min+1 up to 255, so a chosen max stays above the current min; with a min
                // of 20 the choices are 21..255.
                for (int i = min + 1; i < 256; i++)
                {
                    max.add(i + "");
                }

                final String[] values = max.toArray(new String[0]);
                Dialog d = new AlertDialog.Builder(getActivity()).setItems(values, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String value = "";
                        try
                        {
                            JSONObject current = minMaxJson.getJSONObject(
                                    (getStartName() + getEndName()).toUpperCase());

                            value = values[which];
                            current.put("MAX", Integer.parseInt(value));

                        } catch (JSONException e)
                        {
                            Log.e("CAAA", e.toString(), e);
                            // Mirrors getMaxValue's 120 fallback; the table itself is not changed.
                            value = "120";
                        }
                        maxButton.setText(value);

                        notifyChanged();
                    }
                }).create();
                DialogManager.getInstance().show(d);

            }
        });

        // Index 0, 1 and 2 hold the R, G and B gains, falling back to 1.0 each.
        Double[] gains = getGains(getStartName(), getEndName());

        EditText redGainText = ((EditText) v.findViewById(R.id.test_gain_r));
        redGainText.setText(gains[0] + "");


        EditText greenGainText = ((EditText) v.findViewById(R.id.test_gain_g));
        greenGainText.setText(gains[1] + "");
        EditText blueGainText = ((EditText) v.findViewById(R.id.test_gain_b));
        blueGainText.setText(gains[2] + "");

        // The listeners are attached only after the initial setText calls, so filling the fields
        // does not write back. Text that does not parse, such as an empty field, throws and is
        // caught, leaving the stored gain unchanged; "1." parses as 1.0 and is stored.
        redGainText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String value_str = s.toString();
                try
                {
                    Double d = Double.parseDouble(value_str);
                    JSONObject current = minMaxJson.getJSONObject(
                            (getStartName() + getEndName()).toUpperCase());
                    current.put("R", d);

                    notifyChanged();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Same write-back as the red field, for the "G" key.
        greenGainText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String value_str = s.toString();
                try
                {
                    Double d = Double.parseDouble(value_str);
                    JSONObject current = minMaxJson.getJSONObject(
                            (getStartName() + getEndName()).toUpperCase());
                    current.put("G", d);

                    notifyChanged();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Same write-back as the red field, for the "B" key.
        blueGainText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String value_str = s.toString();
                try
                {
                    Double d = Double.parseDouble(value_str);
                    JSONObject current = minMaxJson.getJSONObject(
                            (getStartName() + getEndName()).toUpperCase());
                    current.put("B", d);

                    notifyChanged();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The names are joined before upper-casing, which gives the same key as upper-casing each name
     * separately.
     */
    public static int getMaxValue(String startName, String endName)
    {
        return getMaxValue(startName + endName);
    }

    /**
     * Any failure, whether the table is null, the key is missing or MAX is not an int, returns
     * 120.
     */
    public static int getMaxValue(String combinedName)
    {
        try
        {
            JSONObject current = minMaxJson.getJSONObject(
                    (combinedName).toUpperCase());
            return current.getInt("MAX");
        } catch (Exception e)
        {
            e.printStackTrace();
            return 120;
        }
    }

    public static int getMinValue(String startName, String endName)
    {
        return getMinValue(startName + endName);
    }

    /**
     * Any failure, including a null table or a missing key, returns 20.
     */
    public static int getMinValue(String combinedName)
    {
        try
        {
            JSONObject current = minMaxJson.getJSONObject(
                    (combinedName).toUpperCase());
            return current.getInt("MIN");
        } catch (Exception e)
        {
            e.printStackTrace();
            return 20;
        }
    }


    /**
     * Logs the three values and returns them in R, G, B order; any failure returns {1.0, 1.0,
     * 1.0}.
     */
    public static Double[] getGains(String combinedName)
    {
        try
        {
            JSONObject current = minMaxJson.getJSONObject(
                    (combinedName).toUpperCase());
            Log.v("CAAA", "r : " + current.getDouble("R") + " + g : " + current.getDouble("G") + ", b : " + current.getDouble("B"));
            return new Double[]{current.getDouble("R"),
                    current.getDouble("G"),
                    current.getDouble("B")};
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return new Double[]{1.0, 1.0, 1.0};
    }

    public static Double[] getGains(String startName, String endName)
    {
        return getGains(startName + endName);
    }

    /**
     * Same result as getGains for the same pair.
     */
    public static Double[] getScale(String startName, String endName) { return getGains(startName, endName); }

    /**
     * A minmax.txt in the debug log directory overrides the asset copy. The bytes are decoded with
     * the platform default charset and the load time is logged. On any failure the error is logged
     * and minMaxJson keeps its previous value, which is null if no load has succeeded yet.
     */
    private void loadMinMaxJson()
    {
        try
        {
            long start = Calendar.getInstance().getTimeInMillis();

            File f = new File(DebugHelper.getLogDirectory() + "/minmax.txt");
            InputStream in = null;
            if (f.exists() == true)
            {
                in = new FileInputStream(f);
            } else
            {
                in = getActivity().getAssets().open("minmax.txt");
            }
            byte[] textBytes = DebugHelper.readBytes(in);
            String text = new String(textBytes);
            // Replaces the whole shared table, discarding any in-memory edits made through the
            // test views.
            minMaxJson = new JSONObject(text);

            long end = Calendar.getInstance().getTimeInMillis();
            Log.v("CAAA", "start load : " + (end - start));
        } catch (Exception e)
        {
            AppLog.logError("EX", e.toString(), e);
            e.printStackTrace();
        }

    }

    // Called after a min/max or gain value was edited; does nothing.
    private void notifyChanged()
    {

    }

    /**
     * Assumes the host is CameraActivity; it hides the compare button through the activity's
     * static instance, navigates back, then hides the pre-lightening banner.
     */
    @OnClick(R.id.close)
    public void close()
    {
        DebugHelper.logClick(getView().findViewById(R.id.close));
        CameraActivity.instance.compareButton.setVisibility(View.GONE);
        ((CameraActivity)getActivity()).goBack();
        ((CameraActivity) getActivity()).mPreLighteningLayout.setVisibility(View.GONE);

    }

    /**
     * Always hides the banner first, then shows it only if a zone needs pre-lightening. Analysis
     * type 1 scans zones 0..COMBINATION_ZONE_COUNT-1, with a default count of 3, and stops at the
     * first match; with 3 zones and zone 1 matching, zone 2 is never checked. Any other type
     * checks only zone 0 and also sets the banner text.
     */
    public void checkPrelighten()
    {
        AppLog.logDebug("PRE", "call checkPrelighten");
        ((CameraActivity) getActivity()).mPreLighteningLayout.setVisibility(View.GONE);
        int type = PreferenceStore.getInt(getContext(), "ANALYSIS_TYPE", 0);
        AppLog.logDebug("PRE", "type : " + type);
        if (type == 1)
        {
            try
            {
                int zoneCount = PreferenceStore.getInt(getContext(), "COMBINATION_ZONE_COUNT", 3);
                for (int i = 0; i < zoneCount; i++)
                {
                    if (((BaseConnectActivity) getActivity()).needsPrelighten(i))
                    {
                        AppLog.logDebug("PRE", "has prelighten on " + i);
                        ((CameraActivity) getActivity()).mPreLighteningLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            // The banner is made visible after the try block, so it shows even when resolving the
            // names or the title throws, keeping whatever text it had.
            if (((BaseConnectActivity) getActivity()).needsPrelighten(0))
            {
                AppLog.logDebug("PRE", "has prelighten on first");
                try
                {

                    ColorNameResolver colorNameResolver = new ColorNameResolver(getContext());
                    String start = colorNameResolver.resolveName(AnalysisState.getInstance().dyeColorList.get(0));
                    String end = colorNameResolver.resolveName(AnalysisState.getInstance().endColors.get(0));

                    // Built the same way as the min/max table keys: both resolved names
                    // upper-cased and joined.
                    String combined = start.toUpperCase() + end.toUpperCase();
                    String preText = ((BaseConnectActivity) getActivity()).getPrelightenTitle(combined);
                    AppLog.logDebug("HKYU","HKYU PRELIGHTEN HERE");
                    ((CameraActivity) getActivity()).mPreLighteningText.setText(preText);
                    AppLog.logDebug("PRE", "get prelighten string from : " + combined);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                ((CameraActivity) getActivity()).mPreLighteningLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any exception, such as an unset analysis fragment or an empty name array, returns "" so that
     * pair keys reduce to the end name alone.
     */
    public String getStartName()
    {
        try
        {
            return analysisFragment.zoneColorNames[0];
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" on any exception, such as a null desired fragment or an empty selection array.
     */
    public String getEndName()
    {
        try
        {
            return desiredFragment.selectedColorNames[0];
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public String getFromColor() { return getStartName(); }

    public String getToColor() { return getEndName(); }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_color_selector, container, false);
        ButterKnife.bind(this, v);

        // A new desired fragment on each view creation means earlier selections are not carried
        // over into the new view.
        desiredFragment = new CameraDesiredFragment();

        // Uses the fragment passed to setAnalysisFragment, so that call must come first.
        getChildFragmentManager().beginTransaction().replace(R.id.selected_layout_container, analysisFragment).commit();

        if (DeviceUtils.isTablet(getContext()) == true)
        {
            v.findViewById(R.id.arrow_down_image).setVisibility(View.GONE);
        }

        // GREY_OPTION 100 hides the start-colour area and arrow and shows a blank spacer; the
        // analysis fragment is still attached and still checked by onNext.
        if (PreferenceStore.getInt(getContext(), "GREY_OPTION", 0) == 100)
        {
            v.findViewById(R.id.selected_layout_container).setVisibility(View.GONE);
            v.findViewById(R.id.arrow_down_image).setVisibility(View.GONE);
            v.findViewById(R.id.blank_layout).setVisibility(View.VISIBLE);
        }
        getChildFragmentManager().beginTransaction().replace(R.id.desired_layout_container, desiredFragment).commit();
        // Reloads on every view creation, so edits held in the shared table are replaced by the
        // file contents. The test views themselves are only filled through updateSelection.
        loadMinMaxJson();

        // Client mode hides the min/max and gain test controls.
        if (MainActivity.context.isClientMode())
        {
            v.findViewById(R.id.test_minmax_layout).setVisibility(View.GONE);
            v.findViewById(R.id.test_gain_layout).setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Checks the desired colour first, so when neither colour is chosen only the desired-colour
     * toast appears. When both are complete it shows the disclaimer, and its next button submits
     * the colours through the analysis fragment before dismissing.
     */
    @OnClick(R.id.next)
    public void onNext()
    {
        DebugHelper.logClick(getView().findViewById(R.id.next));
        boolean desiredOnNext = desiredFragment.isComplete();
        AppLog.logDebug("RES", "desiredOnNExt : " + desiredOnNext);
        if (desiredOnNext)
        {
            boolean next = analysisFragment.isAllZonesSelected();
            AppLog.logDebug("RES", "next : " + next);

            if (next == true)
            {
                final View v = getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
                final Dialog d = DebugHelper.createViewDialog(getActivity(), v);

                View closeButton = d.findViewById(R.id.btn_dialog_close);

                // Client users get a different disclaimer text in the grey_options_full view.
                if (PreferenceStore.getString(MainActivity.context, "IS_CLIENT", "NO").equals("YES"))
                {
                    TextView grey_options_full = (TextView) d.findViewById(R.id.grey_options_full);
                    grey_options_full.setText("Due to lighting and variations in undertones in hair color it is necessary to consult with a professional hair colorist to achieve desired color.");
                }

                // The disclaimer layout may lack a close button; without one, the dialog closes
                // only through its next button.
                if (closeButton != null)
                {
                    closeButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            DebugHelper.logClick(v);
                            DebugHelper.logClick(v);

                            d.dismiss();
                        }
                    });
                }
                d.findViewById(R.id.btn_dialog_next).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        DebugHelper.logClick(v);
                        analysisFragment.submitColors();
                        d.dismiss();
                    }
                });


                DialogManager.getInstance().show(d);

            } else
            {
                ToastHelper.makeText(getActivity(), R.string.Please_Select_Starting_Color, Toast.LENGTH_SHORT).show();
            }
        } else
        {
            ToastHelper.makeText(getActivity(), R.string.Please_Select_Desired_Color, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the table, banner and Next button each time the fragment returns to the
        // foreground.
        notifySelectionChanged();
    }

    /**
     * Re-runs the checks of onResume after a start or desired colour was picked.
     */
    public void notifySelectionChanged()
    {
        // A retry only happens while the table is null, for example after a failed load in
        // onCreateView.
        if (minMaxJson == null)
        {
            loadMinMaxJson();
        }

        checkPrelighten();


        // The Next button's enabled state and label depend only on the desired fragment; the start
        // colour is checked in onNext.
        View btn_next = getView().findViewById(R.id.next);
        if (desiredFragment.isComplete())
        {
            btn_next.setEnabled(true);
            ((TextView) btn_next).setText(R.string.N_E_X_T);
        } else
        {
            btn_next.setEnabled(false);
            ((TextView) btn_next).setText(R.string.please_select_color);
        }


    }

    /**
     * Needs a created view, because it looks up the test controls through getView().
     */
    public void updateSelection()
    {
        setupMinMaxViews(getView());
    }

    /**
     * Same effect as notifySelectionChanged.
     */
    public void onColorSelected() { notifySelectionChanged(); }

    /**
     * Returns this so it can be chained when the fragment is built; it must be called before the
     * view is created.
     */
    public CameraColorSelector setAnalysisFragment(CameraAnalysisFragment analysisFragment)
    {
        this.analysisFragment = analysisFragment;
        return this;
    }
}
