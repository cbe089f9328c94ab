/*
 * Lists the ways a transaction can be paid, each paired with a fixed English label for display.
 */
package com.telvelix.model;

/**
 * How a transaction is paid.
 */
public enum PaymentType {
	CASH("Cash"), CREDIT_CARD("Credit card"), DEBIT_CARD("Debit card"), BANK_ACCOUNT("Bank account"), CUSTOM_PAYMENT("Custom payment"),
	MEMBER_ACCOUNT("Member account"), ADVANCE_ADJUSTMENT("Advance adjustment");

	private final String displayString;

	private PaymentType(String displayString) {
		this.displayString = displayString;
	}

	/**
	 * Returns that label, such as "Credit card" for CREDIT_CARD.
	 */
	public String getDisplayString() {
		return displayString;
	}
}
