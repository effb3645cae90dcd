/*
 * Holds one personnel record copied out of a JSON object by parse, which keeps the source object
 * for getJson and reads each field by key. MODIFIED_DATE is turned into epoch milliseconds in
 * modifiedMillis.
 */
package com.torrilor.hairapp.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.torrilor.hairapp.util.AppLog;

public class Personnel {

    public int personnelId;
    public String firstName;
    public String lastName;
    public String fullName;
    public String phone;
    public int genderId;
    public String birthDate;
    public String address1;
    public String address2;
    public String zipCode;
    public String email;
    public int stateId;
    public int storeId;
    public int personnelFileId;

    public int color1, color2, color3;
    public long modifiedMillis;
    private JSONObject json = null;

    public JSONObject getJson() {
        return json;
    }

    /**
     * json is stored first, so getJson returns it even when a later read fails; a missing key or
     * an unparsable date prints the error and leaves the remaining fields at their previous
     * values.
     */
    public void parse(JSONObject json) {
        try {
            this.json = json;
            personnelId = this.json.getInt("PK_PERSONNEL_ID");
            firstName = this.json.getString("FIRST_NAME");
            lastName = this.json.getString("LAST_NAME");
            // Trimming drops the joining space when either name is empty.
            fullName = firstName + " " + lastName;
            fullName = fullName.trim();
            phone = this.json.getString("PHONE");
            genderId = this.json.getInt("FK_GENDER_ID");
            birthDate = this.json.getString("BIRTH_DATE");

            address1 = this.json.getString("ADDRESS_1");
            address2 = this.json.getString("ADDRESS_2");
            zipCode = this.json.getString("ZIP_CODE");
            email = this.json.getString("EMAIL");
            stateId = this.json.getInt("FK_STATE_ID");
            storeId = this.json.getInt("FK_STORE_ID");

            // A T separator becomes a space and everything from the first dot on is dropped,
            // leaving the date, a space and the time without fractions.
            String dateString = this.json.getString("MODIFIED_DATE").replace('T', ' ').split("\\.")[0];

            personnelFileId = this.json.getInt("FK_PERSONNEL_FILE_ID");
            AppLog.d("FKF", "dateString : " + dateString);

            // Locale.ENGLISH keeps parsing independent of the device language; the result is read
            // in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ENGLISH);

            // Parse the date and time string
            Date date = sdf.parse(dateString);

            // Get the time in milliseconds
            long millis = date.getTime();
            AppLog.d("FKF", "dateString : " + dateString + ", mills : " + millis);
            modifiedMillis = millis;
            // Reached only when every read above succeeded, so a failed parse leaves the color
            // slots untouched.
            color1 = 0;
            color2 = 0;
            color3 = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
