/*
 * Performs the view lookups and click wiring declared by the annotations on
 * CameraColorHairFragment. Each required lookup fetches a view from the inflated layout by id,
 * checks its type and assigns it to the fragment field. Clickable ids get a listener that forwards
 * to the matching handler. ButterKnife.bind in onCreateView runs this constructor, so a layout
 * missing any of these ids fails at bind time rather than later inside a handler. The quoted
 * strings only name the field or method in the error message.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CameraColorHairFragment_ViewBinding implements Unbinder {
    /**
     * target and source are the fragment and its freshly inflated root. Lookups run in declaration
     * order, and the first missing or mistyped view stops binding with an exception, leaving the
     * later fields unassigned.
     */
    public CameraColorHairFragment_ViewBinding(final CameraColorHairFragment target, View source) {
        target.menuBrushImageView = Utils.findRequiredViewAsType(source, R.id.menu_brush_image, "field 'menuBrushImageView'", ImageView.class);
        target.menuBrushTextView = Utils.findRequiredViewAsType(source, R.id.menu_brush_text, "field 'menuBrushTextView'", TextView.class);
        target.menuEraseImageView = Utils.findRequiredViewAsType(source, R.id.menu_erase_image, "field 'menuEraseImageView'", ImageView.class);
        target.menuEraseTextView = Utils.findRequiredViewAsType(source, R.id.menu_erase_text, "field 'menuEraseTextView'", TextView.class);
        target.linearWidthLine = Utils.findRequiredViewAsType(source, R.id.linear_width_line, "field 'linearWidthLine'", LinearLayout.class);
        target.seekLineWidth = Utils.findRequiredViewAsType(source, R.id.width_line, "field 'seekLineWidth'", SeekBar.class);
        target.drawingMenu = Utils.findRequiredViewAsType(source, R.id.drawing_menu, "field 'drawingMenu'", LinearLayout.class);
        target.seekBarRed = Utils.findRequiredViewAsType(source, R.id.r_bar, "field 'seekBarRed'", SeekBar.class);
        target.seekBarGreen = Utils.findRequiredViewAsType(source, R.id.g_bar, "field 'seekBarGreen'", SeekBar.class);
        target.seekBarBlue = Utils.findRequiredViewAsType(source, R.id.b_bar, "field 'seekBarBlue'", SeekBar.class);
        View view;
        // One lookup serves both the field and the click handler; castView then checks that the
        // found view is a Button.
        view = Utils.findRequiredView(source, R.id.button_for_blur, "field 'mBlurButton' and method 'onBlurClick'");
        target.mBlurButton = Utils.castView(view, R.id.button_for_blur, "field 'mBlurButton'", Button.class);
        // The debouncing listener ignores further clicks until its reset runs on the main thread,
        // so a fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBlurClick(v);
            }
        });
        // Bound as a plain View, so no type check is made.
        target.mColorBalanceLayout = Utils.findRequiredView(source, R.id.color_balance_layout, "field 'mColorBalanceLayout'");
        target.mMinimumHair = Utils.findRequiredViewAsType(source, R.id.edittext_for_minimum_hair, "field 'mMinimumHair'", EditText.class);
        // All three circle ids are wired to one handler, which tells them apart by view id.
        view = Utils.findRequiredView(source, R.id.color_red, "method 'drawingButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.drawingButtonClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.color_green, "method 'drawingButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.drawingButtonClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.color_blue, "method 'drawingButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.drawingButtonClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.re_analysis, "method 'onReAnalysis'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReAnalysis(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.menu_brush, "method 'menuClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.menuClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.menu_erase, "method 'menuClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.menuClicked(v);
            }
        });
        // Each list keeps the order given in the annotation; the fragment's loops rely on index i
        // matching that order.
        target.colorMenus = Utils.listOf(
                Utils.findRequiredViewAsType(source, R.id.color_menu, "field 'colorMenus'", LinearLayout.class),
                Utils.findRequiredViewAsType(source, R.id.color_menu2, "field 'colorMenus'", LinearLayout.class),
                Utils.findRequiredViewAsType(source, R.id.color_menu3, "field 'colorMenus'", LinearLayout.class));
        target.dyeButtons = Utils.listOf(
                Utils.findRequiredViewAsType(source, R.id.btn_color_choice, "field 'dyeButtons'", Button.class),
                Utils.findRequiredViewAsType(source, R.id.btn_color_choice2, "field 'dyeButtons'", Button.class),
                Utils.findRequiredViewAsType(source, R.id.btn_color_choice3, "field 'dyeButtons'", Button.class));
        // The same three circle views wired for clicks above are collected here as well, so their
        // borders and tints can be set by index.
        target.drawigButtons = Utils.listOf(
                Utils.findRequiredViewAsType(source, R.id.color_red, "field 'drawigButtons'", CircleImageView.class),
                Utils.findRequiredViewAsType(source, R.id.color_green, "field 'drawigButtons'", CircleImageView.class),
                Utils.findRequiredViewAsType(source, R.id.color_blue, "field 'drawigButtons'", CircleImageView.class));
    }

    /**
     * Nothing is released: the fields keep their views and the listeners stay attached after
     * unbind.
     */
    @Override
    public void unbind() {
    }
}
