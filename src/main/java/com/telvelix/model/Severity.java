package com.telvelix.model;

/**
 * How severe an allergy is.
 */
public enum Severity {
	MILD("Mild"), MODERATE("Moderate"), SEVERE("Severe"), UNKNOWN("Unknown"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final String displayString;

	Severity(String displayString) {
		this.displayString = displayString;
	}

	public String getDisplayString() {
		return displayString;
	}

	/**
	 * The severity whose name or display string is given, ignoring case; UNKNOWN for a blank or other value.
	 */
	public static Severity fromString(String value) {
		for (Severity severity : values()) {
			// A null value matches nothing, since equalsIgnoreCase returns false for null.
			if (severity.name().equalsIgnoreCase(value) || severity.displayString.equalsIgnoreCase(value)) {
				return severity;
			}
		}
		// So "moderate" gives MODERATE, and "high" gives UNKNOWN.
		return UNKNOWN;
	}
}
