/*
 * Shows the bitmap held in CompareDialog's static selectedBitmap in a zoomable view, with a close
 * button that ends the activity.
 */
package com.torrilor.hairapp.Activity;

import android.os.Bundle;
import android.util.Log;

import app.debug.DebugHelper;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvatia.activity.DeviceUtils;
import com.jsibbold.zoomage.ZoomageView;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Dialog.CompareDialog;

public class ZoomActivity extends DeviceUtils {



    /**
     * Wired to R.id.close by the generated binding, as this annotation names it.
     */
    @OnClick(R.id.close)
    public void close(){
        DebugHelper.logClick(findViewById(R.id.close));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        // Butter Knife connects the close button here through ZoomActivity_ViewBinding.
        ButterKnife.bind(this);


        ZoomageView myZoomageView;

        myZoomageView = (ZoomageView) findViewById(R.id.myZoomageView);
        // selectedBitmap must be set before this activity starts, because its width is read here
        // for the log line.
        Log.d("bitmap", ""+ CompareDialog.selectedBitmap.getWidth());
        myZoomageView.setImageBitmap(CompareDialog.selectedBitmap);
    }
}
