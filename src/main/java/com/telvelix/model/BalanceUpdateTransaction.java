/*
 * JPA entity for one balance movement, where the amount and account number say how much and whose
 * balance. paymentType is stored by its enum name, and the remaining fields carry the memo, the
 * recipient and processing state. There is no logic here: every field is a plain getter and setter
 * pair that callers fill.
 */
package com.telvelix.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * A change of a balance (an accounts manager's, the store's or a bank account's): deposits,
 * withdrawals, expenses, salaries. The account number names whose balance it is.
 */
@Entity
public class BalanceUpdateTransaction {
	@Id
	private String id;
	/**
	 * A bare double: the direction of the movement is not kept in this class.
	 */
	private double amount;
	private String accountNumber;
	private String description;
	private Date eventTime;
	private String memoNo;
	private String memoImageId;
	/**
	 * STRING stores the constant's name, so reordering PaymentType leaves saved rows valid, but
	 * renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	private PaymentType paymentType;
	private String recepientId;
	/**
	 * A plain string column; nothing in this class limits it to a fixed set of values.
	 */
	private String transactionSubType;
	/**
	 * False for a new object; nothing in this class changes it, so callers set it.
	 */
	private boolean accountProcessed;
	private Date lastUpdateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public String getMemoNo() {
		return memoNo;
	}

	public void setMemoNo(String memoNo) {
		this.memoNo = memoNo;
	}

	public String getMemoImageId() {
		return memoImageId;
	}

	public void setMemoImageId(String memoImageId) {
		this.memoImageId = memoImageId;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public String getRecepientId() {
		return recepientId;
	}

	public void setRecepientId(String recepientId) {
		this.recepientId = recepientId;
	}

	public String getTransactionSubType() {
		return transactionSubType;
	}

	public void setTransactionSubType(String transactionSubType) {
		this.transactionSubType = transactionSubType;
	}

	public boolean isAccountProcessed() {
		return accountProcessed;
	}

	public void setAccountProcessed(boolean accountProcessed) {
		this.accountProcessed = accountProcessed;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
