/*
 * Drives the effect panel of the camera flow. The lighting menu swaps the activity's face image
 * between the unfiltered formulationBitmap and a filtered copy. The highlight menu sets the
 * activity's effectDraw to a brush color or to eraser, and the seek bar sets its line width.
 * Selection lives only in icon and text colors: each click first resets its whole menu to the off
 * look, then lights the chosen entry. A color picked elsewhere returns through onActivityResult
 * under request code 3030 and goes to both the color circle and effectDraw.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.debug.DebugHelper;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import net.alhazmy13.imagefilter.ImageFilter;

import java.util.List;

public class CameraColorEffectFragment extends Fragment {
	
	/**
	 * These lists line up by index with the icon arrays below. For lighting, index 0 is natural, 1
	 * glow and 2 fluo; for highlight, 0 is brush and 1 erase.
	 */
	@BindViews({R.id.menu_natural_image, R.id.menu_glow_image, R.id.menu_fluo_image}) List<ImageView> lightingImageViews;
	@BindViews({R.id.menu_natural_text, R.id.menu_glow_text, R.id.menu_fluo_text}) List<TextView> lightingTextViews;
	@BindViews({R.id.menu_brush_image, R.id.menu_erase_image}) List<ImageView> highlightImageViews;
	@BindViews({R.id.menu_brush_text, R.id.menu_erase_text}) List<TextView> highlightTextViews;
	@BindView(R.id.color_select) CircleImageView circleImageView;
	
	@BindView(R.id.width_line) SeekBar seekLineWidth;
	
	/**
	 * The reset loops index these arrays by list position, so each array needs at least as many
	 * entries as its view list has views.
	 */
	int[] lightingOnIcons = new int[]{
		R.drawable.ic_natural_on, 
		R.drawable.ic_glow_on, 
		R.drawable.ic_fluo_on
	};
	int[] lightingOffIcons = new int[]{
			R.drawable.ic_natural_off, 
			R.drawable.ic_glow_off, 
			R.drawable.ic_fluo_off
		};
	int[] highlightOnIcons = new int[]{
			R.drawable.ic_brush_on, 
			R.drawable.ic_erase_on
		};
	int[] highlightOffIcons = new int[]{
			R.drawable.ic_brush_off, 
			R.drawable.ic_erase_off
		};
	
	/**
	 * Kept across onCreateView calls so the view is inflated and bound only once per instance; the
	 * parent fragment reuses one instance on every tab switch.
	 */
	public View rootView = null;
	
	/**
	 * Sets every entry to its off icon and the unable_text color; the click handler then lights
	 * the chosen one in white.
	 */
	private void resetHighlightMenu(){
		for(int i=0; i<highlightImageViews.size(); i++){
			highlightImageViews.get(i).setBackgroundResource(highlightOffIcons[i]);
			highlightTextViews.get(i).setTextColor(MainActivity.context.getResources().getColor(R.color.unable_text));
		}
	}
	
	private void resetLightingMenu(){
		for(int i=0; i<lightingImageViews.size(); i++){
			lightingImageViews.get(i).setBackgroundResource(lightingOffIcons[i]);
			lightingTextViews.get(i).setTextColor(MainActivity.context.getResources().getColor(R.color.unable_text));
		}
	}
	
	@OnClick({R.id.menu_natural, R.id.menu_glow, R.id.menu_fluo}) public void onLightingClicked(View view){
		DebugHelper.logClick(view);
		resetLightingMenu();
		CameraActivity activity = (CameraActivity)getActivity();
		if(view.getId() == R.id.menu_natural){
			lightingImageViews.get(0).setBackgroundResource(lightingOnIcons[0]);
			lightingTextViews.get(0).setTextColor(Color.WHITE);

			//원본 포뮬레이션 이미지 원복
			// Natural shows the unfiltered formulationBitmap again.
			activity.imvFace.setImageBitmap(activity.formulationBitmap);
		}else if(view.getId() == R.id.menu_glow){
			lightingImageViews.get(1).setBackgroundResource(lightingOnIcons[1]);
			lightingTextViews.get(1).setTextColor(Color.WHITE);
			
			// Glow maps to SHARPEN and fluo to HDR. Both filter formulationBitmap, not the image
			// on screen, so switching between them never stacks filters.
			applyLightingFilter(ImageFilter.Filter.SHARPEN);
			
		}else if(view.getId() == R.id.menu_fluo){
			lightingImageViews.get(2).setBackgroundResource(lightingOnIcons[2]);
			lightingTextViews.get(2).setTextColor(Color.WHITE);
			
			applyLightingFilter(ImageFilter.Filter.HDR);
			
		}
	}
	
	@OnClick({R.id.menu_brush, R.id.menu_erase}) public void onHighlightClicked(View view){
		DebugHelper.logClick(view);
		resetHighlightMenu();
		CameraActivity activity = (CameraActivity)getActivity();
		if(view.getId() == R.id.menu_brush){
			highlightImageViews.get(0).setBackgroundResource(highlightOnIcons[0]);
			highlightTextViews.get(0).setTextColor(Color.WHITE);

			// Brush always resets the drawing color to red, replacing any color set earlier
			// through setEffectColor.
			activity.effectDraw.setColor(Color.RED);
			
		}else if(view.getId() == R.id.menu_erase){
			highlightImageViews.get(1).setBackgroundResource(highlightOnIcons[1]);
			highlightTextViews.get(1).setTextColor(Color.WHITE);
			
			// Erase only turns eraser on; the stored color is left as it was.
			activity.effectDraw.setEraser(true);
		}
	}
	
	/**
	 * Runs the filter synchronously on the UI thread, since it is called from a click, and shows
	 * the new bitmap in imvFace.
	 */
	public void applyLightingFilter(ImageFilter.Filter filter){
		Bitmap image = ImageFilter.applyFilter(((CameraActivity)getActivity()).formulationBitmap, filter);
		((CameraActivity)getActivity()).imvFace.setImageBitmap(image);
	}

    @OnClick({R.id.btn_color_choice}) public void btnColorChoice(){
        DebugHelper.logClick(getView().findViewById(R.id.btn_color_choice));
    }

    /**
     * The circle and effectDraw get the same fully opaque color; for example r 255, g 128, b 0
     * gives 0xFFFF8000.
     */
    public void setEffectColor(String effectColor,int r, int g, int b){
        ImageLoader.setDrawableByName(circleImageView, Color.rgb(r, g, b));
        ((CameraActivity)getActivity()).effectDraw.setColor(Color.rgb(r, g, b));
    }

    /**
     * Only request code 3030 with RESULT_OK changes anything. Other codes and cancelled results
     * fall through with no effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 3030:
            {
                Log.v("CASE", "case "+ 4);
                if(resultCode == Activity.RESULT_OK){
                    int selectedIndex = data.getIntExtra("SELECTED_INDEX", 1);
                    final String effectColor = data.getStringExtra("SELECTED_COLOR");

                    ColorNameResolver resolver = new ColorNameResolver(getActivity());
                    // resolve turns the SELECTED_COLOR string into an ARGB int, which is split
                    // into channels. Alpha is dropped because Color.rgb rebuilds the color opaque.
                    int argb = resolver.resolve(effectColor);
                    int r = Color.red(argb);
                    int g = Color.green(argb);
                    int b = Color.blue(argb);

                    setEffectColor(effectColor, r, g, b);


                }
                break;
            }
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	// On a later onCreateView, such as after the effect tab is shown again, the cached
    	// rootView is returned without rebinding or re-tinting.
    	if(rootView == null){
    		rootView=inflater.inflate(R.layout.fragment_camera_color_effect, container, false);
        	ButterKnife.bind(this, rootView);
        	// SRC_IN keeps the shape of the track and thumb but replaces their color with white.
        	seekLineWidth.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        	seekLineWidth.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        	seekLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Every progress change, from the user or from code, becomes the line width
					// unscaled; progress 12 gives width 12.
					CameraActivity.instance.effectDraw.setLineWidth(progress);
				}
			});
    	}

		return rootView;
	}
    
    /**
     * Runs on every start, including each return to the effect tab, so this panel always
     * re-enables effect drawing and disables mask editing when it appears.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	// mode 1: effect drawing, mode 0: mask editing
    	CameraActivity.instance.effectDraw.mode = 1;
    	CameraActivity.instance.imvMask.mode = 0;
    }
}
