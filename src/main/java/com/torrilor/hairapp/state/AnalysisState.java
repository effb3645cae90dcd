/*
 * Holds the working data of one hair analysis run (images, region data, labels, dye colors and
 * codes) in public fields. The data is shared through a static instance that is created when first
 * needed. Callers fetch it with getInstance or getState and read or write the fields directly.
 * reset detaches the instance, so the next fetch starts fresh.
 */
package com.torrilor.hairapp.state;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class AnalysisState {

    public static AnalysisState current = null;

    public AnalysisState() {
        super();
    }

    public static AnalysisState getInstance() {
        // Creation here is not synchronized, so callers are expected to use it from one thread.
        if (current == null) current = new AnalysisState();
        return current;
    }

    public static AnalysisState getState() { return getInstance(); }

    public int step = 0;
    public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public Bitmap originalBitmap;
    public Bitmap resultBitmap;
    public ArrayList<Integer> regionSizes;
    public ArrayList<Integer> regionIds;
    public ArrayList<String> labels;
    public int mode, dyeCount = 1;
    public Bitmap bitmap, maskBitmap;
    public ArrayList<Bitmap> splitHairArray;
    public ArrayList<Integer> dyeColorList, initialDyeColorList, extraDyeColorList, endColors;
    public ArrayList<String> selectedCodes;

    public void reset() {
        // Clearing the static slot makes the next getInstance build a new object. This instance
        // keeps mode, dyeCount, the bitmap, mask and split bitmaps, the color lists and
        // selectedCodes as they were.
        current = null;
        regionSizes = null;
        regionIds = null;
        labels = null;
        step = 0;
        bitmaps = new ArrayList<Bitmap>();
        originalBitmap = null;
        resultBitmap = null;
    }

    public void clear() { reset(); }
}
