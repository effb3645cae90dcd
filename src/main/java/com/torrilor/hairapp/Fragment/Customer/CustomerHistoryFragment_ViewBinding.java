/*
 * Binds a CustomerHistoryFragment to its layout by looking up each id in source, assigning the
 * view to the fragment field for that role, and hooking the profile-edit and history rows to the
 * fragment's click methods. Because findRequiredView and findRequiredViewAsType are used
 * throughout, an id absent from source or a view of another class makes the constructor throw. The
 * fragment has to declare fields and methods with these exact names, reachable from this package.
 * unbind changes nothing.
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

public class CustomerHistoryFragment_ViewBinding implements Unbinder {
    public CustomerHistoryFragment_ViewBinding(final CustomerHistoryFragment fragment, View source) {
        fragment.phoneLayout = Utils.findRequiredView(source, R.id.phone_layout, "field 'phoneLayout'");
        fragment.genderLayout = Utils.findRequiredView(source, R.id.gender_layout, "field 'genderLayout'");
        fragment.imvHair = Utils.findRequiredViewAsType(source, R.id.imv_hair, "field 'imvHair'", ImageView.class);
        fragment.imvCustomer = Utils.findRequiredViewAsType(source, R.id.imv_customer, "field 'imvCustomer'", ImageView.class);
        fragment.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        fragment.tvGender = Utils.findRequiredViewAsType(source, R.id.tv_gender, "field 'tvGender'", TextView.class);
        fragment.tvPhone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tvPhone'", TextView.class);

        // view is reused for the two clickable rows, first lin_profile_edit and then lin_history,
        // and each one is stored in its field before its listener is set.
        View view = Utils.findRequiredView(source, R.id.lin_profile_edit, "field 'linProfileEdit' and method 'editProfileClicked'");
        fragment.linProfileEdit = view;
        // The debouncing listener ignores a second click that comes before it re-enables, so a
        // fast double tap gives one editProfileClicked call; the same holds for historyClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                fragment.editProfileClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.lin_history, "field 'linHistory' and method 'historyClicked'");
        fragment.linHistory = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                fragment.historyClicked();
            }
        });

        fragment.histroyLayout = Utils.findRequiredView(source, R.id.history_layout, "field 'histroyLayout'");
        fragment.editLayout = Utils.findRequiredView(source, R.id.edit_layout, "field 'editLayout'");
        fragment.listView = Utils.findRequiredViewAsType(source, R.id.horizontal_list_view, "field 'listView'", HorizontalListView.class);
        fragment.histroyEditTabLayout = Utils.findRequiredView(source, R.id.customer_history_edit_tab_layout, "field 'histroyEditTabLayout'");
        fragment.linHistoryAdd = Utils.findRequiredView(source, R.id.item_history_add, "field 'linHistoryAdd'");
        // Utils.listOf keeps array order, so tabTexts.get(1) is tv_tab2 and tabBars.get(1) is
        // tab_bar2.
        fragment.tabTexts = Utils.listOf(new TextView[]{
                Utils.findRequiredViewAsType(source, R.id.tv_tab, "field 'tabTexts'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.tv_tab2, "field 'tabTexts'", TextView.class),
        });
        fragment.tabBars = Utils.listOf(new View[]{
                Utils.findRequiredView(source, R.id.tab_bar, "field 'tabBars'"),
                Utils.findRequiredView(source, R.id.tab_bar2, "field 'tabBars'"),
        });
    }

    @Override
    public void unbind() {
    }
}
