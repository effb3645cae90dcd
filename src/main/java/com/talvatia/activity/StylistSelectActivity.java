/*
 * Activity that hosts DesignerListFragment in R.id.content and hands the chosen designer back to
 * its caller as the SELECTED_DESIGNER extra with RESULT_OK. onClick also routes the home, close,
 * reconnect, Bluetooth and password-gated admin buttons.
 */
package com.talvatia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Fragment.Customer.DesignerListFragment;

public class StylistSelectActivity extends BaseConnectActivity {

	private void adjustDialogSize() {
		if (!isTablet()) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// On phones the window takes 90% of each display dimension, e.g. 1080x1920 becomes
			// 972x1728; tablets keep the layout's own size.
			int width = (int) (display.getWidth() * 0.9);
			int height = (int) (display.getHeight() * 0.9);
			
			getWindow().getAttributes().width = width;
			getWindow().getAttributes().height = height;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(-1, -1);
	}
	
	/**
	 * Finishing right after setResult delivers the designer to the caller's onActivityResult.
	 */
	public void returnSelectedDesigner(String designer) {
		Intent intent = new Intent();
		intent.putExtra("SELECTED_DESIGNER", designer);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onClick(View v) {
		DebugHelper.logClick(v);
		
		switch(v.getId()) {
		case R.id.btn_home: 
			MainActivity.context.goHome(); 
			// falls through to also close this dialog
		case R.id.btn_dialog_close:
			finish();
			break;
		
		case R.id.connect_formulator:
			DebugHelper.logClick(v);
			retrySearch();
			break;
		case R.id.connect_bluetooth:
			startActivity(new Intent(this, BluetoothActivity.class));
			break;
			
		case R.id.administration_options:
			// showAdminOptions runs only when requirePassword invokes this Runnable.
			requirePassword(new Runnable() {
				
				@Override
				public void run() {
					showAdminOptions();
				}
			});
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, so it comes straight after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stylist_selector);
		adjustDialogSize();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.content, new DesignerListFragment())
		.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerCameraListener();
	}
}
