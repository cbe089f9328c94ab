package com.telvelix.model.dao;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

import com.telvelix.model.Ticket;
import com.telvelix.swing.PaginatedTableModel;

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

	/**
	 * Loads the model's page of the shop's tickets, newest first, and the count of all of them.
	 */
	public void loadTickets(PaginatedTableModel model) {
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(Ticket.class);
			// The count is taken before ordering and paging, so it covers every ticket, not one
			// page.
			model.setNumRows(rowCount(criteria));
			criteria.addOrder(Order.desc(Ticket.PROP_CREATE_DATE));
			// No filter is added, so pages run over all tickets.
			criteria.setFirstResult(model.getCurrentRowIndex());
			criteria.setMaxResults(model.getPageSize());
			model.setRows(criteria.list());
		}
	}
}
