package com.telvelix.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The ids of the objects, for messages and logs.
	 */
	public static <T> List<String> getStringIds(List<T> objects, Class<T> type) {
		return getStringIds(objects, type, "getId"); //$NON-NLS-1$
	}

	/**
	 * What the named getter of the type gives for each of the objects, as text.
	 */
	public static <T> List<String> getStringIds(List<T> objects, Class<T> type, String getterName) {
		try {
			Method getter = type.getMethod(getterName);
			List<String> ids = new ArrayList<>();
			for (T object : objects) {
				ids.add(String.valueOf(getter.invoke(object)));
			}
			return ids;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
