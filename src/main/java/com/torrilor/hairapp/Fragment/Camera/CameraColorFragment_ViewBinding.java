/*
 * Binds the color fragment's tab icons and labels, its Next and Back buttons, and the two tab
 * areas. Each clickable view gets a debouncing click listener. Next and Back are each looked up
 * once, then both stored in a field and wired to a handler.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CameraColorFragment_ViewBinding  implements Unbinder {
  /**
   * Empty, so calling it leaves every field and listener set.
   */
  @Override
  public void unbind() {

  }

  public CameraColorFragment_ViewBinding(final CameraColorFragment target, View source) {
    View view; 

    target.tabHairImageView = Utils.findRequiredViewAsType(source, R.id.tab_hair_image, "field 'tabHairImageView'", ImageView.class);
    target.tabHairTextView = Utils.findRequiredViewAsType(source, R.id.tab_hair_text, "field 'tabHairTextView'", TextView.class);
    target.tabEffectImageView = Utils.findRequiredViewAsType(source, R.id.tab_effect_image, "field 'tabEffectImageView'", ImageView.class);
    target.tabEffectTextView = Utils.findRequiredViewAsType(source, R.id.tab_effect_text, "field 'tabEffectTextView'", TextView.class);
    
    // castView checks that the view found for next is a Button before storing it; the same view
    // then gets the click listener.
    view = Utils.findRequiredView(source, R.id.next, "field 'nextButotn' and method 'onNextClicked'");
    target.nextButotn = Utils.castView(view, R.id.next, "field 'nextButotn'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "field 'backButton' and method 'onBackClicked'");
    target.backButton = Utils.castView(view, R.id.back, "field 'backButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClicked();
      }
    });

    // Both tabs call onTabClicked with the clicked view, which uses getId to choose between hair
    // and effect.
    view = Utils.findRequiredView(source, R.id.tab_hair, "method 'onTabClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    
    view = Utils.findRequiredView(source, R.id.tab_effect, "method 'onTabClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
  }
}
