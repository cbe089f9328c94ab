package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A payment method the shop defines itself (mobile wallet, cheque...), with the name of its reference
 * number field and, optionally, the bank account it pays into.
 */
@Entity
public class CustomPayment {
	@Id
	private String id;
	private String name;
	/**
	 * The label shown for the reference number, not the number itself.
	 */
	private String refNumberFieldName;
	/**
	 * False on a new method until set.
	 */
	private boolean confirmPaymentImmediately;
	/**
	 * Null when the method pays into no bank account; several methods may share one account.
	 */
	@ManyToOne
	private BankAccount linkedBankAccount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefNumberFieldName() {
		return refNumberFieldName;
	}

	public void setRefNumberFieldName(String refNumberFieldName) {
		this.refNumberFieldName = refNumberFieldName;
	}

	public boolean isConfirmPaymentImmediately() {
		return confirmPaymentImmediately;
	}

	public void setConfirmPaymentImmediately(boolean confirmPaymentImmediately) {
		this.confirmPaymentImmediately = confirmPaymentImmediately;
	}

	public BankAccount getLinkedBankAccount() {
		return linkedBankAccount;
	}

	public void setLinkedBankAccount(BankAccount linkedBankAccount) {
		this.linkedBankAccount = linkedBankAccount;
	}
}
