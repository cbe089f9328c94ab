package com.telvelix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's user messages, from the bundle messages.properties.
 */
public class Messages {
	/**
	 * Loaded once, when the class is first used; a missing bundle makes that first use fail with
	 * an error.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("messages"); //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * A missing key yields the key between exclamation marks, so the gap shows on screen.
	 */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
