package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A group of account types (asset, equity, expense, liabilities, revenue) with the direction its
 * balances normally take.
 */
@Entity
public class COAAccountTypeGroup {
	@Id
	private String id;
	private String name;
	/**
	 * Boxed, so it is null until set.
	 */
	private Integer accountDirection;

	/**
	 * JPA needs this no-argument constructor.
	 */
	public COAAccountTypeGroup() {
	}

	public COAAccountTypeGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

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

	public Integer getAccountDirection() {
		return accountDirection;
	}

	public void setAccountDirection(Integer accountDirection) {
		this.accountDirection = accountDirection;
	}
}
