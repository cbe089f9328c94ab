package com.telvelix.model.dao;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.DirectionType;
import com.telvelix.model.LedgerEntry;

/**
 * Test help: reads ledger rows back, in posting order (group number, then sort order), as short text ("C800 500.0" for a credit of 500 on account
 * 800) and runs postings in one transaction.
 */
public class LedgerRows {

	public interface Posting {
		void post(Session session);
	}

	/**
	 * If the posting throws, the commit is skipped.
	 */
	public static void post(Posting posting) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();
			posting.post(session);
			tx.commit();
		}
	}

	public static List<LedgerEntry> entries(String property, Object value) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			List<LedgerEntry> entries = session.createCriteria(LedgerEntry.class).add(Restrictions.eq(property, value)).list();
			// Group ids are ordered by the number after their last '-', compared as integers, so
			// "order-10" sorts after "order-9". An id whose text after the last '-' is not a
			// number throws.
			entries.sort(Comparator.comparing((LedgerEntry e) -> Integer.valueOf(e.getGroupId().replaceAll(".*-", ""))).thenComparing(LedgerEntry::getSortOrder));
			return entries;
		}
	}

	/**
	 * The rows with the property's value, in posting order, as text.
	 */
	public static List<String> rows(String property, Object value) {
		return describe(entries(property, value));
	}

	public static List<String> describe(List<LedgerEntry> entries) {
		// Any direction other than the debit number prints as a credit.
		return entries.stream().map(e -> (e.getDirection() == DirectionType.DEBIT.getTypeNo() ? "D" : "C") + code(e.getAccountId()) + " " + e.getAmount())
				.collect(Collectors.toList());
	}

	public static String code(String accountId) {
		return ChartOfAccountsDAO.getInstance().<ChartOfAccounts> get(accountId).getAccountCode();
	}

	public static double balance(List<LedgerEntry> entries) {
		// The direction number is used as the sign of each amount.
		return entries.stream().mapToDouble(e -> e.getDirection() * e.getAmount()).sum();
	}
}
