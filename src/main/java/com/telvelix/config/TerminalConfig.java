/*
 * Reads the terminal's properties file lazily into one shared Properties object and serves every
 * getter from it; each setter changes that object first and then rewrites the whole file, so a
 * value stays in memory even when the write throws. The typed accessors wrap fixed keys: both
 * order-source filters default to true, the order type filter to the shared ALL text, and the
 * terminal key to null until one is set.
 */
package com.telvelix.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import com.telvelix.POSConstants;

/**
 * This terminal's own settings, kept between runs in a properties file (system property
 * {@value #CONFIG_FILE}; by default ~/.telvelix/terminal.properties).
 */
public class TerminalConfig {
	public static final String CONFIG_FILE = "telvelix.terminal.config"; //$NON-NLS-1$
	private static final String ORDER_TYPE_FILTER = "order_type_filter"; //$NON-NLS-1$
	private static final String MENUGREAT_ORDER_FILTER = "menugreat_order_filter"; //$NON-NLS-1$
	private static final String WOOCOMMERCE_ORDER_FILTER = "woocommerce_order_filter"; //$NON-NLS-1$
	private static final String TERMINAL_KEY = "terminal_key"; //$NON-NLS-1$

	private static Properties properties;

	private static synchronized Properties getProperties() {
		// Loaded once; a missing file gives empty settings, and the file is not read again, so
		// edits made to it while running are not seen.
		if (properties == null) {
			properties = new Properties();
			File file = getFile();
			if (file.exists()) {
				try (FileReader reader = new FileReader(file)) {
					properties.load(reader);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return properties;
	}

	private static File getFile() {
		return new File(System.getProperty(CONFIG_FILE, System.getProperty("user.home") + "/.telvelix/terminal.properties")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String getString(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	public static synchronized void setString(String key, String value) {
		getProperties().setProperty(key, value);
		File file = getFile();
		// Creates the folder on the first save; its result is not checked, so a failure shows up
		// as the writer's IOException.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			// Uses the field directly, which getProperties above has just set.
			properties.store(writer, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getOrderTypeFilter() {
		return getString(ORDER_TYPE_FILTER, POSConstants.ALL);
	}

	public static void setOrderTypeFilter(String filter) {
		setString(ORDER_TYPE_FILTER, filter);
	}

	public static boolean isSelectedMenugreatOrderFilter() {
		// Any stored text other than true, ignoring case, reads as false; an absent key reads as
		// true.
		return Boolean.parseBoolean(getString(MENUGREAT_ORDER_FILTER, "true")); //$NON-NLS-1$
	}

	public static void setSelectedMenugreatOrderFilter(boolean selected) {
		setString(MENUGREAT_ORDER_FILTER, String.valueOf(selected));
	}

	public static boolean isSelectedWoocommerceOrderFilter() {
		return Boolean.parseBoolean(getString(WOOCOMMERCE_ORDER_FILTER, "true")); //$NON-NLS-1$
	}

	public static void setSelectedWoocommerceOrderFilter(boolean selected) {
		setString(WOOCOMMERCE_ORDER_FILTER, String.valueOf(selected));
	}

	public static String getTerminalKey() {
		return getString(TERMINAL_KEY, null);
	}

	public static void setTerminalKey(String key) {
		setString(TERMINAL_KEY, key);
	}
}
