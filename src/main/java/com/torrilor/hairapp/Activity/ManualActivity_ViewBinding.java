/*
 * Binds ManualActivity's views to its fields by id and attaches no listeners, so the activity must
 * set up any click handling itself. Some fields take a cast to a widget type, while the add
 * buttons, back, next, panel and warning stay plain Views. Any missing id throws when the
 * constructor runs.
 */
package com.torrilor.hairapp.Activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class ManualActivity_ViewBinding implements Unbinder {
  public ManualActivity_ViewBinding(ManualActivity target, View source) {
    target.mExceededView = Utils.findRequiredViewAsType(source, R.id.exceeded_oz_max, "field 'mExceededView'", TextView.class);
    target.mBtnHome = Utils.findRequiredViewAsType(source, R.id.btn_home, "field 'mBtnHome'", ImageView.class);
    target.mOzGramButton = Utils.findRequiredViewAsType(source, R.id.tb_oz_gram, "field 'mOzGramButton'", ToggleButton.class);
    // These lookups do no type cast, so the layout may use any View subclass for these ids.
    target.mAddColor = Utils.findRequiredView(source, R.id.manual_add_color, "field 'mAddColor'");
    target.mAddTrending = Utils.findRequiredView(source, R.id.manual_add_trending, "field 'mAddTrending'");
    target.mAddDeveloper = Utils.findRequiredView(source, R.id.manual_add_developer, "field 'mAddDeveloper'");
    target.mAddedListView = Utils.findRequiredViewAsType(source, R.id.manual_added_list, "field 'mAddedListView'", ListView.class);
    target.mBack = Utils.findRequiredView(source, R.id.back, "field 'mBack'");
    target.mSubmit = Utils.findRequiredView(source, R.id.next, "field 'mSubmit'");
    target.mFrameLayout = Utils.findRequiredViewAsType(source, R.id.fragments, "field 'mFrameLayout'", FrameLayout.class);
    target.mManualPanel = Utils.findRequiredView(source, R.id.manual_add_panel, "field 'mManualPanel'");
    target.mManualWarning = Utils.findRequiredView(source, R.id.manual_add_judgement_warning, "field 'mManualWarning'");
  }

  /**
   * An empty unbind leaves every bound field pointing at its view.
   */
  @Override
  public void unbind() {
  }
}
