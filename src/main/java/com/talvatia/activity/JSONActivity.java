/*
 * Base activity that holds state shared by its subclasses. It covers the store id and the machine
 * and manual mode flags, read from preferences and from a static launch intent, plus a lazily
 * loaded formulator JSON object. It also provides a fixed table of US states with lookups by id
 * and by description, and a progress dialog helper. Static members let callers without an instance
 * read the same values the instance wrappers read. The formulator JSON is loaded off the main
 * thread during onCreate, so readers must allow for it still being null.
 */
package com.talvatia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONActivity extends DeviceUtils {
	/**
	 * Shared by every instance; stays null until loadFormulatorJson succeeds, and is assigned from
	 * a background thread.
	 */
	public static JSONObject formulatorJson;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Static, so an intent set through any instance is what all static readers see; null until
	 * setLaunchIntent is called.
	 */
	private static Intent launchIntent;
	
	public static int getBadgeCount() {
		// Returns 0 both when no launch intent is set and when it lacks BADGE_COUNT.
		if (launchIntent == null) {
			return 0;
		}
		return launchIntent.getIntExtra("BADGE_COUNT", 0);
	}
	
	/**
	 * Machine mode and normal mode keep separate keys, and -1 means nothing is stored. The log
	 * line always reads STORE_ID, so in machine mode it can show a different value from the one
	 * returned.
	 */
	public static int readStoreId(Context context) {
		int storeId;
		if (isMachine(context)) {
			storeId = PreferenceStore.getInt(context, "MACHINE_STORE_ID", -1);
		} else {
			storeId = PreferenceStore.getInt(context, "STORE_ID", -1);
		}

		AppLog.debug("JJ", "Utils.getInternelPath() : " + DebugHelper.getLogDirectory() + ", storeId : " + storeId + ", pref : " + PreferenceStore.getInt(context, "STORE_ID", -1));
		return storeId;
	}

	/**
	 * Outside machine mode this is always false, whatever the launch intent carries; so it is
	 * while no launch intent has been set.
	 */
	public static boolean readManualMode(Context context) {
		if (!isMachine(context)) {
			return false;
		}

		return launchIntent != null && launchIntent.getBooleanExtra("MANUAL_MODE", false);
	}
	
	public static void saveStoreId(Context context, int storeId) {
		// This exception is never thrown; logging it records the caller's stack trace with each
		// save.
		Exception ex = new Exception();
		AppLog.error("CUS", ex.toString(), ex);
		
		try  {
			// In machine mode the regular STORE_ID is reset to -1 and TARGET_SERVER is cleared
			// along with writing the machine key, so a later readStoreId outside machine mode
			// finds no store.
			if (isMachine(context)) {
				PreferenceStore.putInt(context, "MACHINE_STORE_ID", storeId);
				PreferenceStore.putInt(context, "STORE_ID", -1);
				PreferenceStore.putString(context, "TARGET_SERVER", null);
			} else {
				PreferenceStore.putInt(context, "STORE_ID", storeId);
			}
		} catch (Exception e) {
			e.printStackTrace();;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Linear scan of getStatesArray; getInt parses the quoted numeric ids, so findStateById(5)
	 * returns the California object. An unmatched id returns null, as does any failure, including
	 * a null array, whose NullPointerException is caught.
	 */
	public JSONObject findStateById(int stateId) {
		try {
			final JSONArray jArray = getStatesArray();

			for (int i = 0; i < jArray.length(); i++) {
				final JSONObject ref = jArray.getJSONObject(i);

				if (ref.getInt("PK_STATE_ID") == stateId) {
					return ref;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The match is exact and case-sensitive against the table's spelling: "Texas" gives 43, but
	 * "New York" finds nothing because the table has "NewYork". A result of 0 signals no match,
	 * which no entry uses since ids run from 1 to 51.
	 */
	public int findStateIdByDescription(String description) {
		try {
			final JSONArray jArray = getStatesArray();

			for (int i = 0; i < jArray.length(); i++) {
				final JSONObject ref = jArray.getJSONObject(i);

				if (ref.getString("DESCRIPTION").equals(description)) {
					return ref.getInt("PK_STATE_ID");
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getStoreId() {
		return readStoreId(JSONActivity.this);
	}
	
	public Intent getLaunchIntent() {
		return launchIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded once per process, since later activities skip this once the static is set.
		// However, each activity created while it is still null starts its own load.
		if (formulatorJson == null) {
	        new Thread(new Runnable() {
				
				@Override
				public void run() {
					loadFormulatorJson();
				}
			}).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	protected ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	/**
	 * Parses the literal anew on each call, so callers get a fresh array they can modify; returns
	 * null if parsing fails.
	 */
	public JSONArray getStatesArray() {
		try {
			final String text = "[{\"PK_STATE_ID\":\"1\",\"DESCRIPTION\":\"Alabama\",\"ABBREVIATION\":\"AL\"},{\"PK_STATE_ID\":\"2\",\"DESCRIPTION\":\"Alaska\",\"ABBREVIATION\":\"AK\"},{\"PK_STATE_ID\":\"3\",\"DESCRIPTION\":\"Arizona\",\"ABBREVIATION\":\"AZ\"},{\"PK_STATE_ID\":\"4\",\"DESCRIPTION\":\"Arkansas\",\"ABBREVIATION\":\"AR\"},{\"PK_STATE_ID\":\"5\",\"DESCRIPTION\":\"California\",\"ABBREVIATION\":\"CA\"},{\"PK_STATE_ID\":\"6\",\"DESCRIPTION\":\"Colorado\",\"ABBREVIATION\":\"CO\"},{\"PK_STATE_ID\":\"7\",\"DESCRIPTION\":\"Connecticut\",\"ABBREVIATION\":\"CT\"},{\"PK_STATE_ID\":\"8\",\"DESCRIPTION\":\"Delaware\",\"ABBREVIATION\":\"DE\"},{\"PK_STATE_ID\":\"9\",\"DESCRIPTION\":\"Florida\",\"ABBREVIATION\":\"FL\"},{\"PK_STATE_ID\":\"10\",\"DESCRIPTION\":\"Georgia\",\"ABBREVIATION\":\"GA\"},{\"PK_STATE_ID\":\"11\",\"DESCRIPTION\":\"Hawaii\",\"ABBREVIATION\":\"HI\"},{\"PK_STATE_ID\":\"12\",\"DESCRIPTION\":\"Idaho\",\"ABBREVIATION\":\"ID\"},{\"PK_STATE_ID\":\"13\",\"DESCRIPTION\":\"Illinois\",\"ABBREVIATION\":\"IL\"},{\"PK_STATE_ID\":\"14\",\"DESCRIPTION\":\"Indiana\",\"ABBREVIATION\":\"IN\"},{\"PK_STATE_ID\":\"15\",\"DESCRIPTION\":\"Iowa\",\"ABBREVIATION\":\"IA\"},{\"PK_STATE_ID\":\"16\",\"DESCRIPTION\":\"Kansas\",\"ABBREVIATION\":\"KS\"},{\"PK_STATE_ID\":\"17\",\"DESCRIPTION\":\"Kentucky\",\"ABBREVIATION\":\"KY\"},{\"PK_STATE_ID\":\"18\",\"DESCRIPTION\":\"Louisiana\",\"ABBREVIATION\":\"LA\"},{\"PK_STATE_ID\":\"19\",\"DESCRIPTION\":\"Maine\",\"ABBREVIATION\":\"ME\"},{\"PK_STATE_ID\":\"20\",\"DESCRIPTION\":\"Maryland\",\"ABBREVIATION\":\"MD\"},{\"PK_STATE_ID\":\"21\",\"DESCRIPTION\":\"Massachusetts\",\"ABBREVIATION\":\"MA\"},{\"PK_STATE_ID\":\"22\",\"DESCRIPTION\":\"Michigan\",\"ABBREVIATION\":\"MI\"},{\"PK_STATE_ID\":\"23\",\"DESCRIPTION\":\"Minnesota\",\"ABBREVIATION\":\"MN\"},{\"PK_STATE_ID\":\"24\",\"DESCRIPTION\":\"Mississippi\",\"ABBREVIATION\":\"MS\"},{\"PK_STATE_ID\":\"25\",\"DESCRIPTION\":\"Missouri\",\"ABBREVIATION\":\"MO\"},{\"PK_STATE_ID\":\"26\",\"DESCRIPTION\":\"Montana\",\"ABBREVIATION\":\"MT\"},{\"PK_STATE_ID\":\"27\",\"DESCRIPTION\":\"Nebraska\",\"ABBREVIATION\":\"NE\"},{\"PK_STATE_ID\":\"28\",\"DESCRIPTION\":\"Nevada\",\"ABBREVIATION\":\"NV\"},{\"PK_STATE_ID\":\"29\",\"DESCRIPTION\":\"NewHampshire\",\"ABBREVIATION\":\"NH\"},{\"PK_STATE_ID\":\"30\",\"DESCRIPTION\":\"NewJersey\",\"ABBREVIATION\":\"NJ\"},{\"PK_STATE_ID\":\"31\",\"DESCRIPTION\":\"NewMexico\",\"ABBREVIATION\":\"NM\"},{\"PK_STATE_ID\":\"32\",\"DESCRIPTION\":\"NewYork\",\"ABBREVIATION\":\"NY\"},{\"PK_STATE_ID\":\"33\",\"DESCRIPTION\":\"NorthCarolina\",\"ABBREVIATION\":\"NC\"},{\"PK_STATE_ID\":\"34\",\"DESCRIPTION\":\"NorthDakota\",\"ABBREVIATION\":\"ND\"},{\"PK_STATE_ID\":\"35\",\"DESCRIPTION\":\"Ohio\",\"ABBREVIATION\":\"OH\"},{\"PK_STATE_ID\":\"36\",\"DESCRIPTION\":\"Oklahoma\",\"ABBREVIATION\":\"OK\"},{\"PK_STATE_ID\":\"37\",\"DESCRIPTION\":\"Oregon\",\"ABBREVIATION\":\"OR\"},{\"PK_STATE_ID\":\"38\",\"DESCRIPTION\":\"Pennsylvania\",\"ABBREVIATION\":\"PA\"},{\"PK_STATE_ID\":\"39\",\"DESCRIPTION\":\"RhodeIsland\",\"ABBREVIATION\":\"RI\"},{\"PK_STATE_ID\":\"40\",\"DESCRIPTION\":\"SouthCarolina\",\"ABBREVIATION\":\"SC\"},{\"PK_STATE_ID\":\"41\",\"DESCRIPTION\":\"SouthDakota\",\"ABBREVIATION\":\"SD\"},{\"PK_STATE_ID\":\"42\",\"DESCRIPTION\":\"Tennessee\",\"ABBREVIATION\":\"TN\"},{\"PK_STATE_ID\":\"43\",\"DESCRIPTION\":\"Texas\",\"ABBREVIATION\":\"TX\"},{\"PK_STATE_ID\":\"44\",\"DESCRIPTION\":\"Utah\",\"ABBREVIATION\":\"UT\"},{\"PK_STATE_ID\":\"45\",\"DESCRIPTION\":\"Vermont\",\"ABBREVIATION\":\"VT,\"},{\"PK_STATE_ID\":\"46\",\"DESCRIPTION\":\"Virginia\",\"ABBREVIATION\":\"VA\"},{\"PK_STATE_ID\":\"47\",\"DESCRIPTION\":\"Washington\",\"ABBREVIATION\":\"WA\"},{\"PK_STATE_ID\":\"48\",\"DESCRIPTION\":\"WestVirginia\",\"ABBREVIATION\":\"WV\"},{\"PK_STATE_ID\":\"49\",\"DESCRIPTION\":\"Wisconsin\",\"ABBREVIATION\":\"WI\"},{\"PK_STATE_ID\":\"50\",\"DESCRIPTION\":\"Wyoming\",\"ABBREVIATION\":\"WY\"},{\"PK_STATE_ID\":\"51\",\"DESCRIPTION\":\"DistrictofColumbia\",\"ABBREVIATION\":\"DC\"}]";
			return new JSONArray(text);

		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Nulling the field after dismissing makes a second call a no-op.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public boolean isMachineMode() {
		return isMachine(this);
	}

	public boolean isManualMode() {
		return readManualMode(this);
	}
	
	protected void loadFormulatorJson() {
		try {
			AppLog.debug("JSON", "start make");
			Log.v("EX", "start make");
			// Reads the asset formulator.txt whole and decodes it with the platform default
			// charset. Any failure leaves formulatorJson null, so the next onCreate tries again.
			final InputStream fis = getAssets().open("formulator.txt");
			Log.v("EX", "fis : " + fis);
			String json = new String(DebugHelper.readBytes(fis));
			formulatorJson = new JSONObject(json);
			AppLog.debug("JSON", "end make");
		} catch (final Exception e) {
			AppLog.error("EX", e.toString(), e);
			e.printStackTrace();
		}
	}

	public void setStoreId(int storeId) {
		saveStoreId(JSONActivity.this, storeId);
	}
	
	public void setLaunchIntent(Intent intent) {
		launchIntent = intent;
	}

	protected void showProgressDialog() {
		// Each call replaces the field, so only the latest dialog can be closed through
		// dismissProgressDialog. The dialog is displayed through DialogManager rather than by
		// calling show() directly.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.Waiting));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(0);
		DialogManager.getInstance().showDialog(progressDialog);
	}
}
