/*
 * Connects RegisterTermFragment's annotated fields and methods to its layout: it looks up the
 * checkbox and Next view, attaches debounced click listeners for next and cancel, and a long-click
 * listener for snooze.
 */
package com.torrilor.hairapp.Fragment.Register;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class RegisterTermFragment_ViewBinding implements Unbinder {
    /**
     * Each required view that is missing from source fails with the field or method name given in
     * the message.
     */
    public RegisterTermFragment_ViewBinding(final RegisterTermFragment target, View source) {
        target.cbAll = Utils.findRequiredViewAsType(source, R.id.cb_all, "field 'cbAll'", CheckBox.class);
        View view = Utils.findRequiredView(source, R.id.btn_next, "field 'nextBtn' and method 'next'");
        target.nextBtn = Utils.castView(view, R.id.btn_next, "field 'nextBtn'", TextView.class);
        // Debouncing drops repeated quick clicks, so one tap triggers at most one next or cancel
        // call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.next();
            }
        });
        Utils.findRequiredView(source, R.id.btn_cancel, "method 'cancel'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancel();
            }
        });
        Utils.findRequiredView(source, R.id.legal_information_title, "method 'snooze'").setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes on snooze's result, so the long press counts as handled whenever snooze
                // returns true.
                return target.snooze();
            }
        });
    }
    @Override
    public void unbind() {}
}
