/*
 * Persists one terminal by id with its name and a multi-currency flag; the flag is a primitive
 * boolean, so it is false on a new object.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A terminal (one running copy of the program).
 */
@Entity
public class Terminal {
	@Id
	private String id;
	private String name;
	private boolean enableMultiCurrency;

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

	public boolean isEnableMultiCurrency() {
		return enableMultiCurrency;
	}

	public void setEnableMultiCurrency(boolean enableMultiCurrency) {
		this.enableMultiCurrency = enableMultiCurrency;
	}
}
