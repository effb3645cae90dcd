/*
 * Wires CameraFormulationFragment's views from a root view using ButterKnife helpers. The next and
 * back views call complete and back through debouncing click listeners, and the three color image
 * views are gathered into imvColorList. unbind has an empty body, so the listeners and the list
 * stay in place after unbinding.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CameraFormulationFragment_ViewBinding implements Unbinder {

    public CameraFormulationFragment_ViewBinding(final CameraFormulationFragment target, View source) {
        View view;
        // The description string is what ButterKnife reports if this id is missing from source,
        // naming the method that needed it.
        view = Utils.findRequiredView(source, R.id.next, "method 'complete'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.complete();
            }
        });
        view = Utils.findRequiredView(source, R.id.back, "method 'back'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        // The list order is red, green, blue, so index 0 is the red view and index 2 the blue one.
        target.imvColorList = Utils.listOf(new ImageView[]{Utils.findRequiredViewAsType(source, R.id.color_red, "field 'imvColorList'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.color_green, "field 'imvColorList'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.color_blue, "field 'imvColorList'", ImageView.class)});
    }

    @Override
    public void unbind() {
    }
}
