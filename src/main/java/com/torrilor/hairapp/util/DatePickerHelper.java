/*
 * Creates a date picker dialog set to a given time, or to a fixed default, and reports the chosen
 * date to a listener as text such as 01 Jun 2003.
 */
package com.torrilor.hairapp.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerHelper {

    public interface OnDateChosenListener {
        public void onDateChosen(String date);
    }

    public static Dialog createDialog(Context context, long date, final OnDateChosenListener listener) {
        // Default start date, used when no time is given; the month is zero-based, so 5 is June.
        int year = 2003;
        int month = 5;
        int day = 1;

        // Any negative value means no date; 0 and above is read as epoch milliseconds in the
        // device time zone.
        if (date > -1) {
            Calendar calDate = Calendar.getInstance();
            calDate.setTimeInMillis(date);

            year = calDate.get(Calendar.YEAR);
            month = calDate.get(Calendar.MONTH);
            day = calDate.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog.OnDateSetListener dpl = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so June 1 2003 arrives as 5 and is written 2003-6-1.
                // The yyyy-MM-dd parse accepts the single digits, and sdf2 then turns the date
                // into 01 Jun 2003.
                String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                try {
                    date = sdf2.format(sdf1.parse(date));
                    listener.onDateChosen(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(context, android.R.style.Theme_Holo_Dialog, dpl, year, month, day);
        // Hides the calendar view so only the spinner fields show, and clears the window
        // background to transparent.
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

}
