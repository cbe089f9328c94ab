package com.telvelix.model.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.Currency;

/**
 * Currencies of the outlets.
 */
public class CurrencyDAO extends GenericDAO {
	private static CurrencyDAO instance;

	public static CurrencyDAO getInstance() {
		if (instance == null) {
			instance = new CurrencyDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Currency.class;
	}

	/**
	 * The outlet's currencies other than its main one.
	 */
	public List<Currency> getOtherCurrenciesByOutletId(String outletId) {
		try (Session session = createNewSession()) {
			// Restrictions.eq on false does not match rows whose main flag is null, so those rows
			// are left out here and in the main lookup.
			return session.createCriteria(Currency.class).add(Restrictions.eq("outletId", outletId)).add(Restrictions.eq("main", false)).list(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The outlet's main currency; null when the outlet has none.
	 */
	public Currency getMainCurrencyByOutletId(String outletId) {
		try (Session session = createNewSession()) {
			// setMaxResults(1) stops uniqueResult from throwing when several rows are flagged
			// main. With no ordering, which of them is returned is not fixed.
			return (Currency) session.createCriteria(Currency.class).add(Restrictions.eq("outletId", outletId)).add(Restrictions.eq("main", true)) //$NON-NLS-1$ //$NON-NLS-2$
					.setMaxResults(1).uniqueResult();
		}
	}
}
