/*
 * Base activity that works out device traits and applies the user's chosen interface language
 * before each screen is built. Most device checks reduce to two tests: whether one specific
 * package is installed, and whether the screen diagonal is under 6.8 inches. The language is an
 * integer id stored under the preference key LANGUAGE, where -1 means nothing is saved.
 * applyLocale maps a saved id to a Locale and pushes it into the resources. With nothing saved, it
 * derives an id from the system locale and stores it through setLanguage. onCreate sets
 * orientation, registers with the application, sets the crash handler, theme and locale, all
 * before super.onCreate.
 */
package com.talvatia.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.HairApplication;
import com.torrilor.hairapp.util.AppLog;

import java.util.Locale;

public class DeviceUtils extends AppCompatActivity {
	/**
	 * Fetches the full list of installed applications on every call and compares each package
	 * name, ignoring case, with one fixed name; every wrapper below repeats that scan.
	 */
	protected static boolean isColorMasterInstalled(Context context) {
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if ("com.lghnh.colormaster".equalsIgnoreCase(info.packageName)) {
				return true;
			}
		}
		return false;
	}
	public static boolean isColorMasterPresent(Context context) {
		return isColorMasterInstalled(context);
	}
	/**
	 * Each of these six feature checks answers with the same installed-package test, so on a given
	 * device they are all true or all false together.
	 */
	public static boolean isMachine(Context context) { return isColorMasterPresent(context); }
	public static boolean useFullScreenDialog(Context context) { return isColorMasterPresent(context); }
	public static boolean isFullScreenDevice(Context context) { return isColorMasterPresent(context); }
	public static boolean isImmersiveMode(Context context) { return isColorMasterPresent(context); }
	public static boolean canSnoozeConsent(Context context) { return isColorMasterPresent(context); }
	public static boolean useSelectButtons(Context context) { return isColorMasterPresent(context); }
	public static boolean isPhone(Context context) { return isSmallScreen(context); }
	public static boolean isTablet(Context context) { return !isSmallScreen(context); }
	/**
	 * Estimates the physical diagonal in inches: density times 160 gives dots per inch, each pixel
	 * dimension divided by that gives inches, and Pythagoras combines them. For 1080 by 1920 at
	 * density 3.0, dpi is 480, the sides are 2.25 and 4.0 inches and the diagonal is about 4.59,
	 * so the screen is small; 1600 by 2560 at density 2.0 gives 5 and 8 inches, about 9.43, so it
	 * is not.
	 */
	public static boolean isSmallScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double dpi = metrics.density * DisplayMetrics.DENSITY_DEFAULT;
		double widthPx = metrics.widthPixels;
		double heightPx = metrics.heightPixels;
		return Math.sqrt(Math.pow(widthPx / dpi, 2.0D) + Math.pow(heightPx / dpi, 2.0D)) < 6.8D;
	}

	/**
	 * Returns -1 when nothing has been saved yet, which applyLocale treats as the cue to derive
	 * and store a language.
	 */
	public int getSavedLanguage(){
		return PreferenceStore.getInt(this, "LANGUAGE", -1);
	}

	protected boolean hasDispensorApp() {
		return isColorMasterInstalled(this);
	}
	public boolean isAlone() { return isColorMasterPresent(this); }
	public boolean isSmallScreenDevice() {
		return isSmallScreen(this);
	}
	public boolean isTablet() { return !isSmallScreenDevice(); }

	public void applyLocale() {
		// saved language
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Configuration config = getBaseContext().getResources().getConfiguration();
			Locale locale = config.locale;
			int language = getSavedLanguage();

			// Ids 1 to 12 select a language; 0 and any other unlisted id fall to the default case
			// and give English.
			String languageCode = "en";
			if (language != -1) {
				AppLog.d("LAN", "lan : " + language + ", locale : " + locale);

				switch (language) {
					case 1:
						languageCode = Locale.KOREAN.toString();
						break;
					case 2:
						languageCode = "es";
						break;
					case 3:
						languageCode = Locale.FRENCH.toString();
						break;
					case 4:
						languageCode = Locale.GERMAN.toString();
						break;
					case 5:
						languageCode = Locale.ITALIAN.toString();
						break;
					case 6:
						languageCode = Locale.CHINESE.toString();
						break;
					case 7:
						languageCode = "nl";
						break;
					case 8:
						languageCode = "tr";
						break;
					case 9:
						languageCode = "ar";
						break;
					case 10:
						languageCode = "el";
						break;
					case 11:
						languageCode = "pl";
						break;
					case 12:
						languageCode = "ru";
						break;
					default:
						languageCode = Locale.ENGLISH.toString();
						break;
				}

				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				// 원하는 언어로 바꾼다
				conf.setLocale(new Locale(languageCode.toLowerCase()));
				// updateConfiguration replaces the resource configuration, so resources looked up
				// afterwards come from the chosen language.
				res.updateConfiguration(conf, dm);
				AppLog.d("LANGG", "languageCode : " + languageCode);
			} else {
				AppLog.d("LANGG",
						"locale.getCountry() ; " + locale.getCountry());
				AppLog.d("LANGG",
						"Locale.KOREAN : " + Locale.KOREA.getCountry());
				AppLog.d("LANGG",
						"Locale.ITALIAN : " + Locale.ITALY.getCountry());
				AppLog.d("LANGG",
						"Locale.GERMAN : " + Locale.GERMANY.getCountry());
				AppLog.d(
						"LANGG",
						"Locale.TRADITIONAL_CHINESE : "
								+ Locale.TRADITIONAL_CHINESE.getCountry());
				AppLog.d("LANGG",
						"Locale.TAIWAN : " + Locale.TAIWAN.getCountry());
				AppLog.d(
						"LANGG",
						"Locale.SIMPLIFIED_CHINESE : "
								+ Locale.SIMPLIFIED_CHINESE.getCountry());

				// Countries are tested before languages. A device set to ko_KR gives 1. One set to
				// fr_CA matches no country test and gives 3 by its language. en_US matches nothing
				// and keeps 0, which then resolves to English.
				int languageId = 0;
				if (locale.getCountry().equals(Locale.KOREA.getCountry())) {
					languageId = 1;
				} else if (locale.getCountry().equals(
						Locale.ITALY.getCountry().toString())) {
					languageId = 5;
				} else if (locale.getCountry().equals(
						Locale.GERMANY.getCountry().toString())) {
					languageId = 4;
				} else if (locale.getCountry().equals(
						Locale.CHINA.getCountry().toString())) {
					languageId = 6;
				} else if (locale.getLanguage().equals("fr")
						|| locale.getCountry().equals("fr_FR")) {
					languageId = 3;
				} else if (locale.getLanguage().equals("es")) {
					languageId = 2;
				} else if (locale.getLanguage().equals("nl")) {
					languageId = 7;
				} else if (locale.getLanguage().equals("tr")) {
					languageId = 8;
				} else if (locale.getLanguage().equals("ar")) {
					languageId = 9;
				} else if (locale.getLanguage().equals("el")) {
					languageId = 10;
				} else if (locale.getLanguage().equals("pl")) {
					languageId = 11;
				} else if (locale.getLanguage().equals("ru")) {
					languageId = 12;
				}
				// With nothing saved, an id is guessed from the system locale's country or language (0 when
				// nothing matches) and stored. setLanguage then calls back into applyLocale, which
				// now takes the saved branch, so the recursion stops after one round.
				setLanguage(languageId);
			}
		} else {
			// saved language
			int language = getSavedLanguage();

			Configuration config = getBaseContext().getResources().getConfiguration();
			Locale locale = config.locale;
			if (language != -1) {
				AppLog.d("LAN", "lan : " + language + ", locale : " + locale);

				// Here id 0 is mapped to English explicitly, and an id outside 0 to 12 matches no
				// case, so the current system locale is kept.
				switch (language) {
					case 0:
						locale = new Locale(Locale.ENGLISH.toString());
						break;
					case 1:
						locale = new Locale(Locale.KOREAN.toString());
						break;
					case 2:
						locale = new Locale("es");
						break;
					case 3:
						locale = new Locale(Locale.FRENCH.toString());
						break;
					case 4:
						locale = new Locale(Locale.GERMAN.toString());
						break;
					case 5:
						locale = new Locale(Locale.ITALIAN.toString());
						break;
					case 6:
						locale = new Locale(Locale.CHINESE.toString());
						break;
					case 7:
						locale = new Locale("nl");
						break;
					case 8:
						locale = new Locale("tr");
						break;
					case 9:
						locale = new Locale("ar");
						break;
					case 10:
						locale = new Locale("el");
						break;
					case 11:
						locale = new Locale("pl");
						break;
					case 12:
						locale = new Locale("ru");
						break;
				}
				config.locale = locale;
				AppLog.d("LAN", "config.locale : " + config.locale);
				// updateConfiguration
				Locale.setDefault(locale);
				getBaseContext().getResources().updateConfiguration(config, null);
				getResources().updateConfiguration(config, null);
			} else {
				int languageId = 0;
				if (locale.getCountry().equals(Locale.KOREA.getCountry())) {
					languageId = 1;
				} else if (locale.getCountry().equals(Locale.ITALY.getCountry().toString())) {
					languageId = 5;
				} else if (locale.getCountry().equals(Locale.GERMANY.getCountry().toString())) {
					languageId = 4;
				} else if (locale.getCountry().equals(Locale.CHINA.getCountry().toString())) {
					languageId = 6;
				} else if (locale.getLanguage().equals("fr") || locale.getCountry().equals("fr_FR")) {
					languageId = 3;
				} else if (locale.getLanguage().equals("es")) {
					languageId = 2;
				} else if (locale.getLanguage().equals("nl")) {
					languageId = 7;
				} else if (locale.getLanguage().equals("tr")) {
					languageId = 8;
				} else if (locale.getLanguage().equals("ar")) {
					languageId = 9;
				} else if (locale.getLanguage().equals("el")) {
					languageId = 10;
				} else if (locale.getLanguage().equals("pl")) {
					languageId = 11;
				} else if (locale.getLanguage().equals("ru")) {
					languageId = 12;
				}
				setLanguage(languageId);
			}
		}
	}

	/**
	 * Stores the id first so that the following applyLocale call reads it and takes the saved
	 * branch.
	 */
	public void setLanguage(int lan) {
		PreferenceStore.putInt(this, "LANGUAGE", lan);

		applyLocale();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Small screens are locked to portrait and larger ones to landscape, using the same 6.8
		// inch test.
		setRequestedOrientation(isSmallScreenDevice() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The cast assumes the application class is HairApplication; any other application class
		// makes this throw ClassCastException.
		HairApplication application = (HairApplication) getApplication();
		application.setActivity(this);
		Thread.setDefaultUncaughtExceptionHandler(application.getCrashHandler());
		// The theme is set before super.onCreate so it is in place when the base class builds the
		// window; the full-screen style follows the same installed-package test.
		setTheme(isColorMasterPresent(this) ? R.style.AppThemeFullScreen : R.style.AppTheme);

		applyLocale();

		DebugHelper.setContext(getApplicationContext());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplying on resume picks up a language that another screen changed while this one was
		// in the background.
		applyLocale();
	}
}
