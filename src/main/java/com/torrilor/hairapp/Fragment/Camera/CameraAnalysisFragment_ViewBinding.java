/*
 * Fills the fragment's three swatch lists from an inflated view. It looks up nine IDs as
 * CircleImageView, three per zone in layout order, and each lookup fails with a message naming the
 * field if its view is absent. ButterKnife.bind in onCreateView finds this class by name; unbind
 * does nothing, so the lists stay set.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CameraAnalysisFragment_ViewBinding implements Unbinder {
  public CameraAnalysisFragment_ViewBinding(CameraAnalysisFragment target, View source) {
    // List order sets the slot order, so slot 0 is the first ID of each group.
    target.imvZone1Colors = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color, "field 'imvZone1Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color2, "field 'imvZone1Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color3, "field 'imvZone1Colors'", CircleImageView.class));
    target.imvZone2Colors = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color4, "field 'imvZone2Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color5, "field 'imvZone2Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color6, "field 'imvZone2Colors'", CircleImageView.class));
    target.imvZone3Colors = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color7, "field 'imvZone3Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color8, "field 'imvZone3Colors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color9, "field 'imvZone3Colors'", CircleImageView.class));
  }

  @Override
  public void unbind() {
  }
}
