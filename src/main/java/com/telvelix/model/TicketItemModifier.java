package com.telvelix.model;

import javax.persistence.Embeddable;

/**
 * A modifier added to a ticket item.
 */
@Embeddable
public class TicketItemModifier {
	/**
	 * This is an embeddable value with no id of its own, so it exists only inside its item's
	 * modifier list.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
