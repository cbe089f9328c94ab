package com.telvelix.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the online-order services and their notifications, from the mqtt_client_messages bundle.
 */
public class MqttClientMessages {
	/**
	 * Loaded once when the class loads; if the bundle is missing, the class fails to initialise.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("mqtt_client_messages"); //$NON-NLS-1$

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in marks, for example "!x!", instead of throwing.
			return '!' + key + '!';
		}
	}
}
