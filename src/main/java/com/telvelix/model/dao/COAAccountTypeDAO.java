/*
 * DAO for COAAccountType rows, with one shared instance created on first use.
 */
package com.telvelix.model.dao;

import java.io.Serializable;

import org.hibernate.Session;

import com.telvelix.model.COAAccountType;

/**
 * Account types of the chart of accounts.
 */
public class COAAccountTypeDAO extends GenericDAO {
	private static COAAccountTypeDAO instance;

	public static COAAccountTypeDAO getInstance() {
		if (instance == null) {
			instance = new COAAccountTypeDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return COAAccountType.class;
	}

	/**
	 * Made public, where GenericDAO's version is protected, so callers outside the package can
	 * save into a session they open and commit themselves.
	 */
	@Override
	public Serializable save(Object obj, Session s) {
		return super.save(obj, s);
	}
}
