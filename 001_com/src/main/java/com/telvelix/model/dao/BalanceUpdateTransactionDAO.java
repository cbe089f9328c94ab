package com.telvelix.model.dao;

import com.telvelix.model.BalanceUpdateTransaction;

/**
 * Balance update transactions.
 */
public class BalanceUpdateTransactionDAO extends GenericDAO {
	private static BalanceUpdateTransactionDAO instance;

	public static BalanceUpdateTransactionDAO getInstance() {
		if (instance == null) {
			instance = new BalanceUpdateTransactionDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return BalanceUpdateTransaction.class;
	}
}
