/*
 * Binds the two container fields and routes clicks on the close and next views to target.close and
 * target.onNext through ButterKnife debouncing listeners, which ignore rapid repeat clicks. The
 * findRequired lookups throw if a view is missing from the layout. unbind does nothing, so the
 * fields and listeners stay set after it is called.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CameraColorSelector_ViewBinding implements Unbinder {
  public CameraColorSelector_ViewBinding(final CameraColorSelector target, View source) {
    target.mSelectedContainer = Utils.findRequiredViewAsType(source, R.id.selected_layout_container, "field 'mSelectedContainer'", FrameLayout.class);
    target.mDesiredContainer = Utils.findRequiredViewAsType(source, R.id.desired_layout_container, "field 'mDesiredContainer'", FrameLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNext();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
