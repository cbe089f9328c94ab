/*
 * Keeps one PayOutTransactionDAO, created on the first getInstance call, and maps the DAO to
 * PayOutTransaction for GenericDAO's get and findAll.
 */
package com.telvelix.model.dao;

import com.telvelix.model.PayOutTransaction;

/**
 * Instance and mapped class of PayOutTransactionDAO.
 */
public class BasePayOutTransactionDAO extends GenericDAO {
	private static PayOutTransactionDAO instance;

	public static PayOutTransactionDAO getInstance() {
		if (instance == null) {
			instance = new PayOutTransactionDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return PayOutTransaction.class;
	}
}
