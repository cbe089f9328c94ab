/*
 * Keeps one ExpenseTransactionDAO, created on the first getInstance call, and maps the DAO to
 * ExpenseTransaction for GenericDAO's get and findAll.
 */
package com.telvelix.model.dao;

import com.telvelix.model.ExpenseTransaction;

/**
 * Instance and mapped class of ExpenseTransactionDAO.
 */
public class BaseExpenseTransactionDAO extends GenericDAO {
	private static ExpenseTransactionDAO instance;

	public static ExpenseTransactionDAO getInstance() {
		if (instance == null) {
			instance = new ExpenseTransactionDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return ExpenseTransaction.class;
	}
}
