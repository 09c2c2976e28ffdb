package com.evtetor.vvm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.prirotor.vvm.R;

/**
 * This class contains methods to help prepare nice formatted text.
 */
@SuppressLint("SimpleDateFormat")
public final class TextUtil {
	private static final int ONE_K = 1000;
	private static final int ONE_MINUTE_IN_SECONDS = 60;
	private static final String DIVIDER = " ";

	private TextUtil() {
	}

	/**
	 * Creates a string representing the calling date.
	 * @param context : application context
	 * @param callingDate : date to format
	 * @return formatted string
	 */
	public static String  formatCallingDate(Context context, Date callingDate) {
		final StringBuilder sB = new StringBuilder();
		final long day = callingDate.getTime();
		long today = System.currentTimeMillis();
		final Time startTime = new Time();
		startTime.set(day);
		final Time currentTime = new Time();
		currentTime.set(today);
		// Each Julian day uses its own GMT offset, so the difference counts local calendar days
		// rather than 24-hour spans.
		final int startDay= Time.getJulianDay(day, startTime.gmtoff);
		final int currentDay= Time.getJulianDay(today, currentTime.gmtoff);
		// The absolute value makes yesterday and tomorrow both give 1, so past is needed to tell
		// them apart.
		final int days = Math.abs(currentDay - startDay);
		boolean past = today > day ? true : false;
		SimpleDateFormat df;
		if (days == 0) {
			df = new SimpleDateFormat(context.getString(R.string.time_format)); 
			sB.append(df.format(callingDate));
		} else if (days == 1) {
			// Only a past date gets the "yesterday" prefix. A date one day ahead shows the time
			// alone, like today.
			if (past) {
				df = new SimpleDateFormat(context.getString(R.string.time_format));
				sB.append(context.getString(R.string.time_yesterday) + DIVIDER + df.format(callingDate));
			} else {
				df = new SimpleDateFormat(context.getString(R.string.time_format));
				sB.append(df.format(callingDate));
			}
		} else {
			// Dates two or more days away in either direction show the date format.
			df = new SimpleDateFormat(context.getString(R.string.date_format));
			sB.append(df.format(callingDate));
		}
		return sB.toString();
	}
	
	/**
	 * Formats a call length. Call length is expected to be specified in milliseconds.
	 * @param length : the length of the call in milliseconds.
	 */
	public static String formatCallDuration(Context context, long length) {
		// Example: 125400 ms gives 125 s, shown as 2 minutes and 5 seconds. Fractions of a second
		// are dropped, and under a minute only seconds appear.
		final long lengthInSeconds = length / ONE_K;
		long minutes = 0;
		long seconds = lengthInSeconds;
		if (lengthInSeconds >= ONE_MINUTE_IN_SECONDS) {
			minutes = lengthInSeconds / ONE_MINUTE_IN_SECONDS;
			seconds = lengthInSeconds - minutes * ONE_MINUTE_IN_SECONDS;
		}
		final StringBuilder sB = new StringBuilder();
		if (minutes > 0) {
			sB.append(minutes + context.getString(R.string.time_min));
			sB.append(DIVIDER);
		}
		sB.append(seconds + context.getString(R.string.time_sec));
		return sB.toString();
	}
	
	/**
	 * Creates the default name for a greeting.
	 * @param context : used to load the default greeting name.
	 */
	public static String createGenericGreetingName(Context context) {
		// The current date is passed as the format argument of the resource string.
		return context.getString(R.string.generic_greeting_name, new Date());
	}
	
}
