/*
 * Passes the bitmap straight to HairTinter.thresholdBitmap and returns its result.
 */
package com.torrilor.hairapp.util;

import android.graphics.Bitmap;

/**
 * The name CameraFramgent calls HairTinter's thresholding by.
 */
public class ImageUtils {

    public static Bitmap thresholdBitmap(Bitmap bitmap) { return HairTinter.thresholdBitmap(bitmap); }
}
