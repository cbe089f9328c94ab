/*
 * Queries downloaded OnlineOrder rows: one by ticket id, counts per source or overall, and a page
 * of one source. Each method opens its own session and closes it on return, so the entities it
 * hands back are detached from any session.
 */
package com.telvelix.model.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.OnlineOrder;
import com.telvelix.swing.PaginationSupport;

/**
 * Downloaded online orders.
 */
public class OnlineOrderDAO extends GenericDAO {
	private static OnlineOrderDAO instance;

	public static OnlineOrderDAO getInstance() {
		if (instance == null) {
			instance = new OnlineOrderDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return OnlineOrder.class;
	}

	/**
	 * The order with the given id at its source; null when none was downloaded.
	 */
	public OnlineOrder findByTicketId(String ticketId) {
		try (Session session = createNewSession()) {
			// setMaxResults(1) keeps uniqueResult from failing when several rows share the ticket
			// id; the first row found is returned.
			return (OnlineOrder) session.createCriteria(OnlineOrder.class).add(Restrictions.eq(OnlineOrder.PROP_TICKET_ID, ticketId)).setMaxResults(1).uniqueResult();
		}
	}

	public int getNumOfOnlineOrders(String source) {
		try (Session session = createNewSession()) {
			// Counts only the orders whose source equals the argument, through the inherited
			// rowCount helper.
			return rowCount(session.createCriteria(OnlineOrder.class).add(Restrictions.eq(OnlineOrder.PROP_SOURCE, source)));
		}
	}

	public int getNumTickets() {
		try (Session session = createNewSession()) {
			return rowCount(session.createCriteria(OnlineOrder.class));
		}
	}

	/**
	 * The page of the source's orders that the model points at, newest first.
	 */
	public List<OnlineOrder> loadData(PaginationSupport model, String source) {
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(OnlineOrder.class).add(Restrictions.eq(OnlineOrder.PROP_SOURCE, source));
			// Rows start at the model's current row index and run for one page. For example, index
			// 40 with page size 20 gives rows 40 to 59 of the source's orders, newest update
			// first.
			criteria.setFirstResult(model.getCurrentRowIndex());
			criteria.setMaxResults(model.getPageSize());
			criteria.addOrder(Order.desc(PROP_LAST_UPDATE_TIME));
			return criteria.list();
		}
	}
}
