/*
 * Connects the close view of a ZoomActivity to its close method.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class ZoomActivity_ViewBinding implements Unbinder {
  public ZoomActivity_ViewBinding(ZoomActivity target, View source) {
    View view;
    // findRequiredView throws, naming the close method, if the layout has no R.id.close.
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    // The debouncing listener drops rapid repeat clicks, so a quick double tap calls close once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.close();
      }
    });
  }

  /**
   * No fields are kept, so there is nothing to release.
   */
  @Override
  public void unbind() {
  }
}
