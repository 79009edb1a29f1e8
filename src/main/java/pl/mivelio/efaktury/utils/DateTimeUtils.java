/*
 * Turns epoch-millisecond timestamps and yyyy-MM-dd strings into display strings for the default
 * locale. The one-argument timeStampToDate picks a pattern from the timestamp's age and hands it
 * to the two-argument version. That version formats the date and then capitalises each word, so
 * month names start upper case. The string helpers parse yyyy-MM-dd either into a whole-day
 * distance from now or into the d.MM.yyyy pattern.
 */
package pl.mivelio.efaktury.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
	public static final long DATE_FORMAT_THRESHOLD = 1000l * 60 * 60 * 24 * 30; // last 30 days
	public static final String DATE_FORMAT_SHORT = "d MMM";
	public static final String DATE_FORMAT_MEDIUM = "dd MMM yyyy, HH:mm";
	public static final String DATE_FORMAT_FULL = "dd MMMM yyyy, HH:mm";
	public static final String DATE_FORMAT = "d.MM.yyyy";

	public static String timeStampToDate(long timeStamp){
		// Any timestamp newer than 30 days before now, future ones included, uses the short
		// day-month pattern, and older ones get the numeric date. For example, 10 days ago takes
		// DATE_FORMAT_SHORT and 40 days ago takes DATE_FORMAT.
		return timeStampToDate(timeStamp, System.currentTimeMillis() - DATE_FORMAT_THRESHOLD < timeStamp ? DATE_FORMAT_SHORT : DATE_FORMAT);
	}

	public static String timeStampToDateParcelFormat(long timeStamp) {
		return timeStampToDate(timeStamp, DATE_FORMAT_MEDIUM);
	}

	public static String timeStampToDate(long timeStamp, String format) {
		Date  date = new Date(timeStamp);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Formatting uses the JVM default locale and time zone, and the result is then passed
		// through the word capitaliser.
		return firstLetterOfMonthToUpperCase(new SimpleDateFormat(format).format(date));
	}

	public static String firstLetterOfMonthToUpperCase(String date) {
		final StringBuilder result = new StringBuilder(date.length());
		// Splits on single whitespace characters and rejoins with single spaces, upper-casing the
		// first character of every word, so "abc 12" becomes "Abc 12".
		String[] words = date.split("\\s");
		for (int i = 0, l = words.length; i < l; ++i) {
			if (i > 0)
				result.append(" ");
			result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
		}
		return result.toString();
	}

	/**
	 * check number of days from now to given date in form yyyy-MM-dd
	 * @throws java.text.ParseException if date is null or string is in not correct format
	 */
	public static int getDaysFromNow(String date) throws ParseException {
		if (date == null) {
			throw new ParseException("No date string provided", 0);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date newDate = sdf.parse(date);
		Calendar calendar;

		calendar = Calendar.getInstance();
		calendar.setTime(newDate);
		long milliseconds1 = calendar.getTimeInMillis();
		calendar = Calendar.getInstance();
		long milliseconds2 = calendar.getTimeInMillis();
		long diff = milliseconds1 - milliseconds2;
		// The millisecond difference is divided by 86,400,000 and the int cast truncates toward
		// zero. So 1.5 days ahead gives 1, and today's parsed midnight, being less than a day
		// behind now, gives 0.
		float diffDays = diff / (24 * 60 * 60 * 1000f);
		return (int)diffDays;
	}

	public static String hackyConvertDate(String date) {
		if (date == null) {
			return "";
		}

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date newDate = null;
		try {
			// A parse failure yields an empty string, the same result as null input.
			newDate = sdf2.parse(date);
		} catch (ParseException e) {
			return "";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyyy", Locale.getDefault());
		return sdf.format(newDate);
	}
}
