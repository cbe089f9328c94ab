package com.telvelix.model.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date formatting and ages.
 */
public class DateUtil {

	/**
	 * The age on today's date: years ("34Y"), or months and days for a child under one ("3M 12D").
	 */
	public static String calculateAge(Date dateOfBirth) {
		// Converted in the system default zone. A null date throws NullPointerException.
		LocalDate birth = Instant.ofEpochMilli(dateOfBirth.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		Period age = Period.between(birth, LocalDate.now());
		// For example, 1 year 2 months gives "1Y". A birth date in the future gives negative
		// parts.
		if (age.getYears() > 0) {
			return age.getYears() + "Y"; //$NON-NLS-1$
		}
		return age.getMonths() + "M " + age.getDays() + "D"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Server and screen share this machine's clock, so the time stays as it is.
	 */
	public static Date convertServerTimeToBrowserTime(Date date) {
		return date;
	}

	public static String simplifyDateAndTime(Date date, String pattern) {
		// A new formatter per call, because SimpleDateFormat instances are not thread-safe. A null
		// date gives an empty string.
		return date == null ? "" : new SimpleDateFormat(pattern).format(date); //$NON-NLS-1$
	}

	public static String formatAsShortDate(Date date) {
		return simplifyDateAndTime(date, "dd MMM yy"); //$NON-NLS-1$
	}

	public static String formatDateWithTime(Date date) {
		// hh is the 12-hour clock, and a adds the AM/PM marker in the default locale.
		return simplifyDateAndTime(date, "dd MMM yy hh:mm a"); //$NON-NLS-1$
	}
}
