package com.telvelix.model;

/**
 * A patient's blood group, stored by its name and printed as its display string.
 */
public enum BloodGroupType {
	A_POSITIVE("A+"), A_NEGATIVE("A-"), B_POSITIVE("B+"), B_NEGATIVE("B-"), AB_POSITIVE("AB+"), AB_NEGATIVE("AB-"), O_POSITIVE("O+"), O_NEGATIVE("O-");

	private final String displayString;

	private BloodGroupType(String displayString) {
		this.displayString = displayString;
	}

	public String getDisplayString() {
		return displayString;
	}

	/**
	 * The blood group stored under this name (case ignored), or null when the name is none of them.
	 */
	public static BloodGroupType fromNameString(String name) {
		// Matches constant names, not display strings, so "a_positive" gives A_POSITIVE while "A+"
		// or null gives null.
		for (BloodGroupType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
