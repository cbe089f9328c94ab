/*
 * Persists a program user in the USERS table, with first and last name, an outlet id kept as a
 * plain string, a long password, and a many-to-one link to the cash drawer the user currently
 * works on.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

/**
 * A user of the program, with the cash drawer they work on.
 */
@Entity
@Table(name = "USERS")
public class User {
	@Id
	private String id;
	private String firstName;
	private String lastName;
	/**
	 * The user's long password; signed tokens for the user are keyed by it.
	 */
	private String longPassword;
	private String outletId;
	/**
	 * Null when no drawer is assigned; the drawer is a separate entity held by reference, so
	 * changing it here does not change the drawer row.
	 */
	@ManyToOne
	private CashDrawer currentCashDrawer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		// A missing part counts as empty and the result is trimmed. First name "A" with no last
		// name gives "A", and both null give an empty string, never null.
		return StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
	}

	public String getLongPassword() {
		return longPassword;
	}

	public void setLongPassword(String longPassword) {
		this.longPassword = longPassword;
	}

	public String getOutletId() {
		return outletId;
	}

	public void setOutletId(String outletId) {
		this.outletId = outletId;
	}

	public CashDrawer getCurrentCashDrawer() {
		return currentCashDrawer;
	}

	public void setCurrentCashDrawer(CashDrawer currentCashDrawer) {
		this.currentCashDrawer = currentCashDrawer;
	}
}
