package com.telvelix.model;

/**
 * Sub types of a balance update transaction.
 */
public enum BalanceSubType {
	/**
	 * BalanceUpdateTransaction keeps its subtype as a plain string, not as this enum.
	 */
	EXPENSE_REFUND, EXPENSE_REVERT
}
