package com.telvelix.extension;

/**
 * A plug-in licence as the licence source hands it out.
 */
public interface License {

	/**
	 * A plug-in that requires a licence is started only when this is true.
	 */
	boolean isValid();

	String getHolderEmail();
}
