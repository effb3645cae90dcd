/*
 * Holds the views of a single-customer history screen: profile, phone and gender rows, hair and
 * customer images, a horizontal history list, an add item and a two-tab header.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.View.HorizontalListView;
import com.torrilor.hairapp.adapter.HistoryAdapter;

import java.util.List;

public class CustomerHistoryFragmentSingle extends Fragment implements HistoryAdapter.OnDeleteListener {
    @BindView(R.id.phone_layout)
    View phoneLayout;
    @BindView(R.id.gender_layout)
    View genderLayout;

    @BindView(R.id.imv_hair)
    ImageView imvHair;
    @BindView(R.id.imv_customer)
    ImageView imvCustomer;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_gender)
    TextView tvGender;
    @BindView(R.id.tv_phone)
    TextView tvPhone;

    @BindView(R.id.lin_profile_edit)
    View linProfileEdit;

    @OnClick(R.id.lin_profile_edit)
    public void editProfileClicked() {
        throw null;
    }

    @BindView(R.id.lin_history)
    View linHistory;

    @OnClick(R.id.lin_history)
    public void historyClicked() {
        throw null;
    }

    @Override
    public void onDeleteConfirmed(int position) {
        throw null;
    }

    @BindView(R.id.history_layout)
    View histroyLayout;
    @BindView(R.id.edit_layout)
    View editLayout;
    @BindView(R.id.horizontal_list_view)
    HorizontalListView listView;

    @BindView(R.id.customer_history_edit_tab_layout)
    View histroyEditTabLayout;
    @BindView(R.id.item_history_add)
    View linHistoryAdd;

    /**
     * Both lists keep the order of the ids in their annotations: tv_tab then tv_tab2, and tab_bar
     * then tab_bar2.
     */
    @BindViews({R.id.tv_tab, R.id.tv_tab2})
    List<TextView> tabTexts;

    @BindViews({R.id.tab_bar, R.id.tab_bar2})
    List<View> tabBars;
}
