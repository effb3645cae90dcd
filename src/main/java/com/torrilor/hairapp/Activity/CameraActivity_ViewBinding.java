/*
 * Binds a CameraActivity's views to its fields, looking each one up by id under the given root
 * view, and sends clicks on the compare button to compareClicked. Butter Knife's required-view
 * helpers throw if an id is absent or the view has a different type, so the layout must contain
 * every id used here. The constructor does all the work at once, and unbind leaves it all in
 * place.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.View.DrawView;
import com.torrilor.hairapp.View.PaintView;

public class CameraActivity_ViewBinding implements Unbinder {
  public CameraActivity_ViewBinding(final CameraActivity target, View source) {
    View view;
    // The untyped lookup keeps a plain View reference, so the same view can be cast into the field
    // and also given the click listener below.
    view = Utils.findRequiredView(source, R.id.btn_compare, "field 'compareButton' and method 'compareClicked'");
    target.compareButton = Utils.castView(view, R.id.btn_compare, "field 'compareButton'", Button.class);
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, so a quick double tap runs compareClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.compareClicked();
      }
    });
    target.imvMask = Utils.findRequiredViewAsType(source, R.id.mask_frame, "field 'imvMask'", PaintView.class);
    target.effectDraw = Utils.findRequiredViewAsType(source, R.id.effect_draw, "field 'effectDraw'", DrawView.class);
    target.imvFace = Utils.findRequiredViewAsType(source, R.id.face_frame, "field 'imvFace'", ImageView.class);
    target.mainFrame = Utils.findRequiredViewAsType(source, R.id.frame_main, "field 'mainFrame'", FrameLayout.class);
    target.imvGuide = Utils.findRequiredViewAsType(source, R.id.guide_image, "field 'imvGuide'", ImageView.class);
    target.cameraFrame = Utils.findRequiredViewAsType(source, R.id.camera_frame, "field 'cameraFrame'", FrameLayout.class);
    target.maskFrameRoot = Utils.findRequiredViewAsType(source, R.id.mask_frame_root, "field 'maskFrameRoot'", FrameLayout.class);
    target.mPreLighteningLayout = Utils.findRequiredViewAsType(source, R.id.pre_lightening_layout, "field 'mPreLighteningLayout'", RelativeLayout.class);
    target.mMultipleDoNotLayout = Utils.findRequiredViewAsType(source, R.id.multiple_do_not_layout, "field 'mMultipleDoNotLayout'", RelativeLayout.class);
    target.mPreLighteningText = Utils.findRequiredViewAsType(source, R.id.pre_lightening_text, "field 'mPreLighteningText'", TextView.class);
    // The list order is fixed as red, green, blue, so code that indexes maskViews gets red at 0,
    // green at 1 and blue at 2.
    target.maskViews = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.red_mask_frame, "field 'maskViews'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.green_mask_frame, "field 'maskViews'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.blue_mask_frame, "field 'maskViews'", ImageView.class));
  }

  /**
   * Nothing is cleared or detached here, so the fields and the click listener stay in place after
   * unbind.
   */
  @Override
  public void unbind() {
  }
}
