package com.telvelix.model.dao;

import com.telvelix.model.PatientHistory;

/**
 * The common part of PatientHistoryDAO: its one instance and the class it maps.
 */
public class BasePatientHistoryDAO extends GenericDAO {
	/**
	 * Holds the one PatientHistoryDAO subclass instance, not an instance of this class.
	 */
	private static PatientHistoryDAO instance;

	public static PatientHistoryDAO getInstance() {
		if (instance == null) {
			instance = new PatientHistoryDAO();
		}
		return instance;
	}

	/**
	 * Overrides GenericDAO.getReferenceClass() even without the annotation. get and findAll depend
	 * on it.
	 */
	public Class getReferenceClass() {
		return PatientHistory.class;
	}
}
