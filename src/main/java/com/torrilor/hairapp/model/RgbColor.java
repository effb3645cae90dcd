/*
 * Holds a text label with red, green and blue integer components.
 */
package com.torrilor.hairapp.model;

public class RgbColor {

    public int red;
    public int green;
    public int blue;
    public String label;

    public RgbColor(String label, int red, int green, int blue) {
        this.label = label;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
