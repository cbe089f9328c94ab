/*
 * Stand-in for the maker's licence server, which can't be had here. No licence key exists and none is made:
 * every request is refused, so a plug-in that requires a licence is never started.
 */
package com.telvelix.license;

import com.telvelix.extension.License;

public class LicenseServer {

	/**
	 * Always refuses: returns no licence.
	 */
	public static License getLicense(String pluginId, String productName, String securityCode) {
		return null;
	}
}
