package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A bank account that custom payments can be linked to; its balance rows are the balance update
 * transactions whose account number is this account's id.
 */
@Entity
public class BankAccount {
	/**
	 * This id is also the account number on the balance update transactions of this account.
	 */
	@Id
	private String id;
	private String name;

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
}
