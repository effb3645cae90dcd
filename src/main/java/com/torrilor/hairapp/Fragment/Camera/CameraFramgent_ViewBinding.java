/*
 * Wires three views from an inflated layout into a CameraFramgent's fields using Butter Knife's
 * required-view lookup, so a missing or wrongly typed view fails when binding rather than on later
 * use.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lghnh.colorformulator.R;

public class CameraFramgent_ViewBinding implements Unbinder {

    public CameraFramgent_ViewBinding(CameraFramgent target, View source) {
        // The quoted text names the field in the exception thrown if the id is absent.
        target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera_preview, "field 'mCameraView'", SurfaceView.class);
        target.overlayView = Utils.findRequiredViewAsType(source, R.id.overlay, "field 'overlayView'", RelativeLayout.class);
        target.mPreviewCover = Utils.findRequiredViewAsType(source, R.id.camera_pewview_cover, "field 'mPreviewCover'", ViewGroup.class);
    }

    // No reference to the target is kept, so there is nothing to release.
    @Override
    public void unbind() {
    }
}
