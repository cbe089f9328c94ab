/*
 * Single DAO for Doctor rows, created on first use.
 */
package com.telvelix.model.dao;

import com.telvelix.model.Doctor;

/**
 * Doctors.
 */
public class DoctorDAO extends GenericDAO {
	private static DoctorDAO instance;

	public static DoctorDAO getInstance() {
		if (instance == null) {
			instance = new DoctorDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Doctor.class;
	}

	/**
	 * Typed get: the row is loaded in a new session that closes on return, so the Doctor comes
	 * back detached.
	 */
	public Doctor get(String id) {
		return super.get(id);
	}
}
