/*
 * Binds the effect fragment's views and clicks. The color circle and width seek bar go into
 * fields. The three lighting entries and the two highlight entries each get a debouncing listener
 * that passes the clicked view to a shared handler, and the color choice button calls
 * btnColorChoice. The four view lists are built in a fixed id order that the fragment's handlers
 * index into, so reordering ids here changes which icon each index lights.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CameraColorEffectFragment_ViewBinding implements Unbinder {

  /**
   * Empty, so calling it leaves every field and listener in place.
   */
  @Override
  public void unbind() {

  }
  
  public CameraColorEffectFragment_ViewBinding(final CameraColorEffectFragment target, View source) {
    View view;
    // findRequiredViewAsType looks the view up and checks its type, throwing if the id is missing
    // or the view is not a CircleImageView or SeekBar.
    target.circleImageView = Utils.findRequiredViewAsType(source, R.id.color_select, "field 'circleImageView'", CircleImageView.class);
    target .seekLineWidth = Utils.findRequiredViewAsType(source, R.id.width_line, "field 'seekLineWidth'", SeekBar.class);

    // Natural, glow and fluo share onLightingClicked and are told apart only by v.getId(), so the
    // clicked view must be passed, not the source root.
    view = Utils.findRequiredView(source, R.id.menu_natural, "method 'onLightingClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() { 
      @Override
      public void doClick(View v) {
        target.onLightingClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.menu_glow, "method 'onLightingClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLightingClicked(v);
      }
    });
    
    view = Utils.findRequiredView(source, R.id.menu_fluo, "method 'onLightingClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLightingClicked(v);
      }
    });
    
    // Brush and erase share onHighlightClicked and are also told apart by the view's id.
    view = Utils.findRequiredView(source, R.id.menu_brush, "method 'onHighlightClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() { 
      @Override
      public void doClick(View v) {
        target.onHighlightClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.menu_erase, "method 'onHighlightClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHighlightClicked(v);
      }
    });
    
    view = Utils.findRequiredView(source, R.id.btn_color_choice, "method 'btnColorChoice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnColorChoice();
      }
    });
    
    // The order natural, glow, fluo must match lightingOnIcons and lightingOffIcons, because the
    // reset loop pairs them by index.
    target.lightingImageViews = Utils.listOf(
    		Utils.findRequiredViewAsType(source, R.id.menu_natural_image, "field 'lightingImageViews'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_glow_image, "field 'lightingImageViews'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_fluo_image, "field 'lightingImageViews'", ImageView.class));
    
    target.lightingTextViews = Utils.listOf(
    		Utils.findRequiredViewAsType(source, R.id.menu_natural_text, "field 'lightingTextViews'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_glow_text, "field 'lightingTextViews'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_fluo_text, "field 'lightingTextViews'", TextView.class));
    
    // Brush then erase, matching highlightOnIcons and highlightOffIcons by index.
    target.highlightImageViews = Utils.listOf(
    		Utils.findRequiredViewAsType(source, R.id.menu_brush_image, "field 'highlightImageViews'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_erase_image, "field 'highlightImageViews'", ImageView.class));

    target.highlightTextViews = Utils.listOf(
    		Utils.findRequiredViewAsType(source, R.id.menu_brush_text, "field 'highlightTextViews'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.menu_erase_text, "field 'highlightTextViews'", TextView.class));
  }
}
