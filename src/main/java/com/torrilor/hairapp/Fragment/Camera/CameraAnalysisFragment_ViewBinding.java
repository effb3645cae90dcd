package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Each list holds three required views in id order. List position is the circle slot index that
 * clickCounts uses.
 */
public class CameraAnalysisFragment_ViewBinding implements Unbinder {
  public CameraAnalysisFragment_ViewBinding(CameraAnalysisFragment target, View source) {
    target.imvColors = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color, "field 'imvColors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color2, "field 'imvColors'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color3, "field 'imvColors'", CircleImageView.class));
    target.imvColors2 = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color4, "field 'imvColors2'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color5, "field 'imvColors2'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color6, "field 'imvColors2'", CircleImageView.class));
    target.imvColors3 = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.imv_color7, "field 'imvColors3'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color8, "field 'imvColors3'", CircleImageView.class), Utils.findRequiredViewAsType(source, R.id.imv_color9, "field 'imvColors3'", CircleImageView.class));
  }

  /**
   * Does nothing, so the bound lists keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
