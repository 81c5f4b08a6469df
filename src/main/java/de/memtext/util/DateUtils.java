package de.memtext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Formats a date as yyyy-MM-dd.
	 */
	public static String formatUS(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
