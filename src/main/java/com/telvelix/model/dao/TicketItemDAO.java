/*
 * Looks up TicketItem rows by lab test id, inside a session the caller owns.
 */
package com.telvelix.model.dao;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.TicketItem;

/**
 * Ticket items.
 */
public class TicketItemDAO extends GenericDAO {
	private static TicketItemDAO instance;

	public static TicketItemDAO getInstance() {
		if (instance == null) {
			instance = new TicketItemDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return TicketItem.class;
	}

	/**
	 * The ticket item holding the lab test id; null when none does.
	 */
	public TicketItem findByLabTest(String labTestId, Session session) {
		// Runs in the caller's session, which stays open. setMaxResults(1) makes uniqueResult
		// return the first match rather than fail when ids repeat.
		return (TicketItem) session.createCriteria(TicketItem.class).add(Restrictions.eq(TicketItem.PROP_LAB_TEST_ID, labTestId)).setMaxResults(1).uniqueResult();
	}
}
