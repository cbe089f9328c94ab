package com.telvelix.extension;

/**
 * A plug-in the host loads from the class path.
 */
public interface FloreantPlugin {
	/**
	 * Identifies the plug-in; also passed to the licence lookup.
	 */
	String getId();
}
