/*
 * Looks up display text by key in the menugreat_messages resource bundle; a key missing from the
 * bundle comes back wrapped in exclamation marks, so the gap is visible on screen.
 */
package com.telvelix.menugreat;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MenugreatConnectorMessages {
	private static final String BUNDLE_NAME = "menugreat_messages";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
 
	private MenugreatConnectorMessages() {
	}
 
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder().append('!').append(key).append('!').toString();
		}
	}
}
