package com.telvelix.model;

import javax.persistence.Entity;

/**
 * An expense paid from an accounts manager's or the store's balance.
 */
@Entity
public class ExpenseTransaction extends PosTransaction {

	/**
	 * The chart of accounts code the expense is booked to.
	 */
	public void putChartOfAccountsCode(String code) {
		// Kept as a transaction property under this key; readers must use the same key.
		addProperty("chartOfAccountsCode", code); //$NON-NLS-1$
	}

	/**
	 * The balance update transaction the expense was paid through.
	 */
	public void putBalanceUpdateTransId(String balanceUpdateTransId) {
		addProperty("balanceUpdateTransId", balanceUpdateTransId); //$NON-NLS-1$
	}
}
