/*
 * Mirror of MinusClickListener: steps a row's amount up to the next value in the same tables and
 * refreshes the list and the total. Colours stop at 3.0, developers at 6.0 and additives at 1.0.
 * An amount at the top, or not in the table, is written back unchanged.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;
import android.widget.ArrayAdapter;

import app.debug.DebugHelper;

import com.torrilor.hairapp.util.AppLog;

import org.json.JSONObject;

class PlusClickListener implements View.OnClickListener {

    final ManualItemAdapter itemAdapter;

    /**
     * Row index captured when the row view was bound.
     */
    final int position;

    PlusClickListener(ManualItemAdapter itemAdapter, int position) {
        this.itemAdapter = itemAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DebugHelper.logClick(v);
        try {
            ArrayAdapter adapter = ((ArrayAdapter) itemAdapter.activity.mAddedListView.getAdapter());
            JSONObject item = itemAdapter.getItem(position);
            double value = item.getDouble("SELECTED_CAPA");
            int category = item.getInt("SELECTED_CATEGORY");
            AppLog.d("MAN", "plus, item : " + (item.toString(4)));
            switch (category) {
                case 0: {//color
                    // Each branch adds 0.5 to a half step, so 2.5 becomes 3.0; at 3.0 no branch
                    // matches. Halves are exact in binary, so the results still equal the literals
                    // the minus table checks.
                    if (value == 0.5) {
                        value += 0.5;
                    } else if (value == 1.0) {
                        value += 0.5;
                    } else if (value == 1.5) {
                        value += 0.5;
                    } else if (value == 2.0) {
                        value += 0.5;
                    } else if (value == 2.5) {
                        value += 0.5;
                    }
                    item.put("SELECTED_CAPA", value);
                    break;
                }
                case 1: {//developer

                    if (value == 0.5) {
                        value += 0.5;
                    } else if (value == 1.0) {
                        value += 0.5;
                    } else if (value == 1.5) {
                        value += 0.5;
                    } else if (value == 2.0) {
                        value += 0.5;
                    } else if (value == 2.5) {
                        value += 0.5;
                    } else if (value == 3.0) {
                        value += 0.5;
                    } else if (value == 3.5) {
                        value += 0.5;
                    } else if (value == 4.0) {
                        value += 0.5;
                    } else if (value == 4.5) {
                        value += 0.5;
                    } else if (value == 5.0) {
                        value += 0.5;
                    } else if (value == 5.5) {
                        value += 0.5;
                    }
                    item.put("SELECTED_CAPA", value);
                    break;
                }
                case 2: {//adjust

                    String colorName = item.getString("SELECTED_COLOR");
                    if(colorName.compareToIgnoreCase("ORANGE") == 0)
                    {

                        if (value == 0.125) {
                            value = 0.25;
                        } else if (value == 0.25) {
                            value = 0.5;
                        } else if (value == 0.5) {
                            value = 0.75;
                        } else if (value == 0.75) {
                            value = 1.0;
                        }
                    }
                    else {
                        // 0.01667, 0.03334 and 0.05 are the one-, two- and three-shot steps that
                        // getView labels. After them the steps join orange's table at 0.125.
                        if (value == 0.01667) {
                            value = 0.03334;
                        } else if (value == 0.03334) {
                            value = 0.05;
                        } else if (value == 0.05) {
                            value = 0.125;
                        } else if (value == 0.125) {
                            value = 0.25;
                        } else if (value == 0.25) {
                            value = 0.5;
                        } else if (value == 0.5) {
                            value = 0.75;
                        } else if (value == 0.75) {
                            value = 1.0;
                        }
                    }
                    item.put("SELECTED_CAPA", value);
                    break;
                }
            }
            // The list redraws first, then the total follows the new amount.
            adapter.notifyDataSetInvalidated();
            itemAdapter.activity.refreshTotal();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
