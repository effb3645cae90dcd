/*
 * Shows a form for creating or editing one personnel record and saves it through PersonnelApi.
 * onCreate binds the views, and initViews fills them from the JSON passed as the "STYLIST_INFO"
 * extra. initViews also loads the profile picture from its cached file, or downloads it first,
 * wires the birth-date and state pickers, and fetches the store name in the background. A shared
 * text watcher reruns updateSubmitState, which enables the update button once the required fields
 * and, for a new record, a picture are present. A picture goes from showImageSourceDialog through
 * onActivityResult, which squares and rotates it, writes a temp JPEG and records it in imagePath.
 * The update click runs one submit task at a time, which copies the form on the UI thread and
 * sends it with the chosen image file in the background.
 */
package com.torrilor.hairapp.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.HexUtil;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.DatePickerHelper;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leans on inherited helpers that this class calls but does not declare, such as getStoreId,
 * getStatesArray, findStateById, findStateIdByDescription, hideKeyboard, getHandler and the
 * progress dialog methods.
 */
public class StylistEditActivity extends BaseConnectActivity {

    /**
     * The form views are bound in onCreate, and initViews, the text watcher and the submit task
     * all read them, so none may be used before onCreate has run.
     */
    private EditText firstName = null;
    private EditText lastName = null;
    private TextView typeText = null;
    private EditText phone = null;
    private EditText email = null;
    private TextView birthDate = null;
    private EditText licenseNumber = null;
    private EditText address1 = null;
    private EditText address2 = null;
    private TextView storeText = null;
    private EditText city = null;
    private TextView stateText = null;
    private EditText zipCode = null;
    private ImageView designerImage = null;
    private RadioGroup genderGroup = null;
    /**
     * Holds a pending camera target; a chosen image is kept as imagePath. setImageFromUri and
     * setImageFromPath clear imageUri.
     */
    private Uri imageUri = null;
    /**
     * Local file of the chosen picture. updateSubmitState and the submit task check it after
     * imageUri, so when both are set this path wins.
     */
    private String imagePath = null;

    /**
     * Non-null while a save is running. onClick ignores further update clicks until onPostExecute
     * sets it back to null.
     */
    private AsyncTask<Void, Void, Boolean> submitTask = null;
    /**
     * The record being edited, parsed from the intent extra. Null means a new record: a picture is
     * then required and personnelId is sent as -1.
     */
    private JSONObject stylistInfo = null;

    /**
     * Every view has to be bound before initViews runs, because initViews attaches listeners to
     * them and writes into them at once.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stylist_edit);
        firstName = (EditText) findViewById(R.id.styler_edit_et_first_name);
        lastName = (EditText) findViewById(R.id.styler_edit_et_last_name);
        typeText = (TextView) findViewById(R.id.styler_edit_et_type);
        phone = (EditText) findViewById(R.id.styler_edit_et_phone);
        email = (EditText) findViewById(R.id.styler_edit_et_email);
        birthDate = (TextView) findViewById(R.id.styler_edit_et_dob);
        licenseNumber = (EditText) findViewById(R.id.styler_edit_et_license_number);
        address1 = (EditText) findViewById(R.id.styler_edit_et_address_1);
        address2 = (EditText) findViewById(R.id.styler_edit_et_address_2);
        storeText = (TextView) findViewById(R.id.styler_edit_et_store);
        city = (EditText) findViewById(R.id.styler_edit_et_city);
        stateText = (TextView) findViewById(R.id.styler_edit_et_state);
        zipCode = (EditText) findViewById(R.id.styler_edit_et_zip_code);
        designerImage = (ImageView) findViewById(R.id.stylist_edit_designer_image);
        genderGroup = (RadioGroup) findViewById(R.id.segment);
        initViews();
    }

    /**
     * Turns the update button on only when first name, last name, phone and license number are
     * non-empty and, for a new record, an image file exists on disk. For example, editing an
     * existing record with no new picture leaves the button on as soon as those four fields have
     * text.
     */
    private void updateSubmitState() {
        boolean enabled = true;
        TextView[] textViews = new TextView[]{
            firstName,
            lastName,
            phone,
            licenseNumber
        };
        // Stops at the first empty field, since one empty field is enough to disable the button.
        for (TextView et : textViews) {
            String text = et.getText().toString();
            if (TextUtils.isEmpty(text)) {
                enabled = false;
                AppLog.d("EN", "empty" + ", text : " + text + ", et : " + et);
                break;
            }

        }
        AppLog.d("EN", "enabled : " + enabled);
        if (enabled) {
            String phoneText = phone.getText().toString();
            String emailText = email.getText().toString();
        }
        // A new stylist also needs a picture before it can be saved
        if (stylistInfo == null) {
            // imagePath is checked after imageUri, so a stored path replaces a pending camera
            // target as the file whose existence is tested.
            File imageFile = null;
            if (imageUri != null) {
                imageFile = new File(imageUri.getPath());
            }
            if (imagePath != null) {
                imageFile = new File(imagePath);
            }
            if (imageFile == null || !imageFile.exists()) {
                AppLog.d("INPUT", "by image");
                enabled = false;
            }

        }
        // The visual state and clickability are set together, so a disabled-looking button cannot
        // still fire onClick.
        Button updateButton = (Button) findViewById(R.id.stylist_edit_update);
        DebugHelper.setButtonState(updateButton, enabled);
        if (enabled) {
            updateButton.setClickable(true);
        } else {
            updateButton.setClickable(false);
        }
    }

    /**
     * Parses the extra, attaches watchers, fills the form, and starts the image load and the store
     * lookup. A missing or unparsable extra leaves stylistInfo null, and the screen then behaves
     * as a new-record form.
     */
    public void initViews() {
        String str = getIntent().getStringExtra("STYLIST_INFO");
        AppLog.d("HTP", "str: " + str);
        if (!TextUtils.isEmpty(str)) {
            try {
                stylistInfo = new JSONObject(str);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One watcher is shared by all watched fields. Any edit re-evaluates the button through
        // updateSubmitState.
        TextWatcher textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };
        TextView[] modifiedTextViews = new TextView[]{
            firstName,
            lastName,
            phone,
            email,
            birthDate,
            address1,
            address1,
            zipCode,
            stateText,
            licenseNumber
        };
        // The watchers are attached before the fields are filled below. Each setText during the
        // fill therefore reruns updateSubmitState, and the button ends up matching the loaded
        // values.
        for (TextView textView : modifiedTextViews) {
            textView.addTextChangedListener(textWatcher);
        }
        AppLog.d("HTP", "mStylistInfo : " + stylistInfo);
        if (stylistInfo != null) {
            // Each getString and getInt throws if its key is missing, which jumps to the catch and
            // skips every later step. If "EMAIL" were absent, for example, birth date, address,
            // state, gender and the picture would all stay unset.
            try {
                firstName.setText(stylistInfo.getString("FIRST_NAME"));
                lastName.setText(stylistInfo.getString("LAST_NAME"));
                String typeString = "Stylist";
                // Type id 1 is shown as "Customer"; any other id is shown as "Stylist".
                if (stylistInfo.getInt("FK_PERSONNEL_TYPE_ID") == 1) {
                    typeString = "Customer";
                }
                typeText.setText(typeString);
                String phoneString = stylistInfo.getString("PHONE");
                // "999999999" is stored when no phone number was entered
                if ("999999999".equals(phoneString)) {
                    phone.setText("");
                } else {
                    phone.setText(phoneString);
                }

                email.setText(stylistInfo.getString("EMAIL"));
                birthDate.setText(stylistInfo.getString("BIRTH_DATE"));
                licenseNumber.setText(stylistInfo.getString("LICENSE_NUMBER"));
                address1.setText(stylistInfo.getString("ADDRESS_1"));
                address2.setText(stylistInfo.getString("ADDRESS_2"));
                int storeId = getStoreId();
                city.setText(stylistInfo.getString("CITY"));
                // The state label is looked up by id in the inherited state list. An unknown id
                // leaves the state field empty.
                JSONObject stateInfo = findStateById(stylistInfo.getInt("FK_STATE_ID"));
                if (stateInfo != null) {
                    stateText.setText(stateInfo.getString("DESCRIPTION"));
                }
                zipCode.setText(stylistInfo.getString("ZIP_CODE"));
                // Gender id 1 selects female and anything else selects male. This is the same
                // mapping the submit task uses when it turns the selection back into an id.
                if (stylistInfo.getInt("FK_GENDER_ID") == 1) {
                    genderGroup.check(R.id.segment_female);
                } else {
                    genderGroup.check(R.id.segment_male);
                }
                designerImage.setBackgroundResource(R.drawable.empty_profile2);

                // A cached file for the record's picture id is loaded directly. Otherwise a
                // download task first fetches it into that same file.
                File imageFile = ImageLoader.getImageFile(stylistInfo.getInt("FK_PERSONNEL_FILE_ID"));
                if (imageFile.exists()) {
                    ImageLoader.loadImage(this, this, stylistInfo.getInt("FK_PERSONNEL_FILE_ID"),
                        designerImage, null, R.drawable.empty_profile2, R.drawable.empty_profile2);
                } else {
                    AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

                        // Runs off the UI thread, so every dialog change is posted to a handler.
                        // It reads the whole response into memory and writes the cache file only
                        // when the received size equals the size header. For example, a header of
                        // 5000 with 5000 bytes read is saved and returns true. A missing header
                        // gives -1, which no byte count can equal, so the result is false.
                        @Override protected Boolean doInBackground(Integer... imgSeq) {
                            try {
                                ProgressDialog dialog = getProgressDialog();
                                if (dialog != null) {
                                    DebugHelper.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.setMessage(getString(R.string.WaitingConnection));
                                            dialog.setMax(10);
                                            dialog.setProgress(0);
                                        }
                                    });
                                }

                                int id = imgSeq[0];
                                HttpsURLConnection connection = null;
                                URL url = null;
                                int avail = 0;
                                try {
                                    String str = PersonnelApi.getPersonImageUrlById(StylistEditActivity.this, id);
                                    url = new URL(str);
                                    DebugHelper.log("----> START : " + url);
                                    connection = (HttpsURLConnection) url.openConnection();
                                    connection.addRequestProperty("Authorization",
                                        "bearer " + PersonnelApi.createAuthToken());
                                    DebugHelper.log("<---- CONN : " + url);
                                    int responseCode = connection.getResponseCode();
                                    // The expected size comes from a response header named
                                    // "length". A non-numeric value makes parseInt throw, and the
                                    // catch below turns that into a false result.
                                    String resLength = connection.getHeaderField("length");
                                    AppLog.d("image", "responseCode : " + responseCode + ", contentLength: " + resLength);

                                    InputStream inputStream = connection.getInputStream();
                                    final int contentLength = TextUtils.isEmpty(resLength)
                                        ? -1 : Integer.parseInt(resLength);
                                    if (dialog != null) {
                                        DebugHelper.getHandler().post(new Runnable() {
                                            @Override public void run() {
                                                dialog.setMessage(getString(R.string.DataProcessing));
                                                dialog.setMax(contentLength);
                                            }
                                        });
                                    }
                                    avail = contentLength;
                                    File imageFile = ImageLoader.getImageFile(id);
                                    byte[] buffer = new byte[8192];
                                    int bytesRead = 0;
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    int offset = 0;
                                    // A read of 0 or -1 ends the loop. The bytes are buffered in
                                    // memory and written to disk only once the whole body has been
                                    // received.
                                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                                        offset += bytesRead;
                                        baos.write(buffer, 0, bytesRead);
                                        if (dialog != null) {
                                            // These copies exist because the posted Runnable needs
                                            // final values. Progress is shown only when the size
                                            // header was positive.
                                            final int lengthSnapshot = contentLength;
                                            final int offsetSnapshot = offset;
                                            getHandler().post(new Runnable() {
                                                @Override public void run() {
                                                    if (lengthSnapshot > 0) {
                                                        dialog.setMax(lengthSnapshot);
                                                        dialog.setProgress(offsetSnapshot);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    byte[] bytes = baos.toByteArray();
                                    int receiveLength = bytes.length;
                                    DebugHelper.log("<---- DOWN : " + url);
                                    connection.disconnect();
                                    AppLog.d("image",
                                        "avail : " + contentLength + ", length : " + receiveLength);
                                    // Only keep the image when the whole file was received
                                    if (avail == receiveLength) {
                                        FileOutputStream fos = new FileOutputStream(imageFile);
                                        fos.write(bytes);
                                        fos.flush();
                                        fos.close();
                                        DebugHelper.log("----- COMP : " + url);
                                        return true;
                                    }
                                    else {
                                        DebugHelper.log("----- FAIL avail : " + contentLength + ", length : " + receiveLength + " : " + url);
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }

                        // Shows the progress dialog on the UI thread before the download starts;
                        // doInBackground then updates it through posts.
                        @Override protected void onPreExecute() {
                            showProgressDialog();
                        }

                        // Dismisses the dialog and asks ImageLoader for the picture whether or not
                        // the download succeeded. After a failure, no cached file was written for
                        // the loader to find.
                        @Override protected void onPostExecute(Boolean success) {
                            dismissProgressDialog();
                            try {
                                ImageLoader.loadImage(StylistEditActivity.this, StylistEditActivity.this,
                                    stylistInfo.getInt("FK_PERSONNEL_FILE_ID"), designerImage, null,
                                    R.drawable.empty_profile2, R.drawable.empty_profile2);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The thread-pool executor lets this download run alongside the store lookup
                    // started at the end of initViews, instead of waiting behind it on the serial
                    // executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stylistInfo.getInt("FK_PERSONNEL_FILE_ID"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A new record starts with female selected and the placeholder picture.
            genderGroup.check(R.id.segment_female);
            Picasso.get().load(R.drawable.empty_profile2).into(designerImage);
        }
        designerImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showImageSourceDialog();
            }
        });
        birthDate.setOnClickListener(new View.OnClickListener() {

            // Turns month abbreviations into numbers so the text fits the "dd MM yyyy" pattern.
            // For example, "05 Mar 1990" becomes "05 03 1990". A parse failure is logged, and the
            // date picker opens regardless.
            @Override public void onClick(View v) {
                DebugHelper.logClick(v);
                String dateString = birthDate.getText().toString();
                String actualText = dateString.replace("Jan", "01")
                    .replace("Feb", "02")
                    .replace("Mar", "03")
                    .replace("Apr", "04")
                    .replace("May", "05")
                    .replace("Jun", "06")
                    .replace("Jul", "07")
                    .replace("Aug", "08")
                    .replace("Sep", "09")
                    .replace("Oct", "10")
                    .replace("Nov", "11")
                    .replace("Dec", "12");
                AppLog.d("FFF", "text : " + actualText);
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MM yyyy");
                    Date date = formatter.parse(actualText);
                    AppLog.d("FFF", "Date  ;" + date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.getTimeInMillis();
                }
                catch (ParseException e) {
                    AppLog.e("FFF", e.toString(), e);
                }
                // The chosen date replaces the field text. Because birthDate is watched, this also
                // reruns updateSubmitState.
                DatePickerHelper.createDialog(getSelf(), -1L, new DatePickerHelper.OnDateChosenListener() {
                    @Override
                    public void onDateChosen(String formattedString) {
                        birthDate.setText(formattedString);
                    }
                }).show();
            }
        });
        // Lists the DESCRIPTION of each state in array order. A JSON error leaves the remaining
        // entries null.
        stateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DebugHelper.logClick(v);
                JSONArray array = getStatesArray();
                String[] states = new String[array.length()];
                try {
                    for (int i = 0 ; i < array.length() ; i++) {
                        JSONObject object = array.getJSONObject(i);
                        states[i] = object.getString("DESCRIPTION");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog dialog = new AlertDialog.Builder(StylistEditActivity.this)
                    .setItems(states, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Row index which is turned into state id which + 1, so the array
                            // order must match ids starting at 1. Choosing the third row (which =
                            // 2), for example, looks up state 3.
                            JSONObject state = findStateById(which + 1);
                            try {
                                stateText.setText(state.getString("DESCRIPTION"));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .create();
                DialogManager.getInstance().showDialog(dialog);
            }
        });

        // Fetches the store for the current store id off the UI thread and shows its STORE_NAME. A
        // null store, a missing name or an empty name leaves the store field unchanged.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override protected String doInBackground(Void... params) {
                JSONObject storeInfo = PersonnelApi.getStore(StylistEditActivity.this,
                    getStoreId(), getProgressDialog());
                AppLog.d("PIN", "storeId: " + getStoreId());
                AppLog.d("PIN", "storeInfo : " + storeInfo);
                if (storeInfo != null) {
                    try {
                        return storeInfo.getString("STORE_NAME");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override protected void onPostExecute(String s) {
                if (!TextUtils.isEmpty(s)) {
                    storeText.setText(s);
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the keyboard on every touch before normal dispatch, so tapping anywhere on the screen
     * dismisses it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        hideKeyboard();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Cancel closes the screen without setting a result. Update starts a save unless one is
     * already running.
     */
    public void onClick(View v) {
        DebugHelper.logClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.stylist_edit_cancel: finish(); break;
            case R.id.stylist_edit_update:
                // Guards against double submission: a second click while a save is in flight does
                // nothing.
                if (submitTask != null) {
                    return;
                }
                submitTask = new AsyncTask<Void, Void, Boolean>() {
                    // typeId stays 2 whatever FK_PERSONNEL_TYPE_ID the loaded record had. storeId
                    // and the other fields are filled in onPreExecute.
                    int typeId = 2;
                    int storeId = 0;
                    int genderId = 0;
                    String firstName = null;
                    String lastName = null;
                    String address1 = null;
                    String address2 = null;
                    String city = null;
                    int stateId = 0;
                    String zipCode = null;
                    String phone = null;
                    String email = null;
                    String birthDate = null;
                    String licenseNumber = null;
                    private ProgressDialog progressDialog = null;

                    // Views may be read only on the UI thread. Every form value is therefore
                    // copied into the task's fields here, before doInBackground runs.
                    @Override protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(StylistEditActivity.this);
                        progressDialog.setMessage(getString(R.string.Waiting));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(0);
                        DialogManager.getInstance().showDialog(progressDialog);

                        storeId = getStoreId();
                        genderId = genderGroup.getCheckedRadioButtonId()
                            == R.id.segment_female ? 1 : 2;
                        firstName = StylistEditActivity.this.firstName.getText().toString();
                        lastName = StylistEditActivity.this.lastName.getText().toString();
                        address1 = StylistEditActivity.this.address1.getText().toString();
                        address2 = StylistEditActivity.this.address2.getText().toString();
                        city = StylistEditActivity.this.city.getText().toString();
                        // The state is sent as the id matching the displayed description, resolved
                        // by the inherited lookup.
                        stateId = findStateIdByDescription(stateText.getText().toString());
                        zipCode = StylistEditActivity.this.zipCode.getText().toString();
                        phone = StylistEditActivity.this.phone.getText().toString();
                        // An empty phone is sent as "999999999", the same value initViews shows as
                        // a blank field when loading.
                        if (TextUtils.isEmpty(phone)) {
                            phone = "999999999";
                        }
                        email = StylistEditActivity.this.email.getText().toString();
                        birthDate = StylistEditActivity.this.birthDate.getText().toString();
                        // An empty birth date is sent as "01-01-1900" rather than as an empty
                        // string.
                        if (TextUtils.isEmpty(birthDate)) {
                            birthDate = "01-01-1900";
                        }
                        licenseNumber = StylistEditActivity.this.licenseNumber.getText().toString();
                    }

                    // A new record is sent with personnelId -1. The image file starts as the
                    // record's cached picture and is replaced by imageUri's path, then by
                    // imagePath, so the most recent choice wins. With no picture at all, imageFile
                    // stays null, toString throws, and the catch returns false.
                    @Override protected Boolean doInBackground(Void... params) {
                        int personnelId = -1;
                        File personnelFile = null;
                        try {
                            if (stylistInfo != null) {
                                personnelId = stylistInfo.getInt("PK_PERSONNEL_ID");
                                personnelFile = ImageLoader.getImageFile(stylistInfo.optInt("FK_PERSONNEL_FILE_ID"));
                            }
                            File imageFile = personnelFile;
                            if (StylistEditActivity.this.imageUri != null) {
                                imageFile = new File(StylistEditActivity.this.imageUri.getPath());
                            }
                            if (StylistEditActivity.this.imagePath != null) {
                                imageFile = new File(StylistEditActivity.this.imagePath);
                            }

                            int savedSequence = PersonnelApi.savePersonnel(StylistEditActivity.this,
                                personnelId, typeId, storeId, genderId, firstName, lastName,
                                address1, address2, city, stateId, zipCode, phone, email, birthDate,
                                licenseNumber, imageFile.toString(), progressDialog);
                            // savePersonnel returns the saved sequence number, and a value above 0
                            // is treated as success.
                            return savedSequence > 0;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    // Success reports RESULT_OK and closes the screen. Failure shows a toast and
                    // keeps the form open. Both paths clear submitTask so the user can try again.
                    @Override protected void onPostExecute(Boolean success) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (success != null && success) {
                            ToastHelper.makeText(StylistEditActivity.this,
                                R.string.savecomplete, Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastHelper.makeText(StylistEditActivity.this,
                                R.string.savefail, Toast.LENGTH_LONG).show();
                        }
                        submitTask = null;
                    }

                };
                submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Tells getImageSize which decoded bound to return.
     */
    private enum ImageDimension {WIDTH, HEIGHT}

    /**
     * Offers camera, gallery or cancel. From API 24 the camera is given a FileProvider URI in
     * imageUri to write its photo into; below that it gets no output target and returns its result
     * in the intent. The gallery clears imageUri, and if no app handles an intent, nothing is
     * launched.
     */
    private void showImageSourceDialog() {
        final String[] items;
        items = new String[] {
            getString(R.string.TakePicture),
            getString(R.string.SelectPicture),
            getString(R.string.Cancel)
        };
        AlertDialog alertDialog = new AlertDialog.Builder(this).setItems(items,
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent intent = null;
                    switch (which) {
                        case 0:
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = getCaptureFileUri();
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            }
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                return;
                            }
                            startActivityForResult(intent, 3032);
                            break;
                        case 1:
                            intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            imageUri = null;
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                return;
                            }
                            startActivityForResult(intent, 3031);
                            break;
                        case 2:
                            break;
                    }
                }
            })
            .create();
        DialogManager.getInstance().showDialog(alertDialog);
    }

    /**
     * Makes sure the temp directory exists. The file name is fixed, so each capture overwrites the
     * previous one.
     */
    private File createTempImageFile() throws IOException {
        File tempFileDir = new File(HexUtil.getTempDirPath());
        tempFileDir.mkdirs();
        return new File(tempFileDir, "stylist_image_temp.jpg");
    }

    /**
     * Wraps the temp file in a content URI that another app, such as the camera, can be allowed to
     * write to. An IOException is logged and null is returned.
     */
    private Uri getCaptureFileUri() {
        Uri contentUri = null;
        try {
            File tempImageFile = createTempImageFile();
            contentUri = FileProvider.getUriForFile(getSelf(), "com.lghnh.colorformulator.provider",
                tempImageFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        AppLog.d("USER", "getCaptureFileUri:" + contentUri);
        return contentUri;
    }

    /**
     * Queries the media DATA column for a file path. It returns null when the cursor is null, the
     * result has no rows, or the query throws.
     */
    private String getRealPathFromUri(Uri uri) {
        String filePath = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * inJustDecodeBounds makes the decoder read only the image header, so no pixel data is
     * allocated. Each call opens a fresh stream, so getting width and height reads the header
     * twice.
     */
    private int getImageSize(Uri uri, ImageDimension imageDimension) {
        BitmapFactory.Options dimensionOptions = new BitmapFactory.Options();
        dimensionOptions.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, dimensionOptions);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (imageDimension == ImageDimension.WIDTH) {
            return dimensionOptions.outWidth;
        }
        return dimensionOptions.outHeight;
    }

    /**
     * Decodes the returned image through the content resolver from API 24, or from the URI's path
     * below that. If neither yields a bitmap, it falls back to the bitmap stored in the "data"
     * extra.
     */
    private Bitmap getBitmapFromIntent(Intent data) {
        Bitmap imageBitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                imageBitmap = BitmapFactory.decodeStream(
                    getContentResolver().openInputStream(data.getData()));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                imageBitmap = BitmapFactory.decodeFile(imageUri.getPath());
            }
        }
        if (imageBitmap == null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                imageBitmap = (Bitmap) extras.get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            }
        }
        return imageBitmap;
    }

    /**
     * Decodes the full file, reads its EXIF orientation (-1 when absent), and passes both to
     * squareAndRotate. Any exception yields null.
     */
    private Bitmap loadRotatedBitmap(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap originalImage = BitmapFactory.decodeFile(path, options);
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            return squareAndRotate(originalImage, orientation);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Crops to a square whose side is the shorter edge, then rotates by the EXIF orientation. A
     * 4000x3000 landscape gets x offset (4000 - 3000) / 2 = 500 and a centred 3000x3000 crop. A
     * 3000x4000 portrait keeps its top 3000x3000. A square input returns before the switch, so it
     * is not rotated.
     */
    private Bitmap squareAndRotate(Bitmap originalBitmap, int orientation) {
        int smallImageLength = Math.min(originalBitmap.getWidth(),
            originalBitmap.getHeight());
        Log.v("CA","orientation : "+orientation);
        Bitmap extracted = null;
        if (originalBitmap.getWidth() > originalBitmap.getHeight())
            //Landscape, so cut off the sides
            extracted = Bitmap.createBitmap(originalBitmap,
                    (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2, 0, smallImageLength,
                    smallImageLength);
        else if (originalBitmap.getHeight() > originalBitmap.getWidth())
            //Portrait, so cut off the  top
            extracted = Bitmap.createBitmap(originalBitmap, 0, 0, smallImageLength,
                smallImageLength);
        else {
            //Width == Height, already square and returned as it is
            return originalBitmap;
        }
        Bitmap rotated = null;

        // Orientation -1 or any value not listed leaves the cropped bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotated = extracted;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotated = DebugHelper.rotateBitmap(extracted, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotated = DebugHelper.rotateBitmap(extracted, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotated = DebugHelper.rotateBitmap(extracted, 270);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotated = DebugHelper.rotateBitmap(extracted, -180);
                break;
            default:
                rotated = extracted;
                break;
        }
        return rotated;
    }

    /**
     * Gives anonymous listeners the activity as a context, since inside them this refers to the
     * listener.
     */
    private StylistEditActivity getSelf() {
        return this;
    }

    /**
     * A non-OK result clears any pending camera target and returns. Code 3032 is the camera
     * request and 3031 the gallery request, both sent by showImageSourceDialog.
     */
    @Override protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (responseCode != RESULT_OK) {
            // A cancelled capture leaves nothing at its target, so the target is dropped.
            imageUri = null;
            return;
        }
        switch (requestCode) {
            // Decodes the bitmap from the result, writes it as a JPEG to the crop temp file, and
            // records that file through setImageFromPath.
            case 3033:
                Bitmap imageBitmap = getBitmapFromIntent(data);
                if (imageBitmap != null) {
                    try {
                        File cropFileFolder = new File(DebugHelper.getLogDirectory()
                            + "/Northwind/ImageTemp/");
                        cropFileFolder.mkdirs();
                        File cropFile = new File(cropFileFolder, "stylist_crop_temp.jpg");
                        FileOutputStream fos = new FileOutputStream(cropFile);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        setImageFromPath(cropFile.toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3032:
            case 3031:
                AppLog.d("USER", "onActivityResult");
                Uri selectedImageUri = null;

                // From API 24 with a pending camera target, the photo is read from that URI and
                // the target is cleared. Otherwise the result intent's data URI is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && imageUri != null) {
                    selectedImageUri = imageUri;
                    imageUri = null;
                } else {
                    selectedImageUri = data.getData();
                }

                if (selectedImageUri == null) {
                    // A camera given no output target (below API 24) may hand back only its
                    // thumbnail, as the "data" extra.
                    Bitmap thumbnail = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                    if (thumbnail != null) {
                        saveCroppedBitmap(squareAndRotate(thumbnail, -1));
                        return;
                    }
                    ToastHelper.makeText(this, R.string.FileNotFound, Toast.LENGTH_SHORT).show();
                    return;
                }

                String imageFilePath = getRealPathFromUri(selectedImageUri);
                Bitmap bitmap = null;
                // From API 24 the size is read through the URI. A square image is taken as it is;
                // any other is cropped, rotated and saved as a new JPEG. For example, 3000x3000
                // goes straight to setImageFromUri, while 4000x3000 goes through getRotatedBitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int imageWidth = getImageSize(selectedImageUri, ImageDimension.WIDTH);
                    int imageHeight = getImageSize(selectedImageUri, ImageDimension.HEIGHT);
                    if (imageWidth == imageHeight) {
                        setImageFromUri(selectedImageUri);
                        return;
                    }
                    bitmap = getRotatedBitmap(selectedImageUri);
                    if (bitmap == null) {
                        return;
                    }
                } else {
                    // Below API 24 the image needs a real file path. Without one, the result is
                    // dropped and no picture is recorded.
                    if (TextUtils.isEmpty(imageFilePath)) {
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    DebugHelper.decodeFileScaled(imageFilePath, options);
                    if (options.outHeight == options.outWidth) {
                        setImageFromPath(imageFilePath);
                        return;
                    }
                    bitmap = loadRotatedBitmap(imageFilePath);
                    if (bitmap == null) {
                        return;
                    }
                }
                // Reached only with a non-null cropped bitmap, which is written to the temp file
                // and recorded as imagePath.
                saveCroppedBitmap(bitmap);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the URI twice: the first stream is used up by the EXIF reader and closed, and a second
     * one is decoded. The InputStream constructor of android.media.ExifInterface exists from API
     * 24, which matches the API 24 branch that calls this method.
     */
    public Bitmap getRotatedBitmap(Uri imageUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            inputStream.close();

            return squareAndRotate(
                BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri)), orientation);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the fixed crop file, so each save overwrites
     * the previous one. It then shows the file and records its path. Exceptions are logged and
     * leave the current image unchanged.
     */
    private void saveCroppedBitmap(Bitmap bitmap) {
        try {
            File cropFileFolder = new File(DebugHelper.getLogDirectory()
                + "/Northwind/ImageTemp/");
            cropFileFolder.mkdirs();
            File cropFile = new File(cropFileFolder, "stylist_crop_temp.jpg");
            FileOutputStream fos = new FileOutputStream(cropFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            setImageFromPath(cropFile.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both sources, then copies the image into the crop temp file and keeps its path: a
     * content:// URI has no file path the submit check and the save could read.
     */
    private void setImageFromUri(Uri selectedImageUri) {
        designerImage.setImageURI(selectedImageUri);
        imageUri = null;
        imagePath = null;
        try {
            File cropFile = new File(HexUtil.getTempDirPath(), "stylist_crop_temp.jpg");
            cropFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(cropFile);
            // Copies the full content stream into the temp file. If that fails, imagePath stays
            // null, and the picture is displayed but not counted as chosen.
            fos.write(DebugHelper.readBytes(getContentResolver().openInputStream(selectedImageUri)));
            fos.close();
            imagePath = cropFile.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Re-evaluates the button now that imagePath may point at a new file.
        updateSubmitState();
    }

    /**
     * Decodes the file at full size for display, replaces any pending camera target with this
     * path, and re-evaluates the submit button.
     */
    private void setImageFromPath(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        designerImage.setImageBitmap(bitmap);
        imageUri = null;
        imagePath = null;
        imagePath = path;
        updateSubmitState();

    }
}
