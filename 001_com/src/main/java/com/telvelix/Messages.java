package com.telvelix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

// PROVISIONAL (branch uikit): the program's message bundle as far as the UI kit reads it; the
// owner's Messages replaces it.
public class Messages {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("messages"); //$NON-NLS-1$

/**
 * The program's user messages, from the bundle messages.properties.
 */
public class Messages {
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
