/*
 * A LinearLayout whose content, orientation and attributes come entirely from the inflated layout.
 */
package com.torrilor.hairapp.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * No behaviour beyond LinearLayout; the AttributeSet constructor allows inflation from XML.
 */
public class AdditiveItem extends LinearLayout {

    /**
     * Attributes go unchanged to LinearLayout.
     */
    public AdditiveItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
