/*
 * Binds MainActivity's customer list, search field, no-internet layout and two radio buttons to
 * its fields. It also attaches debounced click listeners: both radio buttons call
 * onCheckboxClicked, and the add button calls addCustomerAction. Every lookup is required, so a
 * missing id or a mismatched view type throws while the constructor runs.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    View view;
    target.customerListView = Utils.findRequiredViewAsType(source, R.id.list_customer, "field 'customerListView'", ListView.class);
    // cbLast and cbAlpha both call the same handler and pass the clicked view, so
    // onCheckboxClicked must tell them apart by that view.
    view = Utils.findRequiredView(source, R.id.cb_last, "field 'cbLast' and method 'onCheckboxClicked'");
    target.cbLast = Utils.castView(view, R.id.cb_last, "field 'cbLast'", RadioButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckboxClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_alpha, "field 'cbAlpha' and method 'onCheckboxClicked'");
    target.cbAlpha = Utils.castView(view, R.id.cb_alpha, "field 'cbAlpha'", RadioButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckboxClicked(v);
      }
    });
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'searchView'", EditText.class);
    target.mNoInternetModeLayout = Utils.findRequiredViewAsType(source, R.id.no_internet_mode_layout, "field 'mNoInternetModeLayout'", ViewGroup.class);
    // The add button gets only a click listener and no field, so the activity holds no reference
    // to it.
    view = Utils.findRequiredView(source, R.id.btn_add, "method 'addCustomerAction'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addCustomerAction();
      }
    });
  }

  /**
   * Listeners and fields stay set after unbind, because this body does nothing.
   */
  @Override
  public void unbind() {
  }
}
