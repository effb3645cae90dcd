/*
 * Wires a CustomerHistoryFragmentSingle to the views inside source. It looks up each id, stores
 * the view in the matching field, and attaches click handlers that call editProfileClicked and
 * historyClicked. Every lookup is a required one, so the constructor throws if source lacks an id
 * or a view has the wrong class, and fields assigned before the failing id stay set. The
 * constructor does all the work, and unbind leaves the fields holding their views.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.View.HorizontalListView;

public class CustomerHistoryFragmentSingle_ViewBinding implements Unbinder {
    public CustomerHistoryFragmentSingle_ViewBinding(final CustomerHistoryFragmentSingle target, View source) {
        target.phoneLayout = Utils.findRequiredView(source, R.id.phone_layout, "field 'phoneLayout'");
        target.genderLayout = Utils.findRequiredView(source, R.id.gender_layout, "field 'genderLayout'");
        target.imvHair = Utils.findRequiredViewAsType(source, R.id.imv_hair, "field 'imvHair'", ImageView.class);
        target.imvCustomer = Utils.findRequiredViewAsType(source, R.id.imv_customer, "field 'imvCustomer'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        target.tvGender = Utils.findRequiredViewAsType(source, R.id.tv_gender, "field 'tvGender'", TextView.class);
        target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tvPhone'", TextView.class);
        // One lookup serves both the field and the click method, and the description names both so
        // that a missing id reports each of them.
        View view = Utils.findRequiredView(source, R.id.lin_profile_edit, "field 'linProfileEdit' and method 'editProfileClicked'");
        target.linProfileEdit = view;
        // DebouncingOnClickListener drops a repeat click that arrives before it re-enables, so a
        // fast double tap calls editProfileClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.editProfileClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.lin_history, "field 'linHistory' and method 'historyClicked'");
        target.linHistory = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.historyClicked();
            }
        });
        target.histroyLayout = Utils.findRequiredView(source, R.id.history_layout, "field 'histroyLayout'");
        target.editLayout = Utils.findRequiredView(source, R.id.edit_layout, "field 'editLayout'");
        target.listView = Utils.findRequiredViewAsType(source, R.id.horizontal_list_view, "field 'listView'", HorizontalListView.class);
        target.histroyEditTabLayout = Utils.findRequiredView(source, R.id.customer_history_edit_tab_layout, "field 'histroyEditTabLayout'");
        target.linHistoryAdd = Utils.findRequiredView(source, R.id.item_history_add, "field 'linHistoryAdd'");
        // The array order sets the list order: tv_tab is index 0 and tv_tab2 index 1, and the tab
        // bars follow the same pattern.
        target.tabTexts = Utils.listOf(new TextView[]{
                Utils.findRequiredViewAsType(source, R.id.tv_tab, "field 'tabTexts'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.tv_tab2, "field 'tabTexts'", TextView.class),
        });
        target.tabBars = Utils.listOf(new View[]{
                Utils.findRequiredView(source, R.id.tab_bar, "field 'tabBars'"),
                Utils.findRequiredView(source, R.id.tab_bar2, "field 'tabBars'"),
        });
    }

    @Override
    public void unbind() {
    }
}
