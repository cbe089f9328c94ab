package com.telvelix.report.model;

/**
 * One account's line of a balance sheet: the account id and name, the net amount and, where
 * asked for, the debit and credit parts and the direction.
 */
public class BalanceSheetLedgerEntryModel {
	private String coaId;
	private String name;
	/**
	 * Amount and direction read null until set, while the debit and credit amounts read 0.
	 */
	private Double amount;
	/**
	 * Debit and credit are set apart from amount; nothing here keeps them consistent.
	 */
	private double debitAmount;
	private double creditAmount;
	private Integer direction;

	public String getCoaId() {
		return coaId;
	}

	public void setCoaId(String coaId) {
		this.coaId = coaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public double getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(double debitAmount) {
		this.debitAmount = debitAmount;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}
}
