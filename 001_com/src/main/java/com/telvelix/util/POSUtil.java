package com.telvelix.util;

/**
 * Helpers of the program (provisional: only what the shared model's build needs).
 */
public class POSUtil {

	/**
	 * A query result as an amount: a number's double value, 0 for anything else (such as the null
	 * sum of no rows).
	 */
	public static double getDoubleAmount(Object result) {
		return result instanceof Number ? ((Number) result).doubleValue() : 0;
	}
}
