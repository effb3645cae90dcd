/*
 * Turns a birth date string into an age in whole years, and turns a gender code into a
 * capitalised, localized label for display.
 */
package com.torrilor.hairapp.util;

import android.content.Context;

import com.lghnh.colorformulator.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgeUtils {

	
	/**
	 * Parses "dd MMM yyyy" with English month names, e.g. "05 Mar 1990". Any string that fails to
	 * parse yields "0".
	 */
	public static String ageFromDate( String fullDate ) {

		AppLog.debug( "HTP", "fullDate : " + fullDate );

		String dateFormat = "dd MMM yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat( dateFormat ,  Locale.ENGLISH );

		try {
			Date birthDate = sdf.parse( fullDate );
			Calendar today = Calendar.getInstance();
			Calendar birthDay = Calendar.getInstance();
			birthDay.setTime( birthDate );

			int bdMonth = birthDay.get( Calendar.MONTH );
			int bdDayOfMonth = birthDay.get( Calendar.DAY_OF_MONTH );

			int tdMonth = today.get( Calendar.MONTH );
			int tdDayOfMonth = today.get( Calendar.DAY_OF_MONTH );

			// The year difference is reduced by one until this year's birthday has come. Born 15
			// Mar 2000 and today 10 Mar 2024: the months are equal and 15 > 10, so the result is
			// 2024 - 2000 - 1, "23". On 15 Mar it gives "24".
			if ( bdMonth < tdMonth ) {

				return String.valueOf( today.get( Calendar.YEAR ) - birthDay.get( Calendar.YEAR ) );

			} else if ( bdMonth > tdMonth ) {

				return String.valueOf( today.get( Calendar.YEAR ) - birthDay.get( Calendar.YEAR ) - 1 );

			} else {

				// bdMonth == tdMonth

				if ( bdDayOfMonth > tdDayOfMonth ) {

					return String.valueOf( today.get( Calendar.YEAR ) - birthDay.get( Calendar.YEAR ) - 1 );

				} else {

					return String.valueOf( today.get( Calendar.YEAR ) - birthDay.get( Calendar.YEAR ) );

				}
			}

		} catch ( ParseException e ) {
			e.printStackTrace();
			return "0";
		}
	}


	public static String genderLabel( Context ctx, final int gender ) {

		// Code 0x02 picks the MALE string and every other value picks FEMALE. The label is
		// lower-cased, then its first letter is upper-cased.
		String typeName = ( (gender == 0x02) ? ctx.getString( R.string.MALE ) : ctx.getString(R.string.FEMALE) ).toLowerCase();
		typeName = typeName.substring( 0, 1 ).toUpperCase() + typeName.substring( 1 );

		return typeName;
	}
}
