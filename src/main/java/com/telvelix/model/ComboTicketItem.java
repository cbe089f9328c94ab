package com.telvelix.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OrderColumn;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A combo sold as one ticket item, priced as a whole, made of the named items.
 */
@Entity
public class ComboTicketItem extends TicketItem {
	/**
	 * The order column keeps the item names in the order they were set.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@OrderColumn
	private List<String> comboItemNames = new ArrayList<>();

	/**
	 * The combo's own line, then each of its items on a line of its own.
	 */
	@Override
	public String getNameDisplay() {
		StringBuilder display = new StringBuilder(super.getNameDisplay());
		for (String name : comboItemNames) {
			// Each item name goes on its own line, indented two spaces, as in "Lunch\n  Rice\n
			// Tea". A combo with no items shows only its own line.
			display.append("\n  ").append(name); //$NON-NLS-1$
		}
		return display.toString();
	}

	public List<String> getComboItemNames() {
		return comboItemNames;
	}

	public void setComboItemNames(List<String> comboItemNames) {
		this.comboItemNames = comboItemNames;
	}
}
