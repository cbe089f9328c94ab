/*
 * Exposes the database version number, 454, as one public constant.
 */
package com.telvelix.util;

public class DatabaseVersionHistory {

	public static final int DATABASE_VERSION = 454;
}
