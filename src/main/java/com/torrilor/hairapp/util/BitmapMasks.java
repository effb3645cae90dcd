/*
 * Builds masked bitmaps pixel by pixel from a target image and a mask, returning new ARGB_8888
 * bitmaps without writing to the inputs. maskScaled resizes the target to the mask's size and
 * turns it into a white matte whose alpha comes from the red channel. keepYellow keeps target
 * pixels wherever the mask is opaque pure yellow.
 */
package com.torrilor.hairapp.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class BitmapMasks {
    
    public static Bitmap maskScaled(Bitmap target, Bitmap mask) {
        Bitmap matchedImage;

        int heightS = 0;
        int widthS = 0;

        heightS = mask.getHeight();
        widthS = mask.getWidth();

        // Scaling without filtering keeps nearest-neighbour values, so pure black pixels stay
        // exactly black instead of being blended with their neighbours.
        matchedImage = Bitmap.createScaledBitmap(target, widthS, heightS, false);

        int[] scaledPixels;

        scaledPixels = new int[heightS * widthS];
        matchedImage.getPixels(scaledPixels, 0, widthS, 0, 0, widthS, heightS);

        Log.d("divideFace", mask.getHeight() + " " + mask.getWidth());
        Log.d("divideMask", matchedImage.getHeight() + " " + matchedImage.getWidth());

        int[] src = new int[heightS * widthS];
        mask.getPixels(src, 0, widthS, 0, 0, widthS, heightS);

        int[] matched = new int[heightS * widthS];
        matchedImage.getPixels(matched, 0, widthS, 0, 0, widthS, heightS);

        int[] output = new int[widthS * heightS];

        Bitmap result = Bitmap.createBitmap(widthS, heightS, Bitmap.Config.ARGB_8888);

        // Pixels are indexed row-major as i * widthS + j, which matches the stride passed to
        // getPixels and setPixels.
        for (int i = 0; i < heightS; i++) {
            for (int j = 0; j < widthS; j++) {

                // non-black pixels become white, with the red channel as alpha
                if (Color.red(matched[i * widthS + j]) >= 1 && Color.green(matched[i * widthS + j]) >= 1
                        && Color.blue(matched[i * widthS + j]) >= 1) {
                    // getPixel(j, i) gives the same color as matched at this index, so alpha
                    // equals the red channel. For example, a pixel (120, 3, 200) becomes white at
                    // alpha 120, while (50, 0, 80) fails the test because its green is 0 and
                    // becomes fully transparent.
                    int bright = (Color.red(matchedImage.getPixel(j, i)));
                    output[i * widthS + j] = Color.argb(bright, 255, 255, 255);
                } else {
                    output[i * widthS + j] = 0;
                }
            }

        }

        result.setPixels(output, 0, widthS, 0, 0, widthS, heightS);

        return result;
    }

    public static Bitmap keepYellow(Bitmap target, Bitmap mask) {
        int heightS = target.getHeight();
        int widthS = target.getWidth();

        int[] src = new int[heightS * widthS];
        // The mask is read with the target's dimensions, so it must be at least as wide and as
        // tall as the target.
        mask.getPixels(src, 0, widthS, 0, 0, widthS, heightS);

        int[] matched = new int[heightS * widthS];
        target.getPixels(matched, 0, widthS, 0, 0, widthS, heightS);

        int[] output = new int[widthS * heightS];

        Bitmap result = Bitmap.createBitmap(widthS, heightS, Bitmap.Config.ARGB_8888);

        for(int y=0; y < heightS; y++) {
            for(int x=0; x < widthS; x++) {
                int pos = y * widthS + x;

                // Only an exact match on opaque pure yellow counts; any other alpha or a slightly
                // different channel gives a transparent 0 pixel.
                if(src[pos]==0xffffff00) {
                    output[pos]=matched[pos];
                } else {
                    output[pos]=0;
                }
            }
        }
        result.setPixels(output, 0, widthS, 0, 0, widthS, heightS);
        return result;
    }
}
