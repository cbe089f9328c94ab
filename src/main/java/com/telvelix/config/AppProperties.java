/*
 * Loads /app.properties once, on first use of the class; both getters read that copy and return
 * null for a missing key.
 */
package com.telvelix.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's name and version, from /app.properties.
 */
public class AppProperties {
	private static final Properties properties = new Properties();

	static {
		try (InputStream in = AppProperties.class.getResourceAsStream("/app.properties")) { //$NON-NLS-1$
			properties.load(in);
		} catch (IOException e) {
			// Failing here leaves the class unusable; later uses throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getAppName() {
		return properties.getProperty("app.name"); //$NON-NLS-1$
	}

	public static String getVersion() {
		return properties.getProperty("app.version"); //$NON-NLS-1$
	}
}
