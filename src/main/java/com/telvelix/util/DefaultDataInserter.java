package com.telvelix.util;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.PayoutReason;
import com.telvelix.model.TicketType;
import com.telvelix.model.dao.GenericDAO;

/**
 * The rows the program needs and makes itself on first use.
 */
public class DefaultDataInserter {
	public static final String VENDOR_PAYMENT_REASON = "Vendor payment"; //$NON-NLS-1$
	public static final String VENDOR_REFUND_REASON = "Vendor refund"; //$NON-NLS-1$
	public static final String BLOOD_DONOR_PAYMENT_REASON = "Blood donor payment"; //$NON-NLS-1$
	public static final String BLOOD_BANK_ISSUE_REASON = "Blood bank issue"; //$NON-NLS-1$

	/**
	 * The payout reason of payments to vendors, or of refunds from them.
	 */
	public static PayoutReason addOrGetVendorPaymentReason(boolean isRefund) {
		return addOrGetReason(isRefund ? VENDOR_REFUND_REASON : VENDOR_PAYMENT_REASON);
	}

	/**
	 * The payout reason of a blood bank ticket: blood issued to a patient, or else paid to a donor.
	 */
	public static PayoutReason addOrGetBloodBankReason(TicketType ticketType) {
		// Any type other than BLOOD_BANK_ISSUE, null included, gives the donor payment reason.
		return addOrGetReason(ticketType == TicketType.BLOOD_BANK_ISSUE ? BLOOD_BANK_ISSUE_REASON : BLOOD_DONOR_PAYMENT_REASON);
	}

	/**
	 * synchronized so that two threads of this process asking for a missing reason do not both
	 * insert it; other processes are not covered.
	 */
	private static synchronized PayoutReason addOrGetReason(String name) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			// setMaxResults(1) keeps uniqueResult from throwing when the name is stored more than
			// once.
			PayoutReason reason = (PayoutReason) session.createCriteria(PayoutReason.class).add(Restrictions.eq(PayoutReason.PROP_NAME, name)).setMaxResults(1)
					.uniqueResult();
			if (reason == null) {
				reason = new PayoutReason();
				reason.setName(name);
				Transaction tx = session.beginTransaction();
				session.save(reason);
				tx.commit();
			}
			// The session closes on return, so the caller gets a detached object.
			return reason;
		}
	}
}
