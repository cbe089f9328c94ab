package com.telvelix.model;

/**
 * What a ledger row was posted for.
 */
public enum LedgerEntryType {
	/**
	 * LedgerEntry keeps its type as a plain string, not as this enum.
	 */
	ORDER_ENTRY, PURCHASE, RF_PAY, LDF_PAY, EXPENSE, SALARY, TRANSFER, IN, OUT
}
