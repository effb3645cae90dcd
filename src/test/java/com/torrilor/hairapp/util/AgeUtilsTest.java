/*
 * Feeds AgeUtils.ageFromDate birthdays in the English "dd MMM yyyy" form, built around today's
 * date, and checks the labels AgeUtils.genderLabel gives for gender codes 1 and 2.
 */
package com.torrilor.hairapp.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The "age, gender" line of the customer list (CustomerAdapter). */
@RunWith(RobolectricTestRunner.class)
public class AgeUtilsTest {
	@Test
	public void ageCountsTheBirthdayFromItsDayOn() {
		// A birthday that fell yesterday or falls today, 30 years back, counts as 30. One that
		// falls tomorrow still counts as 29.
		assertEquals("30", AgeUtils.ageFromDate(birthDate(-1)));
		assertEquals("30", AgeUtils.ageFromDate(birthDate(0)));
		assertEquals("29", AgeUtils.ageFromDate(birthDate(1)));
		// A date in another pattern gives "0" rather than an exception.
		assertEquals("0", AgeUtils.ageFromDate("1990-03-05")); // not "dd MMM yyyy"
	}

	@Test
	public void genderLabelIsCapitalisedMaleOnlyForTwo() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Male", AgeUtils.genderLabel(context, 0x02));
		assertEquals("Female", AgeUtils.genderLabel(context, 0x01));
	}

	/** "dd MMM yyyy" of the day 30 years ago, shifted by the given days. */
	private static String birthDate(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.add(Calendar.YEAR, -30);
		return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(c.getTime());
	}
}
