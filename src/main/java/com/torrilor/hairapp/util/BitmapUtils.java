/*
 * Passes each call straight to BitmapMasks and returns its bitmap: applyMask goes to keepYellow,
 * and blend goes to maskScaled.
 */
package com.torrilor.hairapp.util;

import android.graphics.Bitmap;

/**
 * The names CameraFramgent calls BitmapMasks by.
 */
public class BitmapUtils {

    public static Bitmap applyMask(Bitmap face, Bitmap mask) { return BitmapMasks.keepYellow(face, mask); }

    public static Bitmap blend(Bitmap capture, Bitmap formulation) { return BitmapMasks.maskScaled(capture, formulation); }
}
