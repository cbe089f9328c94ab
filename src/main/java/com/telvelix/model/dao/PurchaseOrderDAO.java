/*
 * Single shared data-access object whose inherited GenericDAO operations are bound to
 * PurchaseOrder through its reference class.
 */
package com.telvelix.model.dao;

import com.telvelix.model.PurchaseOrder;

/**
 * Purchase orders.
 */
public class PurchaseOrderDAO extends GenericDAO {
	private static PurchaseOrderDAO instance;

	public static PurchaseOrderDAO getInstance() {
		if (instance == null) {
			instance = new PurchaseOrderDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return PurchaseOrder.class;
	}
}
