package com.telvelix;

import com.telvelix.model.Ticket;

/**
 * The list of tickets that the plug-ins' buttons act on.
 */
public interface ITicketList {

	/**
	 * The ticket that plug-in buttons act on.
	 */
	Ticket getSelectedTicket();

	/**
	 * Reloads the list; called after a filter change or a cloud sync.
	 */
	void updateTicketList();
}
