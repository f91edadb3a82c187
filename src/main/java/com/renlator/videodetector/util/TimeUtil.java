/*
 * Formats a date by pattern, making a new SimpleDateFormat on each call.
 */
package com.renlator.videodetector.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
