package com.telvelix.model;

import javax.persistence.Embeddable;

/**
 * An allergy noted at a booking; severity holds a Severity name.
 */
@Embeddable
public class PatientAllergy {
	private String allergyName;
	/**
	 * Read back through Severity.fromString, which turns blank or unknown text into UNKNOWN.
	 */
	private String severity;

	public String getAllergyName() { return allergyName; }
	public void setAllergyName(String allergyName) { this.allergyName = allergyName; }
	public String getSeverity() { return severity; }
	public void setSeverity(String severity) { this.severity = severity; }
}
