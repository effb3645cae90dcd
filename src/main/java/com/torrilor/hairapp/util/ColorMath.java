/*
 * Converts between sRGB and HSLuv, a hue-saturation-lightness space built on CIE L*u*v*. The
 * conversion passes through linear RGB, CIE XYZ, Luv and LCh in a fixed chain: hslToRgb runs the
 * chain forward and rgbToHsl runs it in reverse. Both depend on maxChroma, which finds how far a
 * hue ray can reach at a given lightness before it leaves the sRGB gamut, so saturation is a
 * percentage of that limit. HSLuv arrays are ordered H, S, L, LCh arrays are ordered L, C, H, and
 * RGB components run from 0 to 1.
 */
package com.torrilor.hairapp.util;

import java.util.ArrayList;

public class ColorMath {
	/**
	 * Matrix from CIE XYZ to linear sRGB under D65; its rows also define the gamut lines built in
	 * getBounds.
	 */
	static double[][] m = {
		{  3.2409699419045213, -1.5373831775700935, -0.49861076029300330  },
		{ -0.9692436362808798,  1.8759675015077206,  0.04155505740717561 },
		{  0.05563007969699361, -0.20397695888897657,  1.05697151424287860 }
	};
	
	/**
	 * Inverse matrix, from linear sRGB to XYZ. Its middle row sums to 1, so white (1, 1, 1) gets Y
	 * = 1.
	 */
	static double[][] minv = {
		{ 0.41239079926595950, 0.35758433938387796, 0.18048078840183430 },
		{ 0.21263900587151036, 0.71516867876775590, 0.07219231536073371 },
		{ 0.01933081871559185, 0.11919477979462599, 0.95053215224966060 }
	};
	
	/**
	 * u' and v' chromaticity of the reference white.
	 */
	static double refU = 0.19783000664283681;
	
	static double refV = 0.46831999493879100;
	
	/**
	 * kappa and epsilon are the CIE constants for the linear part of the lightness curve near
	 * black.
	 */
	static double kappa = 903.2962962962963;
	
	static double epsilon = 0.008856451679035631;
	
	/**
	 * Starting value for the minimum search in maxChroma, and also its result when the ray hits no
	 * bound.
	 */
	static double maxValue = Double.MAX_VALUE;
	
	
	public static double[] hslToRgb(double[] hsluv) {
		return xyzToRgb(luvToXyz(lchToLuv(applyMaxChroma(hsluv))));
	}
	
	public static double[] rgbToHsl(double r, double g, double b) {
		return removeMaxChroma(luvToLch(xyzToLuv(rgbToXyz(r, g, b))));
	}
	
	static double[] applyMaxChroma(double[] hsluv) {
		double L = hsluv[2];
		double H = hsluv[0];
		double S = hsluv[1];

		// Lightness at or beyond either end is pure black or pure white, where the gamut has no
		// width, so chroma is forced to 0.
		if (!(L <= 99.9999999 && L >= 0.00000001)) {
			return new double[]{hsluv[2], 0, hsluv[0]};
		}
		
		double max = maxChroma(L, H);

		// Saturation is a percentage of the largest chroma: S 50 with a maximum of 80 gives C 40.
		max = max / 100.0;
		S = S * max;
		return new double[]{hsluv[2], S, hsluv[0]};
	}
	
	static double[] removeMaxChroma(double[] lch) {
		double L = lch[0];
		double H = lch[2];
		double C = lch[1];

		if (!(L <= 99.9999999 && L >= 0.00000001)) {
			return new double[]{lch[2], 0, lch[0]};
		}

		double max = maxChroma(L, H);
		// Inverse of applyMaxChroma: C 40 at a maximum of 80 gives S 50.
		C = C / max * 100.0;
		return new double[]{lch[2], C, lch[0]};
	}
	
	static double[] lchToLuv(double[] tuple) {
		// Hue in degrees is turned into radians, and the chroma is projected onto the u and v
		// axes.
		double hrad = tuple[2] / 360.0 * 2.0 * Math.PI;
		double U = Math.cos(hrad) * tuple[1];
		double V = Math.sin(hrad) * tuple[1];
		return new double[]{tuple[0], U, V};
	}
	
	static double[] luvToXyz(double[] tuple) {
		// An L of 0 would divide by zero below, so black maps straight to XYZ 0.
		if (tuple[0] != 0) {
			double varU = tuple[1] / (13.0 * tuple[0]) + refU;
			double varV = tuple[2] / (13.0 * tuple[0]) + refV;
			double Y = lToY(tuple[0]);
			double X = 0 - (9.0 * Y * varU) / ((varU - 4.0) * varV - varU * varV);
			double Z = (9.0 * Y - (15.0 * varV * Y) - (varV * X)) / (3.0 * varV);
			return new double[]{X, Y, Z};  
		}
	
		return new double[]{0, 0, 0};
	}
	
	static double lToY(Double L) {
		// At or below L 8 the curve is linear (L / kappa); above that the cube law applies, so L
		// 100 gives Y 1.
		if (L <= 8) return L / kappa;
		return Math.pow((L + 16.0) / 116.0, 3); 
	}
	
	static double[] xyzToLuv(double[] xyz) {
		double varU = (4.0 * xyz[0]) / (xyz[0] + (15.0 * xyz[1]) + (3.0 * xyz[2]));
		double varV = (9.0 * xyz[1]) / (xyz[0] + (15.0 * xyz[1]) + (3.0 * xyz[2]));
		double L = yToL(xyz[1]);

		// XYZ 0 makes the u and v ratios above 0/0, which is NaN, and also gives L 0, so black
		// returns zeros here instead.
		if (L != 0) {
			double U = 13.0 * L * (varU - refU);
			double V = 13.0 * L * (varV - refV);
			return new double[]{L, U, V};
		}
		return new double[]{0, 0, 0};
	}
	
	static double yToL(double Y) {
		// Mirror of lToY: Y 1 gives 116 - 16 = 100.
		if (Y <= epsilon) return Y * kappa;
		return 116.0 * Math.pow(Y, 1.0 / 3.0) - 16.0;
	}
	
	static double[] luvToLch(double[] tuple) {
		double U = tuple[1];
		double V = tuple[2];
	
		double C = Math.sqrt(Math.pow(U, 2) + Math.pow(V, 2));
		double H;
		// Near-zero chroma has no meaningful hue, so the hue is set to 0; otherwise the atan2
		// result is moved into the range 0 to 360 degrees.
		if (!(C >= 0.00000001)) {
			H = 0;
		} else {
			double Hrad = Math.atan2(V, U);
			H = Hrad * 360.0 / 2.0 / Math.PI;
			if (H < 0) {
				H = 360 + H;
			}
		}
	
		return new double[]{tuple[0], C, H};  
	}
	
	/**
	 * Returns the distance from the origin along the ray at this angle to the line y = slope * x +
	 * intercept. A negative distance means the line lies behind the ray, and null is returned.
	 */
	static Double intersectLengthAt(Double angle, Double[] line) {
		double slope = line[0];
		double intercept = line[1];

		double len = intercept / (Math.sin(angle) - slope * Math.cos(angle));
		if (len < 0) return null;
		return len;
	}
	
	static Double maxChroma(Double L, Double H) {
		Double rad = H / 360.0 * Math.PI * 2.0;
		// The smallest positive hit among the six gamut lines is the chroma at which this hue
		// first leaves sRGB.
		ArrayList<Double[]> bounds = getBounds(L);
		ArrayList<Double> lengths = new ArrayList<Double>();

		for (Double[] bound : bounds) {
			Double len = intersectLengthAt(rad, bound);
			if (len != null) lengths.add(len);
		}

		Double min = maxValue;
		for (Double l : lengths) {
			min = Math.min(l, min);
		}
		return min;
	}
	
	static ArrayList<Double[]> getBounds(Double lightness) {
		ArrayList<Double[]> result = new ArrayList<Double[]>();
		// sub1 is Y from the cube law ((L + 16) / 116)^3, since 116^3 = 1560896. At or below
		// epsilon the linear form L / kappa is used instead.
		Double sub1 = Math.pow(lightness + 16.0, 3.0) / 1560896.0;
		Double sub2 = sub1 > epsilon ? sub1 : lightness / kappa;
		for (double[] row : m) {
			double m1 = row[0];
			double m2 = row[1];
			double m3 = row[2];
			// t takes only the values 0 and 1, the lower and upper limit of each RGB channel. The
			// three rows therefore give six lines, each stored as a slope and an intercept.
			for (double t = 0.0; t <= 1.0; t += 1.0) {
				double top1 = (284517.0 * m1 - 94839.0 * m3) * sub2;
				double top2 = (838422.0 * m3 + 769860.0 * m2 + 731718.0 * m1) * lightness * sub2 - (769860.0 * t) * lightness;
				double bottom = (632260.0 * m3 - 126452.0 * m2) * sub2 + 126452.0 * t;
		
				result.add(new Double[]{top1 / bottom, top2 / bottom});
			}
		}
		return result;
	}
	
	public static double dot(double[] v1, double[] v2) {
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}
	
	public static double[] rgbToXyz(double r, double g, double b) {
		// Each channel is decoded from gamma to linear before the matrix is applied; inputs are
		// expected in the range 0 to 1.
		double[] rgbl = {srgbToLinear(r), srgbToLinear(g), srgbToLinear(b)};
		double xx = dot(minv[0], rgbl);
		double yy = dot(minv[1], rgbl);
		double zz = dot(minv[2], rgbl);
		return new double[]{xx, yy, zz};
	}
	
	static double srgbToLinear(double c) {
		// sRGB decoding: 1.0 stays 1.0, and values at or under 0.04045 use the linear segment.
		if (c > 0.04045) return Math.pow((c + 0.055) / 1.055, 2.4);
		return c / 12.92;
	}
	
	static double[] xyzToRgb(double[] tuple) {
		return new double[]{		linearToGamma(dot(m[0], tuple)), 
										linearToGamma(dot(m[1], tuple)), 
										linearToGamma(dot(m[2], tuple))};
	}
	
	static double linearToGamma(Double c) {
		// sRGB encoding, the inverse of srgbToLinear; results outside 0 to 1 are not clamped.
		if (c > 0.0031308) return 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
		return 12.92 * c;
	}

}
