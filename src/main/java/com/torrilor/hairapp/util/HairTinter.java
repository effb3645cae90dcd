/*
 * Recolours a masked hair region using the brightness of a face photo, with helpers that split,
 * threshold and grey bitmaps. tintHair scales the original image to the hair bitmap's size and
 * uses its alpha as the mask. It takes each masked pixel's brightness from toGrayscale's copy of
 * the face and stretches that brightness to a given range. randomizeColor then combines it with
 * the chosen colour's hue and saturation into the output pixel. splitHairLayers and
 * thresholdBitmap turn images into per-colour and yellow masks.
 */
package com.torrilor.hairapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class HairTinter {

	/**
	 * The result has hairBit's size, and pixels outside the mask stay 0, fully transparent.
	 * fullFaceBitmap is read over that width and height, so it must be at least that large.
	 * multiplerArray scales selColor's red, green and blue, each clamped to 0..255; red 200 times
	 * 1.5 becomes 255.
	 */
	public static Bitmap tintHair(Bitmap orgBit, Bitmap hairBit, Bitmap alphaBit, Bitmap fullFaceBitmap, int selColor, int lMin, int rMax, boolean reCalcLMinMax, Double[] multiplerArray) {
		
		int height = hairBit.getHeight();
		int width = hairBit.getWidth();

		// Scaling to the hair size lets one index address every pixel array. Only this bitmap's
		// alpha is used, as the mask.
		Bitmap resize = Bitmap.createScaledBitmap(orgBit, width, height, false);
		
		double rColor = (double)Color.red(selColor);
		double gColor = (double)Color.green(selColor);
		double bColor = (double)Color.blue(selColor);
		
		double rMuli = multiplerArray[0];
		double gMuli = multiplerArray[1];
		double bMuli = multiplerArray[2];
		
		Log.v("CAAA", "original r : " + rColor + ", g : " + gColor + ", b : " + bColor);
		rColor = Math.min( 255, Math.max( 0, rColor * rMuli ) );
		gColor = Math.min( 255, Math.max( 0, gColor * gMuli ) );
		bColor = Math.min( 255, Math.max( 0, bColor * bMuli ) );
		Log.v("CAAA", "set r : " + rColor + ", g : " + gColor + ", b : " + bColor);
		
		int[] pixels = new int[height * width];
		hairBit.getPixels(pixels, 0, width, 0, 0, width, height);
		
		// brightness is taken from the grayscale version of the face
		int[] fullFacePixels = new int[height * width];
		toGrayscale(fullFaceBitmap).getPixels(fullFacePixels, 0, width, 0, 0, width, height);
		
		int[] resizeArr = new int[height * width];
		resize.getPixels(resizeArr, 0, width, 0, 0, width, height);

		AppLog.debug("FORM", "hairBit.width : " + hairBit.getWidth() + ", resize.width : " + resize.getWidth() + ", fullFaceBitmap.width : " + fullFaceBitmap.getWidth());
        AppLog.debug("FORM", "hairBit.height : " + hairBit.getHeight() + ", resize.Height : " + resize.getHeight() + ", fullFaceBitmap.Height : " + fullFaceBitmap.getHeight());
		
		int[] newArr = new int[height * width];

		AppLog.debug("FORM", "alphaPixels.len : " + pixels.length + ", hairPixels.len : " + pixels.length + ", fullFaceLen : " + fullFacePixels.length);
		
		int lmin = 255;
		int lmax = 0;
		
		// The first pass finds the darkest and lightest face brightness among masked pixels only.
		// index = width*y + x matches the row-major layout that getPixels fills.
		for ( int x = 0; x < width; x++) {
		    for ( int y = 0; y < height; y++) {
		        int index = (width * y) + x;
		         
		        int resizePixel = resizeArr [ index ];
		        int pixHairColor = fullFacePixels[index];
		        int alpha = Color.alpha(resizePixel);
		        
		        if(alpha != 0){
		        	// Red alone serves as brightness because toGrayscale writes the same value
		        	// into all three channels.
		        	int pixRed = Color.red(pixHairColor);
		        	lmin = Math.min(lmin, pixRed);
		        	lmax = Math.max(lmax, pixRed);
		        }
		         
		    }
		}
		
		// Maps face brightness from the range [lmin, lmax] of the masked pixels onto [lMin, rMax].
		// For example, lMin 40, rMax 200, lmin 0 and lmax 160 give a ratio of 1.0, so red 80
		// becomes 120. If lmax equals lmin, the double division yields Infinity or NaN rather
		// than throwing.
		double colorDiffPerBright = (double) (rMax - lMin) / (lmax - lmin);
		
		double selH = 0;
		double selS = 0;
		double selL = 0;
		
		// The colour after the multipliers is scaled to 0..1 per channel for the HSL conversion.
		// Its three components then go unchanged to randomizeColor for every pixel.
		double[] rgbHslColortemp = ColorMath.rgbToHsl(rColor / 255, gColor / 255, bColor / 255);
		selH = rgbHslColortemp[0];
		selS = rgbHslColortemp[1];
		selL = rgbHslColortemp[2];
		
		for ( int x = 0; x < width; x++) {
		    for ( int y = 0; y < height; y++) {
		        int index = (width * y) + x;
		         
		        int resizePixel = resizeArr [ index ];
		        int pixHairColor = pixels[index];
		        int fullFacePixel = fullFacePixels[index];
		        
		        int alpha = Color.alpha(resizePixel);
		        int pixRed = Color.red(fullFacePixel); 
		        
		        if(alpha != 0){
		        	
		        	// The stretched brightness can fall outside 0..255 when lMin or rMax do.
		        	// randomizeColor clamps the resulting lightness.
		        	double tempPixRed = (((double)pixRed - (double)lmin) * colorDiffPerBright) + (double)lMin;
		        	
		        	 Calendar.getInstance().getTimeInMillis();
		        	 // The mask pixel's alpha is passed on, so partially transparent mask pixels
		        	 // stay partially transparent in the output.
		        	 int pix = randomizeColor((int)tempPixRed, new double[] { selH, selS, selL}, alpha);
		        	 Calendar.getInstance().getTimeInMillis();
		        	newArr [index] = pix;
		        }
		         
		    }
		}
		
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(newArr, 0, width, 0, 0, width, height);
		

		return newBitmap;

	}
	
	/**
	 * Builds one tinted pixel. Lightness is grey scaled to 0..100, clamped. Hue and saturation
	 * come from hsb, each lowered by the same random whole number from 0 to 3 and clamped at 0,
	 * giving slight per-pixel variation. For grey 128 the lightness is 128/255*100, about 50.2.
	 */
	public static int randomizeColor(int grey, double[] hsb, int alpha) {
	    
	    // Dividing the hue by 360 here and multiplying by 360 below cancel out, as do the /100 and
	    // *100 on saturation. Both therefore reach hslToRgb in the units hsb holds them.
	    double hue = hsb[0] / 360;
	    double saturation = hsb[1];
	    double brightness = hsb[2];
		
		double newBri = ((grey / 255.0F) * 100.0);
		int randomlyPicked = new Random().nextInt(4);
		
		double tempSat = (saturation/100 * 100) - randomlyPicked;
		double tempHue = hue * 360 - randomlyPicked;
		
		if(tempSat < 0){
			tempSat = 0;
		}
		if(tempHue < 0){
			tempHue = 0;
		}
		if(newBri > 100){
			newBri = 100;
		}
		if(newBri < 0){
			newBri = 0;
		}
		
		double[] rgb = ColorMath.hslToRgb(new double[] { tempHue, tempSat, newBri });
		return Color.argb(alpha, 
				(int)(rgb[0] * 255.0),
		        (int)(rgb[1] * 255.0),
		        (int)(rgb[2] * 255.0));
	}
	
	/**
	 * Returns groupCount bitmaps in mask-colour order. Layer i holds the face pixels where the
	 * mask equals the i-th of red, green and blue, and is transparent elsewhere. faceBit is read
	 * over the mask's size, so it must be at least that large.
	 */
	public static ArrayList<Bitmap> splitHairLayers(Bitmap faceBit, Bitmap alphaBit, int groupCount){
		
		Log.v("FFF", "faceBit : " + faceBit + ", mask : " + alphaBit + ", count : " + groupCount);
		
		int height = alphaBit.getHeight();
		int width = alphaBit.getWidth();
		
		int size = height * width;
		
		int[] pixels = new int[size];
		alphaBit.getPixels(pixels, 0, width, 0, 0, width, height);
		
		int[] fullFacePixels = new int[size];
		faceBit.getPixels(fullFacePixels, 0, width, 0, 0, width, height);
		
		// groupCount may not exceed 3, the length of maskColors; a larger count throws once a pixel
		// matches none of them. Mask pixels must match one entry exactly, alpha included; other
		// pixels are transparent in every layer.
		int[][] groupsRGB = new int[groupCount][size];
		int[] maskColors = new int[]{Color.RED, Color.GREEN, Color.BLUE};
		
		for ( int x = 0; x < width; x++) {
		    for ( int y = 0; y < height; y++) {
		    	
		        int index = (width * y) + x;
		        
		        int maskPixel = pixels[index];
		        
		        // The break stops at the first match. Because the mask colours differ, a pixel
		        // lands in at most one layer.
		        for (int i = 0; i < groupCount; i++) {
		        	
					if(maskPixel == maskColors[i]){
						groupsRGB[i][index] = fullFacePixels[index];
						break;
					}
				}

		    }
		}
		
		ArrayList<Bitmap> hairBitList = new ArrayList<Bitmap>();
		for (int i = 0; i < groupCount; i++) {
			Bitmap splitBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        splitBit.setPixels(groupsRGB[i], 0, width, 0, 0, width, height);
	        
	        hairBitList.add(splitBit);
		}
		
		return hairBitList;
		
	}
	
	/**
	 * Makes a left-to-right mirrored mask. A pixel is yellow only if red, green and blue all
	 * exceed 130, and transparent otherwise: (140, 200, 131) becomes yellow, but (140, 200, 130)
	 * becomes transparent.
	 */
	public static Bitmap thresholdBitmap(Bitmap bitmap) 
	{ 
	    int intensity = 130; 
	    int height = bitmap.getHeight(); 
	    int width = bitmap.getWidth(); 
	    
	    Log.d("height", height+"");
	    Log.d("width", width+"");
	    
	    Bitmap binarizedBitmap = Bitmap.createBitmap(width, height, 
	    												Bitmap.Config.ARGB_8888); 
	    
	    binarizedBitmap.setPixel(0, 0, Color.YELLOW); 
	    
	    for(int y = 0; y < height; y++) 
	    {
	    	for(int x = 0; x < width; x++) 
	         { 
	             int pixel = bitmap.getPixel(x, y); 

	             // Compare to the given threshold 
	             if(Color.red(pixel) > intensity && 
	                Color.green(pixel) > intensity && 
	                Color.blue(pixel) > intensity) 
	             { 	 
	                 // Intensity is above the threshold, let's paint it in yellow. 
	            	 binarizedBitmap.setPixel(x, y, Color.YELLOW); 
	             } 
	             else 
	             { 
	                 // It is equal or below the threshold, let's make it transparent. 
	            	 binarizedBitmap.setPixel(x, y, Color.TRANSPARENT); 
	             } 
	         } 
	    }
	    Matrix mirror = new Matrix();
		mirror.preScale( -1, 1 );
		
	    return Bitmap.createBitmap(binarizedBitmap, 0, 0, binarizedBitmap.getWidth(), binarizedBitmap.getHeight(), mirror, false); 
	}
	
	/**
	 * Draws the source through a colour matrix with saturation 0. This writes one
	 * luminance-weighted value into red, green and blue alike and keeps alpha, giving an ARGB_8888
	 * copy of the source's size.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();

	    Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(filter);
	    canvas.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}
}
