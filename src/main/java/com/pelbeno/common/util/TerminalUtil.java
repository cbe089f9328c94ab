package com.pelbeno.common.util;

import java.util.UUID;

import com.telvelix.config.TerminalConfig;

public class TerminalUtil {

	/**
	 * This terminal's key: made once, then kept in the terminal's settings.
	 */
	public static synchronized String getSystemUID() {
		String key = TerminalConfig.getTerminalKey();
		// synchronized keeps two callers in this JVM from each making and storing a different key.
		if (key == null) {
			key = UUID.randomUUID().toString();
			TerminalConfig.setTerminalKey(key);
		}
		return key;
	}
}
