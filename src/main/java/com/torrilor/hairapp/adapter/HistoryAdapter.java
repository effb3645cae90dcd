/*
 * Shows JSON transaction records as 200dp-wide history cards with an image, service date, stylist
 * and dispense date. The image is an icon when the first service's COLOR_CODE starts with "M", and
 * the personnel file photo otherwise. Each card's close button opens a confirmation dialog, and
 * only OK calls OnDeleteListener with that row's position. The adapter only reports the request;
 * removing the record is left to the listener.
 */
package com.torrilor.hairapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.View.HorizontalListView;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends ArrayAdapter<JSONObject> {


    public Context context;
    public OnDeleteListener deleteListener;

    public HistoryAdapter(Context context, OnDeleteListener deleteListener) {
        super(context, -1);
        this.context = context;
        this.deleteListener = deleteListener;
    }

    public interface OnDeleteListener {

        /**
         * Receives the adapter position captured when the row was bound.
         */
        void onDeleteConfirmed(int position);

    }

    public void setItems(JSONArray jsonArray) {
        // Pending image loads tied to this adapter are cancelled before the rows change. Entries
        // that are not JSON objects are logged and skipped, so fewer rows than array entries can
        // result.
        ImageLoader.cancelRequests(this);

        clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        notifyDataSetChanged();
    }

    public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
    }

    class DeleteClickListener implements View.OnClickListener {

        final HistoryAdapter adapter;
        final int position;

        DeleteClickListener(HistoryAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            DebugHelper.logClick(view);

            final String message = adapter.getContext().getString(R.string.deleteprocess);

            // Cancel only logs the button. The dialog is shown through DialogManager rather than
            // directly.
            AlertDialog dialog = new AlertDialog.Builder(adapter.context).setMessage(message)
                    .setPositiveButton(R.string.ok, new ConfirmClickListener(this, message))
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DebugHelper.logDialogButton("HistoryAdapter3", message, which);
                        }

                    }).create();

            DialogManager.getInstance().show(dialog);
        }

        class ConfirmClickListener implements DialogInterface.OnClickListener {

            final DeleteClickListener owner;
            final String message;

            ConfirmClickListener(DeleteClickListener owner, String message) {
                this.owner = owner;
                this.message = message;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugHelper.logDialogButton("HistoryAdapter3", message, which);
                owner.adapter.deleteListener.onDeleteConfirmed(owner.position);
            }

        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        if (ret == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with no parent gives no layout params, so they are set here: 200dp wide
            // and full height.
            ret = inflater.inflate(R.layout.item_history, null);

            int width = (int) DebugHelper.dpToPx(context, 200);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
            ret.setLayoutParams(lp);
        }

        try {
            JSONObject transaction = getItem(position);
            ImageView imvProfile = (ImageView) ret.findViewById(R.id.profileImage);
            TextView tvDate = (TextView) ret.findViewById(R.id.tvDate);
            TextView tvStylist = (TextView) ret.findViewById(R.id.tvStylist);
            TextView tvDispenseDate = (TextView) ret.findViewById(R.id.tvDispenseDate);


            // When TRANSACTIONSERVICE is an array, only its first entry is used. If the key or
            // COLOR_CODE is missing, the exception skips the rest of this row's binding.
            Object obj = transaction.getJSONObject("TRANSACTIONSERVICES").get("TRANSACTIONSERVICE");
            JSONObject transactionService = null;
            if (obj instanceof JSONArray) {
                JSONArray ja = (JSONArray) obj;
                transactionService = ja.getJSONObject(0);
            } else if (obj instanceof JSONObject) {
                transactionService = (JSONObject) obj;
            }

            if (transactionService != null) {
                String code = transactionService.getString("COLOR_CODE");
                if (code.startsWith("M")) {
                    Picasso.get().load(R.drawable.ic_touch).into(imvProfile);
                } else {
                    int fileId = transaction.getInt("FK_PERSONNEL_FILE_ID");
                    AppLog.debug("IMG", "fileId : " + fileId);
                    ImageLoader.loadImage(this, context, fileId, imvProfile, null, -1, -1);
                }
            } else {
                int fileId = transaction.getInt("FK_PERSONNEL_FILE_ID");
                AppLog.debug("IMG", "fileId : " + fileId);
                ImageLoader.loadImage(this, context, fileId, imvProfile, null, -1, -1);
            }

            String modifiedDate = transaction.getString("MODIFIED_DATE");
            int stylistId = transaction.getInt("FK_STYLIST_ID");
            String stylisttName = transaction.getString("STYLIST_NAME");

            View itemTextArea = ret.findViewById(R.id.itemTextArea);

            String dispenseDateTime = "";
            // TRANSACTIONSERVICE may be an object or an array, as above. Any missing key leaves
            // the dispense date empty.
            try {
                JSONObject transactionServices = transaction.getJSONObject("TRANSACTIONSERVICES");
                Object ts = transactionServices.get("TRANSACTIONSERVICE");

                dispenseDateTime = transaction.getString("DISPENSE_DATETIME");
            } catch (Exception e) {
            }

            // A non-empty value without "xsi:nil" marks the card as completed. A value shaped like
            // yyyy-MM-ddTHH:mm:ss.SSS is shown as a marker character followed by yyyy-MM-dd
            // HH:mm:ss.
            if (!TextUtils.isEmpty(dispenseDateTime) && !dispenseDateTime.contains("xsi:nil")) {
                itemTextArea.setBackgroundResource(R.drawable.completed_bg);

                String spacedDateTime = dispenseDateTime.replace('T', ' ');

                String[] arr = spacedDateTime.split("\\.");
                dispenseDateTime = "\u24D3 " + arr[0];
            } else {
                itemTextArea.setBackgroundColor(getContext().getResources().getColor(R.color.black));
                dispenseDateTime = "";
            }

            tvDispenseDate.setText(dispenseDateTime);

            String spacedDate = modifiedDate.replace('T', ' ');
            String[] arr = spacedDate.split("\\.");
            String date = arr[0];

            // The stored time is parsed in the default time zone, then shifted by 5 hours plus
            // that zone's offset at the shifted time. In a zone at +9 hours, a stored 10:00:00 is
            // shown as 00:00:00 on the next day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = simpleDateFormat.parse(date);

            Calendar cal = Calendar.getInstance();  // creates calendar
            cal.setTime(parsedDate);// sets calendar time/date
            cal.add(Calendar.HOUR, 5);
            System.out.println("utc : " + cal.getTime());
            cal.add(Calendar.MILLISECOND, simpleDateFormat.getTimeZone().getOffset(cal.getTimeInMillis()));

            tvDate.setText("\u24E2 " + simpleDateFormat.format(cal.getTime()));
            // When a deposit is required the stylist line is hidden. Otherwise it shows the
            // localized "by" text and the name.
            if (MainActivity.context.isDepositRequired()) {
                tvStylist.setVisibility(View.GONE);
            } else {
                tvStylist.setText(getContext().getString(R.string.by) + " " + stylisttName);
            }

            View delete = ret.findViewById(R.id.btn_close);
            // A new listener is attached on every bind, so a recycled card always deletes the
            // position it currently shows.
            if (delete != null)
                delete.setOnClickListener(new DeleteClickListener(this, position));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
