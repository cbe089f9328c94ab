package com.telvelix.model.dao;

import com.telvelix.model.Ticket;

/**
 * Tickets with their items and transactions.
 */
public class TicketDAO extends GenericDAO {
	private static TicketDAO instance;

	public static TicketDAO getInstance() {
		if (instance == null) {
			instance = new TicketDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Ticket.class;
	}
}
