/*
 * DAO for ChartOfAccounts rows, with one shared instance created on first use.
 */
package com.telvelix.model.dao;

import java.io.Serializable;

import org.hibernate.Session;

import com.telvelix.model.ChartOfAccounts;

/**
 * Accounts of the chart of accounts.
 */
public class ChartOfAccountsDAO extends GenericDAO {
	private static ChartOfAccountsDAO instance;

	public static ChartOfAccountsDAO getInstance() {
		if (instance == null) {
			instance = new ChartOfAccountsDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return ChartOfAccounts.class;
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
