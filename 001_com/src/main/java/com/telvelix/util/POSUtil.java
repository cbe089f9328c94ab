package com.telvelix.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the program.
 */
public class POSUtil {

	/**
	 * A query result as an amount: a number's double value, 0 for anything else (such as the null
	 * sum of no rows).
	 */
	public static double getDoubleAmount(Object result) {
		return result instanceof Number ? ((Number) result).doubleValue() : 0;
	}

	/**
	 * The whole number the text holds (surrounding blanks ignored), or 0 for blank or other text.
	 */
	public static int parseInteger(String text) {
		if (StringUtils.isBlank(text)) {
			return 0;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
