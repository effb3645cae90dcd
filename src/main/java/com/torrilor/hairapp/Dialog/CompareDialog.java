/*
 * Shows a before/after comparison of two bitmaps taken from CameraActivity.instance, and opens
 * ZoomActivity on whichever image is tapped. onCreateView inflates the layout, lets ButterKnife
 * attach the views and click handlers, fills both image views, then sizes the window by the device
 * check. The tapped bitmap is placed in the static selectedBitmap before ZoomActivity starts,
 * since the intent carries no extras, and onDestroy clears it.
 */
package com.torrilor.hairapp.Dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.DeviceUtils;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.ZoomActivity;

public class CompareDialog extends DialogFragment {
    @BindView(R.id.imv_before)
    ImageView imvBefore;
    @BindView(R.id.imv_after)
    ImageView imvAfter;
    DismissListener listener;
    /**
     * Static so it outlives this instance and can be read without a reference to the dialog; set
     * by the two image click handlers and reset to null in onDestroy.
     */
    public static Bitmap selectedBitmap;
    /**
     * Captured once in onCreateView so the bitmap zoomed by onAfterClick is the same one shown,
     * not a fresh frame from getMainFrameBitmap.
     */
    public Bitmap afterBitmap;
    public void startZoomActivity() {
        Intent intent = new Intent(getActivity(), ZoomActivity.class);
        startActivity(intent);
    }
    @OnClick(R.id.btn_dialog_close)
    public void close() {
        DebugHelper.logClick(getView().findViewById(R.id.btn_dialog_close));
        // listener is called without a null check, so setListener must be called before this
        // button is used; it is notified before dismiss().
        listener.onDismiss();
        dismiss();
    }
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }
    public interface DismissListener {
        void onDismiss();
    }
    @OnClick(R.id.imv_after)
    public void onAfterClick(View v) {
        DebugHelper.logClick(v);
        selectedBitmap=afterBitmap;
        startZoomActivity();
    }

    @OnClick(R.id.imv_before)
    public void onBeforeClick(View v) {
        DebugHelper.logClick(v);
        // Read again from CameraActivity at click time, unlike the after image, which uses the
        // stored afterBitmap.
        selectedBitmap = CameraActivity.instance.formulationBitmap;
        startZoomActivity();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_compare, container, false);
        ButterKnife.bind(this, v);
        imvBefore.setImageBitmap(CameraActivity.instance.formulationBitmap);
        afterBitmap = CameraActivity.instance.getMainFrameBitmap();
        imvAfter.setImageBitmap(afterBitmap);
        // Centered full-screen dialog where the device check passes, otherwise show the bottom margin view
        if (DeviceUtils.isFullScreenDevice(getActivity()) == true) {

            Dialog dialog = getDialog();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // Clears only the blur bit with a mask, leaving the window's other flags as they were.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            window.setAttributes(lp);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);


        }
        else {
            v.findViewById(R.id.btn_dialog_margin).setVisibility(View.VISIBLE);
        }

        return v;
    }
    @Override
    public void onDestroy() {
        // Drops the static reference so the bitmap is no longer reachable through this class once
        // the dialog is destroyed.
        selectedBitmap=null;
        super.onDestroy();
    }
}
