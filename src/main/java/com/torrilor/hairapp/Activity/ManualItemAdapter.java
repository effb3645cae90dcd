/*
 * Draws each formula row of ManualActivity with its category, name and amount, and binds plus,
 * minus and remove buttons to listeners that carry the row's position. Its notify overrides keep
 * the list's scroll position across redraws. notifyDataSetChanged also switches the panel and
 * warning views.
 */
package com.torrilor.hairapp.Activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;

import org.json.JSONObject;

class ManualItemAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Back reference to the activity, used for its views, its unit toggle and formatAmount.
     */
    final ManualActivity activity;

    ManualItemAdapter(ManualActivity activity, Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View v;
        // Reuses a recycled row view when one is given and inflates a new row only otherwise.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.manual_layout_item, null);
            v = convertView;
        } else {
            v = convertView;
        }
        final JSONObject item = getItem(position);

        try {
            String str = item.getString("SELECTED_COLOR");

            Integer selectedCategory = item.getInt("SELECTED_CATEGORY");
            double selectedCapa = item.getDouble("SELECTED_CAPA");
            TextView categoryView = (TextView) v.findViewById(R.id.manual_layout_item_category);
            TextView selectedView = (TextView) v.findViewById(R.id.manual_layout_item_selected);
            final View minus = v.findViewById(R.id.manual_layout_item_minus);
            final View plus = v.findViewById(R.id.manual_layout_item_plus);
            final TextView capaView = v.findViewById(R.id.manual_layout_item_capa);
            final View remove = v.findViewById(R.id.manual_layout_item_remove);
            minus.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);

            AppLog.d("MAN", "selectedCategory : " + (selectedCategory) + ", selectedCapa : " + (selectedCapa));

            // Categories other than 0 to 2 set no label.
            switch (selectedCategory) {
                case 0: {//color
                    categoryView.setText(R.string.COLOR);
                    break;
                }
                case 1: {//developer
                    categoryView.setText(R.string.DEVELOPER);
                    break;
                }
                case 2: {//adjust
                    categoryView.setText(R.string.ADJUSTMENT);
                    break;
                }
            }
            selectedView.setText(str.toUpperCase());

            boolean ozGram = activity.mOzGramButton.isChecked();
            // Additive amounts are trimmed the same way as the total in refreshTotal. Other rows
            // show formatAmount's text untrimmed, for example "30.0 g" for 1.0 in grams.
            if (selectedCategory == 2) {

                String capaStr = activity.formatAmount(selectedCapa);
                if (capaStr.contains(".")) {

                    capaStr = capaStr.replace(" g", "");
                    capaStr = capaStr.replace(" oz", "");
                    String split[] = capaStr.split("\\.");
                    int decimals = split[1].length();
                    int kept = decimals > 3 ? 3 : decimals;
                    capaStr = split[0] + "." + split[1].substring(0, kept);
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
                // the three smallest steps are also shown as a shot count
                if (selectedCapa == 0.01667 || selectedCapa == 0.03334 || selectedCapa == 0.05) {
                    // 0.01667 times 60 is 1.0002 and 0.05 times 60 is slightly above 3; the int
                    // cast truncates each to a whole count.
                    capaStr = ((int) (selectedCapa * 60)) + " " + activity.getString(R.string.shot) + "\n" + capaStr;
                }

                capaView.setText(capaStr);
            } else {

                String capaStr = activity.formatAmount(selectedCapa);

                capaView.setText(capaStr);
            }
            // Listeners are rebuilt on every bind, so they hold this row's current position rather
            // than one left over from a recycled view.
            minus.setOnClickListener(new MinusClickListener(this, position));
            plus.setOnClickListener(new PlusClickListener(this, position));
            remove.setOnClickListener(new RemoveClickListener(this, position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Saves the first visible row and its pixel offset, redraws, and then restores them.
     */
    @Override
    public void notifyDataSetChanged() {

        int x = 0, y = 0;
        ManualActivity activity = this.activity;
        // With the list view bound, the formula panel is shown and the warning hidden; otherwise
        // the reverse.
        if (activity.mAddedListView != null) {

            x = activity.mAddedListView.getFirstVisiblePosition();
            if (activity.mAddedListView.getChildAt(0) != null) {
                y = activity.mAddedListView.getChildAt(0).getTop();
            }

            activity.mManualPanel.setVisibility(View.VISIBLE);
            activity.mManualWarning.setVisibility(View.GONE);
        } else {
            activity.mManualPanel.setVisibility(View.GONE);
            activity.mManualWarning.setVisibility(View.VISIBLE);
        }
        super.notifyDataSetChanged();
        // At the very top (first row, its top at 0), nothing needs restoring; a first row partly
        // scrolled off has a negative top.
        if (x > 0 || y != 0) {
            activity.mAddedListView.setSelectionFromTop(x, y);
        }
    }

    /**
     * Same scroll preservation for invalidation, which the plus and minus listeners and
     * refreshTotal use. It does not touch the panel or warning.
     */
    @Override
    public void notifyDataSetInvalidated() {

        int x = 0, y = 0;
        ManualActivity activity = this.activity;
        if (activity.mAddedListView != null) {
            x = activity.mAddedListView.getFirstVisiblePosition();
            if (activity.mAddedListView.getChildAt(0) != null) {
                y = activity.mAddedListView.getChildAt(0).getTop();
            }
        }
        super.notifyDataSetInvalidated();
        if (x > 0 || y != 0) {
            activity.mAddedListView.setSelectionFromTop(x, y);
        }
    }

}
