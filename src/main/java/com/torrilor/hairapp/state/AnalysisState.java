package com.torrilor.hairapp.state;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class AnalysisState {

    public static AnalysisState instance = null;

    public AnalysisState() {
        super();
    }

    public static AnalysisState getInstance() {
        if (instance == null) instance = new AnalysisState();
        return instance;
    }

    public int step = 0;
    public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public Bitmap originalBitmap;
    public Bitmap resultBitmap;
    public ArrayList<Integer> regionSizes;
    public ArrayList<Integer> regionIds;
    public ArrayList<String> labels;

    /**
     * Clears the shared instance as well as the fields, so the next getInstance() builds a new
     * object. Callers still holding this one keep it with its fields cleared.
     */
    public void reset() {
        instance = null;
        regionSizes = null;
        regionIds = null;
        labels = null;
        step = 0;
        bitmaps = new ArrayList<Bitmap>();
        originalBitmap = null;
        resultBitmap = null;
    }
}
