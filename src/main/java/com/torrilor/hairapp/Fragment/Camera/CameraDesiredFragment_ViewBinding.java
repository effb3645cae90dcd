/*
 * Connects CameraDesiredFragment to its inflated layout. Each of the three slot areas gets a click
 * listener that calls the matching clickColorMenu method. The slot lists are filled in a fixed
 * order, and that order sets the slot indices 0..2 that the fragment uses everywhere.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CameraDesiredFragment_ViewBinding implements Unbinder {
  public CameraDesiredFragment_ViewBinding(final CameraDesiredFragment target, View source) {
    View view;
    // findRequiredView throws when the id is missing, so every id here must exist in the layout
    // passed as source.
    view = Utils.findRequiredView(source, R.id.btn_color_choice_layout, "method 'clickColorMenu'");
    // DebouncingOnClickListener drops rapid repeat clicks, on top of the fragment's own
    // pickerAvailable check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickColorMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_color_choice_layout2, "method 'clickColorMenu2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickColorMenu2();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_color_choice_layout3, "method 'clickColorMenu3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickColorMenu3();
      }
    });
    // List position is slot index; for the swatches, color_red, color_green and color_blue are
    // slots 0, 1 and 2.
    target.colorMenus = Utils.listOf(new LinearLayout[] {
        Utils.findRequiredViewAsType(source, R.id.color_menu, "field 'colorMenus'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.color_menu2, "field 'colorMenus'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.color_menu3, "field 'colorMenus'", LinearLayout.class)
    });
    target.dyeButtons = Utils.listOf(new Button[] {
        Utils.findRequiredViewAsType(source, R.id.btn_color_choice, "field 'dyeButtons'", Button.class),
        Utils.findRequiredViewAsType(source, R.id.btn_color_choice2, "field 'dyeButtons'", Button.class),
        Utils.findRequiredViewAsType(source, R.id.btn_color_choice3, "field 'dyeButtons'", Button.class)
    });
    target.drawigButtons = Utils.listOf(new CircleImageView[] {
        Utils.findRequiredViewAsType(source, R.id.color_red, "field 'drawigButtons'", CircleImageView.class),
        Utils.findRequiredViewAsType(source, R.id.color_green, "field 'drawigButtons'", CircleImageView.class),
        Utils.findRequiredViewAsType(source, R.id.color_blue, "field 'drawigButtons'", CircleImageView.class)
    });
  }

  /**
   * Does nothing, so the fragment's fields and listeners keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
