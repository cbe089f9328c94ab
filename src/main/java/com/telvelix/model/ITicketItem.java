package com.telvelix.model;

/**
 * A line of a receipt: what it shows and its amount, both as printed.
 */
public interface ITicketItem {
	/**
	 * May span several lines, as ComboTicketItem's does.
	 */
	String getNameDisplay();

	String getSubTotalAmountDisplay();
}
