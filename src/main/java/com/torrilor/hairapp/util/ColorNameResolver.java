/*
 * Loads a table of named colors from a CSV file and maps between names and colors. getColorName
 * picks the row nearest to a given color, and resolveColor looks up a name and returns its color.
 * The table is read once in the constructor, and every lookup uses it.
 */
package com.torrilor.hairapp.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.opencsv.CSVReader;
import com.torrilor.hairapp.model.RgbColor;

import app.debug.DebugHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class ColorNameResolver {

	ArrayList<RgbColor> colors = new ArrayList<RgbColor>();

	public ColorNameResolver(Context context) {
		try {
			AppLog.verboseLog("FFFFF", "context : " + context);
			AppLog.verboseLog("FFFFF", "context.getAssets() : " + context.getAssets());
			// A color_chart.csv in the debug log directory takes priority over the packaged asset
			// of the same name.
			File colorFile = new File(DebugHelper.getLogDirectory()+"/color_chart.csv");
			CSVReader reader;
			if(colorFile.exists()) {
				
				reader = new CSVReader(new FileReader(colorFile));
			} else {
				reader = new CSVReader(new InputStreamReader(context.getAssets().open("color_chart.csv")));
			}
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				// Each row needs at least six columns: column 2 holds the label, and columns 3 to
				// 5 hold the red, green and blue integers, trimmed of spaces.
				RgbColor color = new RgbColor(nextLine[2], Integer.parseInt(nextLine[3].trim()), Integer.parseInt(nextLine[4].trim()), Integer.parseInt(nextLine[5].trim()));

				colors.add(color);
			}

		} catch (IOException e) {
			// On an I/O failure the rows read so far are kept, and the object is still built.
			e.printStackTrace();
		}
	}

	public String getColorName(int rgb) {
		int red = Color.red(rgb);
		int green = Color.green(rgb);
		int blue = Color.blue(rgb);
		
		ArrayList<Integer> total = new ArrayList<Integer>();
		int[] results = new int[colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			// Manhattan distance over the three channels, ignoring alpha: a target of (100, 50,
			// 20) against a row of (90, 60, 20) gives 10 + 10 + 0 = 20.
			int distance = Math.abs(colors.get(i).red - red) + Math.abs(colors.get(i).green - green) + Math.abs(colors.get(i).blue - blue);
			total.add(distance);
			results[i]=distance;
		}
		Arrays.sort(results);

		// These logs read the four smallest distances and the first four rows, so at least four
		// colors must be loaded.
		Log.d("compare", results[0] + "");
		Log.d("compare", results[1] + "");
		Log.d("compare", results[2] + "");
		Log.d("compare", results[3] + "");
		Log.d("compare2", total.get(0) + "");
		Log.d("compare2", total.get(1) + "");
		Log.d("compare2", total.get(2) + "");
		Log.d("compare2", total.get(3) + "");
		int returnIndex=0;
		// The first row whose distance equals the sorted minimum wins, so ties go to the earlier
		// row in the CSV.
		for(int i=0; i<total.size();i++){
			if (total.get(i) == results[0]){
				returnIndex=i;
				break;
			}
		}
		
		return colors.get(returnIndex).label;
	}

	public String resolveName(int rgb) { return getColorName(rgb); }

	public int resolveColor(String selectedColor) {

		int[] results = new int[colors.size()];

		for (int i = 0; i < colors.size(); i++) {
			RgbColor rgbColor = colors.get(i);
			String code = rgbColor.label;
			AppLog.verboseLog("COL",
					"selectedColor : " + selectedColor + ", code : " + code + ", compare : " + selectedColor.compareToIgnoreCase(code) + ", R : " + rgbColor.red + ", G : " + rgbColor.green + ", B : " + rgbColor.blue);
			// Names match ignoring case, and the color of the first matching row is returned fully
			// opaque.
			if (selectedColor.compareToIgnoreCase(code) == 0) {
				return Color.rgb(rgbColor.red, rgbColor.green, rgbColor.blue);
			}
		}

		// A found color is always opaque, so a return of 0 can only mean that no name matched.
		return 0;
	}

	public int resolve(String selectedColor) { return resolveColor(selectedColor); }

	public int getColorValue(String selectedColor) { return resolveColor(selectedColor); }
}
