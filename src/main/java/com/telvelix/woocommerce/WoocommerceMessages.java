package com.telvelix.woocommerce;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The WooCommerce plug-in's texts, from the bundle woocommerce_messages.
 */
public class WoocommerceMessages {
	/**
	 * Loaded once, on first use of the class; a missing bundle then fails class initialization
	 * rather than each lookup.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("woocommerce_messages"); //$NON-NLS-1$

	private WoocommerceMessages() {
	}

	/**
	 * A missing key gives the key between exclamation marks.
	 */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
