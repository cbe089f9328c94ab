package com.telvelix.model;

/**
 * How a card payment was taken, as kept in PosTransaction's card reader field.
 */
public enum CardReader {
	EXTERNAL_TERMINAL;

	/**
	 * The reader named by the string, or null when it names none.
	 */
	public static CardReader fromString(String name) {
		// Case is ignored, and a null or unknown name gives null.
		for (CardReader reader : values()) {
			if (reader.name().equalsIgnoreCase(name)) {
				return reader;
			}
		}
		return null;
	}
}
