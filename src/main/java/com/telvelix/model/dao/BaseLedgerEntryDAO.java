/*
 * Keeps one LedgerEntryDAO, created on the first getInstance call, and points GenericDAO's get and
 * findAll at LedgerEntry.
 */
package com.telvelix.model.dao;

import com.telvelix.model.LedgerEntry;

/**
 * Instance and mapped class of LedgerEntryDAO.
 */
public class BaseLedgerEntryDAO extends GenericDAO {
	private static LedgerEntryDAO instance;

	public static LedgerEntryDAO getInstance() {
		if (instance == null) {
			instance = new LedgerEntryDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return LedgerEntry.class;
	}
}
