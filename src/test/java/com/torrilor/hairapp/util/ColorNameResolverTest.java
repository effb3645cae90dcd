/*
 * Loads the colour chart through ColorNameResolver once DebugHelper holds the application context.
 * It then checks naming by the nearest RGB value, and looking colours up by label.
 */
package com.torrilor.hairapp.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import app.debug.DebugHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Colour names from assets/color_chart.csv, as ImageLoader.setDrawableByName and the colour screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ColorNameResolverTest {
	@Test
	public void namesTheNearestChartColourAndLooksLabelsUp() {
		// as the app's start does: a color_chart.csv in the media folder would take precedence
		DebugHelper.setContext(RuntimeEnvironment.getApplication());
		ColorNameResolver resolver = new ColorNameResolver(RuntimeEnvironment.getApplication());
		// 8N is 182,148,110: the least sum of RGB differences wins
		assertEquals("8N", resolver.getColorName(Color.rgb(180, 150, 108)));
		// CHROMASHINE RoseGold and TRENDING "ROSE GOLD" share one colour: the first row wins
		assertEquals("RoseGold", resolver.getColorName(Color.rgb(217, 160, 154)));

		// The label lookup ignores case, and an unknown label gives 0 rather than an exception.
		assertEquals(Color.rgb(217, 160, 154), resolver.resolveColor("rose gold"));
		assertEquals(Color.rgb(190, 150, 100), resolver.resolveColor("50-8W"));
		assertEquals(0, resolver.resolveColor("no such colour"));
	}
}
