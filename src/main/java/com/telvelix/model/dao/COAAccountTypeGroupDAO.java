/*
 * DAO for COAAccountTypeGroup rows, with one shared instance created on first use.
 */
package com.telvelix.model.dao;

import java.io.Serializable;

import org.hibernate.Session;

import com.telvelix.model.COAAccountTypeGroup;

/**
 * Account type groups of the chart of accounts.
 */
public class COAAccountTypeGroupDAO extends GenericDAO {
	private static COAAccountTypeGroupDAO instance;

	public static COAAccountTypeGroupDAO getInstance() {
		if (instance == null) {
			instance = new COAAccountTypeGroupDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return COAAccountTypeGroup.class;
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
