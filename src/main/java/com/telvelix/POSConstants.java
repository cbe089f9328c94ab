package com.telvelix;

import java.util.ResourceBundle;

/**
 * Texts shared by many screens, from the posconstants bundle.
 */
public class POSConstants {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("posconstants"); //$NON-NLS-1$

	/**
	 * Each text is read when the class loads; a missing key throws MissingResourceException and
	 * the class then fails to initialise.
	 */
	public static final String ALL = bundle.getString("ALL"); //$NON-NLS-1$
	public static final String CONFIRM = bundle.getString("CONFIRM"); //$NON-NLS-1$
	public static final String ERROR_MESSAGE = bundle.getString("ERROR_MESSAGE"); //$NON-NLS-1$
	public static final String PRINT_ERROR = bundle.getString("PRINT_ERROR"); //$NON-NLS-1$
	public static final String REFUND_BUTTON_TEXT = bundle.getString("REFUND_BUTTON_TEXT"); //$NON-NLS-1$
}
