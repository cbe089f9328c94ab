package com.telvelix.model;

import javax.persistence.Embeddable;

/**
 * A diagnosis (test or finding) named at a doctor visit.
 */
@Embeddable
public class DoctorVisitDiagnosisItem {
	/**
	 * The only field; the item has no id of its own.
	 */
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
