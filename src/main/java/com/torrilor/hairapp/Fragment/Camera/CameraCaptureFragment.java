/*
 * Holds the capture screen's buttons. Capture and camera switch go to the shared
 * CameraFramgent.instance, and back closes the host activity. The activity's tv_adjust_face hint
 * is shown while this fragment is resumed and hidden when it pauses.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.debug.DebugHelper;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;

public class CameraCaptureFragment extends Fragment{

	
	/**
	 * Capture is handed to the static CameraFramgent.instance, so that instance must already be
	 * set. Unlike the other two buttons, this click is not logged.
	 */
	@OnClick({R.id.btn_capture}) public void onCapture(){
		CameraFramgent.instance.takePicture();
	}
	
	@OnClick({R.id.btn_back}) public void onBack(){
		DebugHelper.logClick(getView().findViewById(R.id.btn_back));
		getActivity().finish();
	}
	
	@OnClick({R.id.btn_reverse}) public void onReverse(){
		DebugHelper.logClick(getView().findViewById(R.id.btn_reverse));
		CameraFramgent.instance.switchCamera();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_camera_capture, container, false);
		ButterKnife.bind(this, view);
		
		// In machine mode the reverse button is taken out of the layout (GONE), so onReverse
		// cannot be reached by a click.
		if(MainActivity.context.isMachineMode()){
			view.findViewById(R.id.btn_reverse).setVisibility(View.GONE);
		}
		
		return view;
	}

	
	/**
	 * Both onPause and onResume cast the host to CameraActivity, so the fragment must be attached
	 * to that activity or the cast throws.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		((CameraActivity)getActivity()).findViewById(R.id.tv_adjust_face).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((CameraActivity)getActivity()).findViewById(R.id.tv_adjust_face).setVisibility(View.VISIBLE);
	}
}
