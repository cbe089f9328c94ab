/*
 * Stores one named reason for paying money out, identified by a string id.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Why money was paid out.
 */
@Entity
public class PayoutReason {
	/**
	 * Matches the name field, so renaming that field means updating this constant too.
	 */
	public static final String PROP_NAME = "name"; //$NON-NLS-1$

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
