package com.telvelix.model;

/**
 * Direction of money in a transaction: CREDIT brings money in, DEBIT and OUT take it out.
 */
public enum TransactionType {
	/**
	 * BalanceUpdateTransactionDAO compares these names with the stored transaction type string, so
	 * renaming a constant breaks that match.
	 */
	CREDIT, DEBIT, OUT
}
