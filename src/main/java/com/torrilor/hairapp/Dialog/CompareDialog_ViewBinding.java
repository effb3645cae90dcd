/*
 * Connects CompareDialog to its inflated layout: each view is looked up by id, the two image views
 * are cast into the dialog's fields, and all three get click listeners that forward to the
 * dialog's handler methods.
 */
package com.torrilor.hairapp.Dialog;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CompareDialog_ViewBinding implements Unbinder {
  public CompareDialog_ViewBinding(final CompareDialog target, View source) {

    View view;
    // The description string only feeds the error raised when the id is absent from the layout or
    // the view has the wrong type.
    view = Utils.findRequiredView(source, R.id.imv_before, "field 'imvBefore' and method 'onBeforeClick'");
    target.imvBefore = Utils.castView(view, R.id.imv_before, "field 'imvBefore'", ImageView.class);
    // The debouncing listener ignores clicks arriving in quick succession, so a double tap does
    // not start ZoomActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBeforeClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imv_after, "field 'imvAfter' and method 'onAfterClick'");
    target.imvAfter = Utils.castView(view, R.id.imv_after, "field 'imvAfter'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAfterClick(v);
      }
    });
    // The close button is neither cast nor stored, because the dialog only needs its click.
    view = Utils.findRequiredView(source, R.id.btn_dialog_close, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
