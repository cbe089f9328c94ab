/*
 * Data-access object bound to PosTransaction. Its save with a caller's session passes straight to
 * the GenericDAO save and returns the identifier that call gives.
 */
package com.telvelix.model.dao;

import java.io.Serializable;

import org.hibernate.Session;

import com.telvelix.model.PosTransaction;

/**
 * Transactions of every kind.
 */
public class PosTransactionDAO extends GenericDAO {
	private static PosTransactionDAO instance;

	public static PosTransactionDAO getInstance() {
		if (instance == null) {
			instance = new PosTransactionDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return PosTransaction.class;
	}

	@Override
	public Serializable save(Object obj, Session s) {
		return super.save(obj, s);
	}
}
