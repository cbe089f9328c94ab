/*
 * Stores one named receiver of payouts, identified by its string id, with no logic beyond getters
 * and setters.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Who received a payout.
 */
@Entity
public class PayoutRecepient {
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
