/*
 * Runs the hair color stage of the camera flow as a two-step screen. At step 0, Next stores the
 * activity's mask and a dye count in AnalysisState, then splits the hair into layers off the UI
 * thread behind a progress dialog. When that finishes, showMaskView sets step to 1 and asks the
 * activity to advance. The hair and effect tabs swap two child fragments kept for this fragment's
 * lifetime and move the activity's shared effectDraw between mode 0 and 1. Back either returns
 * from step 1 to step 0 here, or clears the masks and leaves through the activity.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.View.DrawView;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.HairTinter;

import java.util.ArrayList;

public class CameraColorFragment extends Fragment {
	
	@BindView(R.id.tab_hair_image) ImageView tabHairImageView;
	@BindView(R.id.tab_hair_text) TextView tabHairTextView;
	@BindView(R.id.tab_effect_image) ImageView tabEffectImageView;
	@BindView(R.id.tab_effect_text) TextView tabEffectTextView;
	@BindView(R.id.next) Button nextButotn;
    @BindView(R.id.back) Button backButton;

    /**
     * step 0 means processing has not run and Next starts it. At step 1 (processing done) the
     * effect tab responds. When ANALYSIS_TYPE is 1, onCreateView sets step to 1.
     */
    public int step = 0;
	/**
	 * Both children are created once with the parent and reused on every tab switch, so each keeps
	 * its own state, such as the effect panel's cached rootView.
	 */
	CameraColorHairFragment hairFragment = new CameraColorHairFragment();;
	CameraColorEffectFragment effectFragment = new CameraColorEffectFragment();

    /**
     * Splits the hair into layers on a pool thread and publishes the list to
     * AnalysisState.splitHairArray.
     */
    public class ColorProcessTask extends AsyncTask<String, Bitmap, ArrayList<Bitmap>> {
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute only while the
         * activity is still attached.
         */
        ProgressDialog progressDialog;

        Bitmap sourceBitmap;
        public ColorProcessTask(Bitmap source, Bitmap maskMap){
            this.sourceBitmap = source;
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(String... strings) {
            ArrayList<Bitmap> resultList = null;

            // In the no-internet version the split is skipped, and the result is a single blank
            // 256 by 256 ARGB_8888 bitmap.
            if(MainActivity.context.isNoInternetVersion()){
                Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                resultList = new ArrayList<>();
                resultList.add(bitmap);
            }else{
                // Reads the dyeCount that onNextClicked stored just before execution.
                resultList = HairTinter.splitHairLayers(sourceBitmap,AnalysisState.getInstance().maskBitmap,AnalysisState.getInstance().dyeCount);
            }

            AppLog.d("FFF","resultList : "+resultList);
            return resultList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            // A null result is only logged. splitHairArray is still overwritten with null, and the
            // flow still advances.
            if(bitmaps==null){
                Log.d("result","null");
            }
            CameraActivity activity = (CameraActivity)getActivity();

            Log.v("VV","in camera color, response : "+ bitmaps);
            AnalysisState.getInstance().splitHairArray = bitmaps;
            // The screen was left or rotated while the layers were split: nothing to show.
            if(activity == null){
                return;
            }

            if(progressDialog != null){
                progressDialog.dismiss();
            }

            showMaskView();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * After processing: the step becomes 1, drawing goes back to mode 0, the compare button is
     * brought to the top, and the activity moves to its next fragment.
     */
    private void showMaskView(){
        step = 1;
        if(((CameraActivity)getActivity()).effectDraw != null){
            ((CameraActivity)getActivity()).effectDraw.mode = 0;
        }
        ((CameraActivity)getActivity()).compareButton.bringToFront();
        AppLog.log("TAB","call 3");
        ((CameraActivity) getActivity()).advanceFragment();
    }

    /**
     * Only step 0 does anything; at step 1 Next falls into the default case and is ignored.
     */
    @OnClick({R.id.next}) public void onNextClicked(){
        DebugHelper.logClick(getView().findViewById(R.id.next));
        AppLog.d("FFF","onNextClicked, step : "+step);
		switch (step) {
		case 0:
		{
			CameraActivity activity = (CameraActivity) getActivity();
			Bitmap sourceBitmap = activity.formulationBitmap;
			Bitmap maskBitmap = activity.getMaskBitmap();
			
			activity.imvMask.layerState = 0;

            AnalysisState.getInstance().maskBitmap = maskBitmap;
            // With ANALYSIS_TYPE 1 the dye count is read from COMBINATION_ZONE_COUNT, default 3;
            // any other type keeps one zone. For example, type 0 gives dyeCount 1, and type 1 with
            // nothing stored gives 3.
            int analysisType = PreferenceStore.getInt(getContext(),"ANALYSIS_TYPE",0);
            int zoneCount = 1;
            if(analysisType==1){
                zoneCount=PreferenceStore.getInt(getContext(),"COMBINATION_ZONE_COUNT",3);
            }
            AnalysisState.getInstance().dyeCount = zoneCount;
            // THREAD_POOL_EXECUTOR runs the split beside other AsyncTasks instead of queuing it
            // behind them on the serial default executor.
            new ColorProcessTask(sourceBitmap, maskBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GO"});
		}
			break;
		default:
			break;
		}
	}

    /**
     * Turns both tabs to their off icons and the unable_text color; the chosen tab is then lit in
     * the button color.
     */
    private void resetTabColors(){
        tabHairImageView.setBackgroundResource(R.drawable.ic_haircolor_off);
        tabEffectImageView.setBackgroundResource(R.drawable.ic_effecting_off);
        tabHairTextView.setTextColor(MainActivity.context.getResources().getColor(R.color.unable_text));
        tabEffectTextView.setTextColor(MainActivity.context.getResources().getColor(R.color.unable_text));
    }

    /**
     * The hair tab always responds: it stops effect drawing (mode 0) and brings the mask frame to
     * the front of its parent.
     */
    @OnClick({R.id.tab_hair, R.id.tab_effect}) public void onTabClicked(View view){
        DebugHelper.logClick(view);
        if(view.getId() == R.id.tab_hair){
            resetTabColors();
            DrawView effectDraw = CameraActivity.instance.effectDraw;
            effectDraw.mode = 0;
            CameraActivity.instance.maskFrameRoot.bringToFront();

            tabHairImageView.setBackgroundResource(R.drawable.ic_haircolor_on);
            tabHairTextView.setTextColor(MainActivity.context.getResources().getColor(R.color.button));

            showHairFragment();

        }else if(view.getId() == R.id.tab_effect){
            // The effect tab is ignored until step is 1, either after processing finished or from
            // the start when ANALYSIS_TYPE is 1. The effect layer then gets mode 1 and comes to
            // the front.
            if(step ==1){
                resetTabColors();
                DrawView effectDraw = CameraActivity.instance.effectDraw;
                effectDraw.mode = 1;
                effectDraw.bringToFront();


                tabEffectImageView.setBackgroundResource(R.drawable.ic_effecting_on);
                tabEffectTextView.setTextColor(MainActivity.context.getResources().getColor(R.color.button));

                showEffectFragment();

            }

        }
    }
    private void showEffectFragment(){
        getChildFragmentManager().beginTransaction().replace(R.id.content, effectFragment).commit();
    }
    private void showHairFragment(){
        getChildFragmentManager().beginTransaction().replace(R.id.content, hairFragment).commit();
    }

    @OnClick({R.id.back}) public void onBackClicked(){
		DebugHelper.logClick(getView().findViewById(R.id.back));
        nextButotn.setText(R.string.N_E_X_T);
		// Step 1 steps back within this screen unless ANALYSIS_TYPE is 1. In that case step 1 is
		// the starting state set by onCreateView, so back leaves through goBack.
		if(step==1 && PreferenceStore.getInt(getActivity(),"ANALYSIS_TYPE",0)!=1) {
			CameraActivity.instance.compareButton.setVisibility(View.GONE);
			step = 0;
			// Step 0 has no effect tab: the hair tab comes back before its view is refreshed.
			onTabClicked(getView().findViewById(R.id.tab_hair));
			// The replace from showHairFragment is committed asynchronously; running it now puts
			// the hair fragment in place before refreshAnalysisView is called.
			getChildFragmentManager().executePendingTransactions();
			hairFragment.refreshAnalysisView();
		}else{
			CameraActivity.instance.compareButton.setVisibility(View.GONE);
			resetMasks();
			((CameraActivity)getActivity()).goBack();
		}
	}
	
	/**
	 * Reads hairFragment.linearWidthLine directly, so the hair fragment's view must already exist.
	 * maskViews must hold at least three entries.
	 */
	public void resetMasks() {
	    hairFragment.linearWidthLine.setVisibility(View.VISIBLE);
	    step = 0;
		for (int i=0; i<3; i++) {
			CameraActivity.instance.maskViews.get(i).setImageBitmap(null);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_camera_color, container, false);
		ButterKnife.bind(this, view);

		// For ANALYSIS_TYPE 1 the screen starts at step 1, so the effect tab works at once and
		// Next does nothing.
		if(PreferenceStore.getInt(getActivity(),"ANALYSIS_TYPE",0)==1){
			step = 1;
		}
		
		// A new view always opens on the hair panel, whatever the step is.
		showHairFragment();
		
		return view;
	}

    /**
     * Runs on each start, so the mask view's touch setting goes back to 1 whenever this screen
     * returns.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	((CameraActivity)getActivity()).imvMask.setTouchAble(1);
    }
}
