package com.telvelix.util;

import org.apache.commons.lang3.StringUtils;

public class POSUtil {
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
