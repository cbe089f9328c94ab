package com.telvelix.print;

/**
 * How a receipt printer is reached; a printer of no listed type is an AWT print service.
 */
public enum PrinterType {
	NETWORK("Network"), SERIAL("Serial"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The display name of the type, fixed by its constant.
	 */
	private final String name;

	PrinterType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
