/*
 * Steps one row's amount down to the next smaller value in a fixed table for its category, then
 * redraws the list and the total. Colours go down to 0.5 in steps of 0.5, and developers do the
 * same from 6.0. Additives go through 1.0, 0.75, 0.5, 0.25 and 0.125; non-orange additives
 * continue to 0.05, 0.03334 and 0.01667.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;
import android.widget.ArrayAdapter;

import app.debug.DebugHelper;

import com.torrilor.hairapp.util.AppLog;

import org.json.JSONObject;

class MinusClickListener implements View.OnClickListener {

    final ManualItemAdapter itemAdapter;

    /**
     * Row index captured when the row view was bound.
     */
    final int position;

    MinusClickListener(ManualItemAdapter itemAdapter, int position) {
        this.itemAdapter = itemAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DebugHelper.logClick(v);
        try {
            ArrayAdapter adapter = ((ArrayAdapter) itemAdapter.activity.mAddedListView.getAdapter());
            JSONObject item = itemAdapter.getItem(position);
            AppLog.d("MAN", "minus, item : " + (item.toString(4)));
            double value = item.getDouble("SELECTED_CAPA");
            int category = item.getInt("SELECTED_CATEGORY");
            switch (category) {
                case 0: {//color
                    // Exact double comparisons work because every stored amount is one of these
                    // literals or a Double.parseDouble of its own Double.toString text. Any other
                    // value, and the smallest step, are written back unchanged.
                    if (value == 1.0) {
                        value = 0.5;
                    } else if (value == 1.5) {
                        value = 1.0;
                    } else if (value == 2) {
                        value = 1.5;
                    } else if (value == 2.5) {
                        value = 2.0;
                    } else if (value == 3) {
                        value = 2.5;
                    }
                    item.put("SELECTED_CAPA", value);
                    break;
                }
                case 1: {//developer
                    if (value == 1.0) {
                        // A developer named "7 Volume 2%" stops at 1.0. The break skips the write,
                        // so the amount stays as it was.
                        if (item.getString("SELECTED_COLOR").equals("7 Volume 2%")) {
                            break;
                        }
                        value = 0.5;
                    } else if (value == 1.5) {
                        value = 1.0;
                    } else if (value == 2) {
                        value = 1.5;
                    } else if (value == 2.5) {
                        value = 2.0;
                    } else if (value == 3) {
                        value = 2.5;
                    } else if (value == 3.5) {
                        value = 3;
                    } else if (value == 4.0) {
                        value = 3.5;
                    } else if (value == 4.5) {
                        value = 4.0;
                    } else if (value == 5.0) {
                        value = 4.5;
                    } else if (value == 5.5) {
                        value = 5.0;
                    } else if (value == 6.0) {
                        value = 5.5;
                    }
                    item.put("SELECTED_CAPA", value);
                    break;
                }
                case 2: {//adjust
                    String colorName = item.getString("SELECTED_COLOR");
                    // Orange stops at 0.125, its smallest step.
                    if(colorName.compareToIgnoreCase("ORANGE") == 0)
                    {
                        if (value == 1.0) {
                            value = 0.75;
                        } else if (value == 0.75) {
                            value = 0.5;
                        } else if (value == 0.5) {
                            value = 0.25;
                        } else if (value == 0.25) {
                            value = 0.125;
                        }
                    }
                    else
                    {
                        if (value == 1.0) {
                            value = 0.75;
                        } else if (value == 0.75) {
                            value = 0.5;
                        } else if (value == 0.5) {
                            value = 0.25;
                        } else if (value == 0.25) {
                            value = 0.125;
                        } else if (value == 0.125) {
                            value = 0.05;
                        } else if (value == 0.05) {
                            value = 0.03334;
                        } else if (value == 0.03334) {
                            value = 0.01667;
                        }
                    }

                    item.put("SELECTED_CAPA", value);
                    break;
                }
            }
            // Invalidation redraws the rows, and refreshTotal then updates the total and redraws
            // them again.
            adapter.notifyDataSetInvalidated();
            itemAdapter.activity.refreshTotal();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
