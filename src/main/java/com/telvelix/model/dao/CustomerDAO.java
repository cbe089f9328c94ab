/*
 * Single DAO for Customer rows, created on first use; every read and write comes from GenericDAO.
 */
package com.telvelix.model.dao;

import com.telvelix.model.Customer;

/**
 * Customers and patients.
 */
public class CustomerDAO extends GenericDAO {
	private static CustomerDAO instance;

	public static CustomerDAO getInstance() {
		if (instance == null) {
			instance = new CustomerDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Customer.class;
	}
}
