/*
 * JPA entity for a doctor, holding a name, a designation and a department. The department is kept
 * as a Department id string rather than a relation, so loading a doctor does not load it.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A doctor, with the department they work in.
 */
@Entity
public class Doctor {
	@Id
	private String id;
	private String name;
	private String doctorDesignation;
	private String doctorDepartmentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDoctorDesignation() {
		return doctorDesignation;
	}

	public void setDoctorDesignation(String doctorDesignation) {
		this.doctorDesignation = doctorDesignation;
	}

	public String getDoctorDepartmentId() {
		return doctorDepartmentId;
	}

	public void setDoctorDepartmentId(String doctorDepartmentId) {
		this.doctorDepartmentId = doctorDepartmentId;
	}
}
