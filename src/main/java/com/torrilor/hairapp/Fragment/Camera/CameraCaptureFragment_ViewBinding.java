/*
 * Wires the capture fragment's three buttons to its click methods through ButterKnife's debouncing
 * listeners. findRequiredView throws if the layout lacks any of the ids, so a missing button fails
 * at bind time rather than at click time.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CameraCaptureFragment_ViewBinding implements Unbinder {
  /**
   * Empty because no target fields are set; only listeners on views of source.
   */
  @Override
  public void unbind() {

  }

  public CameraCaptureFragment_ViewBinding(final CameraCaptureFragment target, View source) {
    View view; 

    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() { 
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });

    view = Utils.findRequiredView(source, R.id.btn_capture, "method 'onCapture'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCapture();
      }
    });
    
    view = Utils.findRequiredView(source, R.id.btn_reverse, "method 'onReverse'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReverse();
      }
    });
  }
}
