/*
 * Each public method builds a path and, where needed, a JSON body, and hands both to call. The
 * returned text becomes a JSONObject or JSONArray through object or array, or is only tested for
 * non-null. call opens a fresh HTTPS connection per request and reads the base URL and timeouts
 * from preferences each time, so nothing is cached between requests. Every request blocks until it
 * is answered or times out; on the main thread Android's default network check throws, which call
 * catches and reports as a failure. A ProgressDialog, when passed, only receives the answer's
 * length and the bytes read so far.
 */
package com.torrilor.hairapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Base64;

import app.debug.PreferenceStore;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.activity.JSONActivity;
import com.talvatia.uart.HexUtil;
import com.torrilor.hairapp.model.Personnel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the salon web back end at PreferenceStore.getAccessUrl(ctx) ("https://" + pref
 * ACCESS_URL). Every request sends "Authorization: bearer <createAuthToken()>" and uses the
 * TIME_OUT / READ_TIME_OUT prefs (seconds, defaults 3 and 5). Bodies are JSON (UTF-8); images go
 * inside them as IMAGE = base64 of the local JPEG. Any non-2xx answer or error is a failure: null,
 * -1 or false. Token: "<epoch seconds>:<HMAC-SHA256(CLIENT_KEY, epoch seconds) in hex>".
 * <pre>
 * GET    /api/ping                                      200 when the back end is reachable
 * GET    /api/stores/{storeId}                          store {COMPANY_NUMBER, STORE_NUMBER, PIN, STORE_NAME}
 * POST   /api/stores/{storeId}/authenticate             {PASSWORD}: 200 when it is the admin password
 * GET    /api/stores/{storeId}/personnel?type=1|2       [personnel] (1 customers, 2 stylists)
 * POST   /api/personnel                                 personnel fields + IMAGE; PK_PERSONNEL_ID -1 adds;
 *                                                       answers the saved personnel
 * DELETE /api/personnel/{personnelId}
 * GET    /api/images/{fileId}[?w=200&h=200]             JPEG bytes with header "length" = their count
 * GET    /api/stores/{storeId}/transactions?customer={id}   [transaction]
 * GET    /api/transactions?untact={code}                [transaction] whose MIXER_TRANSACTION_ID has
 *                                                       code's first and last 3 characters
 * GET    /api/transactions/{transactionId}/services     [{COLOR_CODE, MIXER_TRANSACTION_ID}]
 * POST   /api/transactions                              {FK_CUSTOMER_ID, FK_STORE_ID, FK_STYLIST_ID, IMAGE,
 *                                                       TRANSACTIONSERVICES: [{COLOR_CODE, MIXER_TRANSACTION_ID}]}
 *                                                       answers the saved transaction
 * DELETE /api/transactions/{transactionId}
 * </pre>
 */
public class PersonnelApi {
	private static final String TAG = "API";
	/**
	 * Key for the HMAC in createAuthToken; only the same bytes reproduce a valid token.
	 */
	private static final String CLIENT_KEY = "com.lghnh.colorformulator";

	public static JSONObject getStore(Context context, int storeId, ProgressDialog dialog) {
		return object(call(context, "GET", "/api/stores/" + storeId, null, dialog));
	}

	public static boolean authenticate(Context context, int storeId, String password, ProgressDialog dialog) {
		// Any 2xx answer counts as success, even with an empty body; the body itself is ignored.
		return call(context, "POST", "/api/stores/" + storeId + "/authenticate", json("PASSWORD", password), dialog) != null;
	}

	public static JSONArray getCustomers(Context context, int storeId, ProgressDialog dialog) {
		return array(call(context, "GET", "/api/stores/" + storeId + "/personnel?type=1", null, dialog));
	}

	public static JSONArray getStylists(Context context, int storeId, ProgressDialog dialog) {
		return array(call(context, "GET", "/api/stores/" + storeId + "/personnel?type=2", null, dialog));
	}

	/**
	 * Returns the saved PK_PERSONNEL_ID, or -1 when the save failed.
	 */
	public static int savePersonnel(Context context, int personnelId, int typeId, int storeId, int genderId,
			String firstName, String lastName, String address1, String address2, String city, int stateId,
			String zipCode, String phone, String email, String birthDate, String licenseNumber, String imagePath,
			ProgressDialog dialog) {
		// Null arguments, including a missing image, leave their keys out, because org.json's put
		// removes a key whose value is null.
		JSONObject saved = object(call(context, "POST", "/api/personnel", json("PK_PERSONNEL_ID", personnelId,
				"FK_PERSONNEL_TYPE_ID", typeId, "FK_STORE_ID", storeId, "FK_GENDER_ID", genderId,
				"FIRST_NAME", firstName, "LAST_NAME", lastName, "ADDRESS_1", address1, "ADDRESS_2", address2,
				"CITY", city, "FK_STATE_ID", stateId, "ZIP_CODE", zipCode, "PHONE", phone, "EMAIL", email,
				"BIRTH_DATE", birthDate, "LICENSE_NUMBER", licenseNumber, "IMAGE", image(imagePath)), dialog));
		// A saved object without PK_PERSONNEL_ID also gives -1.
		return saved == null ? -1 : saved.optInt("PK_PERSONNEL_ID", -1);
	}

	public static boolean deletePerson(Context context, int personnelId) {
		return call(context, "DELETE", "/api/personnel/" + personnelId, null, null) != null;
	}

	public static String getPersonImageUrlById(Context context, int fileId) {
		// Only builds the URL; no request is made here and no token is attached.
		return PreferenceStore.getAccessUrl(context) + "/api/images/" + fileId;
	}

	public static String getPersonImageUrl(Context context, int fileId, int width, int height) {
		return getPersonImageUrlById(context, fileId) + "?w=" + width + "&h=" + height;
	}

	public static JSONArray getCurrentStoreTransactions(Context context, int customerId, ProgressDialog dialog) {
		// The store comes from JSONActivity.readStoreId, not from a parameter.
		return array(call(context, "GET", "/api/stores/" + JSONActivity.readStoreId(context)
				+ "/transactions?customer=" + customerId, null, dialog));
	}

	public static JSONArray getUntactTransactions(Context context, String code, ProgressDialog dialog) {
		try {
			// The code is URL-encoded so that reserved characters cannot break the query; an
			// encoding failure is logged and gives null.
			return array(call(context, "GET", "/api/transactions?untact=" + URLEncoder.encode(code, "UTF-8"), null, dialog));
		} catch (Exception e) {
			AppLog.error(TAG, e.toString(), e);
			return null;
		}
	}

	public static JSONArray getTransactionServices(Context context, JSONObject transaction) {
		// optInt yields 0 when PK_TRANSACTION_ID is missing, so the request then goes to
		// transaction 0.
		return array(call(context, "GET", "/api/transactions/" + transaction.optInt("PK_TRANSACTION_ID")
				+ "/services", null, null));
	}

	public static boolean deleteTransaction(Context context, JSONObject transaction) {
		return call(context, "DELETE", "/api/transactions/" + transaction.optInt("PK_TRANSACTION_ID"), null, null) != null;
	}

	/**
	 * One service per code, codes[i] with transactionIds[i]. Returns the saved transaction, or null.
	 */
	public static JSONObject saveTransaction(Context context, Personnel customer, int stylistId, String imagePath,
			String[] codes, String[] transactionIds, ProgressDialog dialog) {
		JSONArray services = new JSONArray();
		// transactionIds needs at least codes.length entries; a shorter array throws
		// ArrayIndexOutOfBoundsException, which is not caught here.
		for (int i = 0; i < codes.length; i++) {
			services.put(json("COLOR_CODE", codes[i], "MIXER_TRANSACTION_ID", transactionIds[i]));
		}
		return object(call(context, "POST", "/api/transactions", json("FK_CUSTOMER_ID", customer.personnelId,
				"FK_STORE_ID", JSONActivity.readStoreId(context), "FK_STYLIST_ID", stylistId,
				"TRANSACTIONSERVICES", services, "IMAGE", image(imagePath)), dialog));
	}

	public static JSONObject insertTransaction(Context context, Personnel customer, int stylistId, String imagePath, String[] codes, String[] transactionIds, ProgressDialog dialog) { return saveTransaction(context, customer, stylistId, imagePath, codes, transactionIds, dialog); }

	public static boolean isInternetAvailable() {
		// Uses the static BaseConnectActivity.instance as the context for preferences; a reachable
		// host that answers with a non-2xx status also counts as unavailable.
		return call(BaseConnectActivity.instance, "GET", "/api/ping", null, null) != null;
	}

	public static String createAuthToken() {
		try {
			// Whole seconds since the epoch, signed with HMAC-SHA256, whose 32-byte result is
			// hex-encoded after the colon.
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(CLIENT_KEY.getBytes("UTF-8"), "HmacSHA256"));
			return time + ":" + HexUtil.toHexString(mac.doFinal(time.getBytes("UTF-8")));
		} catch (Exception e) {
			AppLog.error(TAG, e.toString(), e);
			// On failure the header becomes "bearer " with no token, and the request is still
			// sent.
			return "";
		}
	}

	/**
	 * Sends one request and returns the answer's body, or null on an error or a non-2xx answer.
	 * The dialog, when given, shows the bytes read out of the answer's length.
	 */
	private static String call(Context context, String method, String path, JSONObject body, ProgressDialog dialog) {
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL(PreferenceStore.getAccessUrl(context) + path).openConnection();
			// Preference values are in seconds, so 3 becomes 3000 ms.
			conn.setConnectTimeout(PreferenceStore.getInt(context, "TIME_OUT", 3) * 1000);
			conn.setReadTimeout(PreferenceStore.getInt(context, "READ_TIME_OUT", 5) * 1000);
			conn.setRequestMethod(method);
			conn.addRequestProperty("Authorization", "bearer " + createAuthToken());
			if (body != null) {
				// Only requests with a body switch to output; GET and DELETE send no body here.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Sends the request if it has not been sent yet, and blocks until the status line
			// arrives.
			int code = conn.getResponseCode();
			AppLog.debug(TAG, method + " " + path + " : " + code);
			// Integer division keeps only 200 to 299: 204 / 100 = 2 passes, 404 / 100 = 4 fails. A
			// 204 gives an empty string, which object and array turn into null, while authenticate
			// counts it as success.
			if (code / 100 != 2) {
				return null;
			}
			if (dialog != null) {
				// getContentLength is -1 when the length is unknown, which becomes a maximum of 0.
				dialog.setMax(Math.max(conn.getContentLength(), 0));
			}
			return new String(readAll(conn.getInputStream(), dialog), "UTF-8");
		} catch (Exception e) {
			AppLog.error(TAG, e.toString(), e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return for a non-2xx answer.
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in, ProgressDialog dialog) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the end of the stream, where read returns -1; the dialog's progress is the
		// running byte count.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
			if (dialog != null) {
				dialog.setProgress(bytes.size());
			}
		}
		// The stream is closed here, so callers do not close it after a normal read.
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Base64 of the JPEG at path, or null (no IMAGE sent) when there is no such file.
	 */
	private static String image(String path) {
		try {
			if (path == null || !new File(path).isFile()) {
				return null;
			}
			// NO_WRAP keeps the base64 on one line, with no newline characters inside the JSON
			// string.
			return Base64.encodeToString(readAll(new FileInputStream(path), null), Base64.NO_WRAP);
		} catch (Exception e) {
			AppLog.error(TAG, e.toString(), e);
			return null;
		}
	}

	/**
	 * Arguments are alternating key, value pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a JSONException is logged, leaving in the object the
	 * pairs put so far.
	 */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			AppLog.error(TAG, e.toString(), e);
		}
		return obj;
	}

	private static JSONObject object(String text) {
		try {
			// A null from call passes through as null; text that is not one JSON object, including
			// an empty string, is logged and gives null.
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			AppLog.error(TAG, e.toString(), e);
			return null;
		}
	}

	private static JSONArray array(String text) {
		try {
			// The same holds for arrays: an object or empty text gives null.
			return text == null ? null : new JSONArray(text);
		} catch (JSONException e) {
			AppLog.error(TAG, e.toString(), e);
			return null;
		}
	}
}
