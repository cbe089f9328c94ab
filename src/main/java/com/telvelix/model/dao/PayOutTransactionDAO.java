/*
 * Records cash payouts taken from a user's open cash drawer and queries them for drawer settlement
 * and reports. Saving and voiding each write the payout and its ledger entry through
 * LedgerEntryDAO in one session and one transaction, so both are committed together. The report
 * queries share one paginated method that fills a PaginationSupport model. The list-returning
 * overloads pass it a Pagination starting at row 0 with page size -1 and hand back its data list.
 */
package com.telvelix.model.dao;

import com.telvelix.PosException;
import com.telvelix.model.CashDrawer;
import com.telvelix.model.Pagination;
import com.telvelix.model.PayOutTransaction;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PayoutRecepient;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Terminal;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;
import com.telvelix.swing.PaginationSupport;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class PayOutTransactionDAO extends BasePayOutTransactionDAO {
    
    /**
     * Calls updateTime before each base save; update and saveOrUpdate below do the same.
     */
    protected Serializable save(Object obj, org.hibernate.Session s) {
        updateTime(obj);
        return super.save(obj, s);
    }

    
    protected void update(Object obj, org.hibernate.Session s) {
        updateTime(obj);
        super.update(obj, s);
    }

    
    protected void saveOrUpdate(Object obj, org.hibernate.Session s) {
        updateTime(obj);
        super.saveOrUpdate(obj, s);
    }
       
	/**
	 * Delegates with an empty batch number and no transaction time, so the event time becomes the
	 * server timestamp.
	 */
	public void createPayoutTransaction(PayoutReason reason, PayoutRecepient recepient, String note, double payoutAmount, User currentUser, CashDrawer cashDrawer) throws Exception {
		savePayoutTransaction(reason, recepient, note, payoutAmount, currentUser, "", null, false);
	}

	public void savePayoutTransaction(PayoutReason reason, PayoutRecepient recepient, String note, double payoutAmount, User currentUser, String batchNo,
			Date transactionTime, boolean isExpenses) throws Exception {
		// Fails with PosException when the user has no open drawer or when the drawer's
		// accountable cash is below the amount. For example, with 50.0 available a 60.0 payout is
		// refused, while exactly 50.0 is allowed.
		CashDrawer cashDrawer = UserDAO.getInstance().getCashDrawerWithCashBalance(currentUser);
		if (cashDrawer == null)
			throw new PosException("Cash register is closed.");
		
		if (cashDrawer.getDrawerAccountable() < payoutAmount) {
			throw new PosException("Insufficient cash register balance.");
		}
		
		// The transaction time always uses the server timestamp; a caller-given transactionTime
		// only sets the event time.
		Date serverTimestamp = StoreDAO.getServerTimestamp();
		PayOutTransaction payOutTransaction = new PayOutTransaction();
		payOutTransaction.setPaymentType(PaymentType.CASH);
		payOutTransaction.setTransactionType(TransactionType.OUT.name());
		payOutTransaction.setTransactionTime(serverTimestamp);
		payOutTransaction.setReason(reason);
		payOutTransaction.setRecepient(recepient);
		payOutTransaction.setNote(note);
		payOutTransaction.setAccountProcessed(true);
		if (StringUtils.isNotBlank(batchNo)) {
			payOutTransaction.setBatchNo(batchNo);
		}
		payOutTransaction.setAmount(payoutAmount);
		payOutTransaction.setCashDrawer(cashDrawer);
		payOutTransaction.setUser(currentUser);
		payOutTransaction.setServer(currentUser);
		payOutTransaction.setOutletId(currentUser.getOutletId());
		if (transactionTime != null) {
			payOutTransaction.setEventTime(transactionTime);
		}
		else {
			payOutTransaction.setEventTime(serverTimestamp);
		}

		// If either save throws, commit is never reached, so the payout and its ledger entry are
		// not committed separately.
		try (Session session = createNewSession()) {
			Transaction transaction = session.beginTransaction();
			save(payOutTransaction, session);
			LedgerEntryDAO.getInstance().savePayoutLedgerEntry(payOutTransaction, session);
			transaction.commit();
		}
	}
	
	/**
	 * Voiding marks the payout voided and stamps the void date, then writes a ledger entry with
	 * the flag true in the same transaction. The payout record is kept rather than removed.
	 */
	public void revertTransaction(PayOutTransaction payOutTransaction) {
		try (Session session = createNewSession()) {
			Transaction transaction = session.beginTransaction();
			payOutTransaction.setVoided(true);
			payOutTransaction.setVoidDate(StoreDAO.getServerTimestamp());
			update(payOutTransaction, session);
			LedgerEntryDAO.getInstance().savePayoutLedgerEntry(payOutTransaction, true, session);
			transaction.commit();
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<PayOutTransaction> getUnsettled(Terminal terminal, User cashier) {
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(getReferenceClass());
			criteria.add(Restrictions.eq(PayOutTransaction.PROP_DRAWER_RESETTED, false));

			if (cashier == null) {
				criteria.add(Restrictions.eqOrIsNull(PayOutTransaction.PROP_TERMINAL_ID, terminal == null ? null : terminal.getId()));
			} else {
				criteria.add(Restrictions.eq(PayOutTransaction.PROP_USER_ID, cashier.getId()));
			}
			return criteria.list();
		}
	}
	
	public List<PayOutTransaction> findPayoutReport(Date fromDate, Date toDate, String batchNo) {
		return findPayoutReport(fromDate, toDate, batchNo, null, null);
	}
	
	public List<PayOutTransaction> findPayoutReport(Date fromDate, Date toDate, String batchNo,String recipientId,String reasonId) {
		return findPayoutReport(fromDate, toDate, batchNo, recipientId, reasonId, null);
	}
	
	public List<PayOutTransaction> findPayoutReport(Date fromDate, Date toDate, String batchNo,String recipientId,String reasonId, String userId) {
		Pagination pagination = new Pagination<>(0, -1);
		findPayoutReport(fromDate, toDate, batchNo,recipientId, reasonId, pagination, userId);
		return pagination.getDataList();
	}
	
	public void findPayoutReport(Date fromDate, Date toDate, String batchNo,String recipientId,String reasonId, PaginationSupport listModel, String userId) {
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(getReferenceClass());
			// Only payouts that are neither cleared by a drawer reset nor voided are reported.
			// Each blank filter is skipped, and the date range applies only when both dates are
			// given.
			criteria.add(Restrictions.eq(PayOutTransaction.PROP_DRAWER_RESETTED, false));
			criteria.add(Restrictions.eq(PayOutTransaction.PROP_VOIDED, false));
			if (fromDate != null && toDate != null) {
				criteria.add(Restrictions.between(PayOutTransaction.PROP_TRANSACTION_TIME, fromDate, toDate));
			}
			if (StringUtils.isNotBlank(batchNo)) {
				criteria.add(Restrictions.eq(PosTransaction.PROP_BATCH_NO, batchNo));
			}
			if (StringUtils.isNotBlank(recipientId)) {
				criteria.add(Restrictions.eq(PosTransaction.PROP_RECEPIENT_ID, recipientId));
			}
			if (StringUtils.isNotBlank(reasonId)) {
				criteria.add(Restrictions.eq(PosTransaction.PROP_REASON_ID, reasonId));
			}
			if (StringUtils.isNotBlank(userId)) {
				criteria.add(Restrictions.eq(PosTransaction.PROP_USER_ID, userId));
			}
			
			// The total count is taken before paging so the model knows the full row count. The
			// current row index and page size then select one page, ordered newest transaction
			// first.
			listModel.setNumRows(rowCount(criteria));
			
			criteria.setFirstResult(listModel.getCurrentRowIndex());
			criteria.setMaxResults(listModel.getPageSize());
			criteria.addOrder(Order.desc(PayOutTransaction.PROP_TRANSACTION_TIME));
			
			listModel.setRows(criteria.list());
		}
	}
	
}
