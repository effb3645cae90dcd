/*
 * Checks that ColorMath.rgbToHsl and hslToRgb undo each other for channels between 0 and 1, and
 * that white gets a third component of 100 and converts back to white.
 */
package com.torrilor.hairapp.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ColorMathTest {
	@Test
	public void hsluvRoundTripReturnsTheSameRgb() {
		double[] rgb = {0.8, 0.4, 0.2};
		double[] hsluv = ColorMath.rgbToHsl(rgb[0], rgb[1], rgb[2]);
		assertArrayEquals(rgb, ColorMath.hslToRgb(hsluv), 1e-6);
	}

	@Test
	public void whiteHasNoChromaAndFullLightness() {
		double[] hsluv = ColorMath.rgbToHsl(1, 1, 1);
		assertArrayEquals(new double[]{1, 1, 1}, ColorMath.hslToRgb(hsluv), 1e-6);
		assertArrayEquals(new double[]{100}, new double[]{hsluv[2]}, 1e-4);
	}
}
