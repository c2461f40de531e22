/*
 * Date truncation helper.
 */
package net.taldatec.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * Der Tag des Datums um 00:00
	 */
	public static Date stripTime(Date date) {
		// Uses the JVM default time zone, so 14:35 becomes 00:00 of that local day; a null date
		// throws.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
