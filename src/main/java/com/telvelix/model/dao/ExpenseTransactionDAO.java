/*
 * Persists and queries expense transactions through Hibernate. Each of the four save methods
 * builds a cash-out record with createTransaction, fills in recipient, reason, project and link
 * data, and stores it through the overridden save, which runs updateTime first. The listing and
 * total methods open their own session and share one filter builder. That builder always excludes
 * voided rows and adds each optional filter only when its argument is present. The listing applies
 * paging taken from the PaginationSupport model, and the total returns a single summed amount.
 */
package com.telvelix.model.dao;

import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.ExpenseTransaction;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PayoutRecepient;
import com.telvelix.model.PayoutSubReason;
import com.telvelix.model.Project;
import com.telvelix.model.Store;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;
import com.telvelix.model.util.DataProvider;
import com.telvelix.swing.PaginationSupport;
import com.telvelix.util.POSUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Write operations in this class go through these three overrides, so updateTime runs on the
 * object before the base class persists it.
 */
public class ExpenseTransactionDAO extends BaseExpenseTransactionDAO {
	protected Serializable save(Object obj, Session s) {
		updateTime(obj);
		return super.save(obj, s);
	}

	protected void update(Object obj, Session s) {
		updateTime(obj);
		super.update(obj, s);
	}

	protected void saveOrUpdate(Object obj, Session s) {
		updateTime(obj);
		super.saveOrUpdate(obj, s);
	}

	/**
	 * Delegates with a null chart-of-accounts code, so no code property is written.
	 */
	public ExpenseTransaction saveExpensesTransaction(User currentUser, Date eventTime, User accountsManager, String batchNo, Project project, PayoutRecepient recepient,
			PayoutReason reason, PayoutSubReason subReason, double expensesAmount, String note, BalanceUpdateTransaction balanceUpdateTransaction, Session session)
			throws Exception {
		return saveExpensesTransaction(currentUser, eventTime, accountsManager, batchNo, project, recepient, reason, subReason, expensesAmount, note, balanceUpdateTransaction,
				null, session);
	}

	/**
	 * Records an expense paid out by an accounts manager. balanceUpdateTransaction must be
	 * non-null because its memo number, memo image id and id are read unconditionally. The
	 * accounts manager is stored both as the server and as the account manager.
	 */
	public ExpenseTransaction saveExpensesTransaction(User currentUser, Date eventTime, User accountsManager, String batchNo, Project project, PayoutRecepient recepient,
			PayoutReason reason, PayoutSubReason subReason, double expensesAmount, String note, BalanceUpdateTransaction balanceUpdateTransaction, String coaCode,
			Session session) throws Exception {
		// With TransactionType.OUT the amount is stored as its absolute value, so -50.0 and 50.0
		// both become 50.0.
		ExpenseTransaction expenseTransaction = createTransaction(PaymentType.CASH, TransactionType.OUT, expensesAmount);
		expenseTransaction.setEventTime(eventTime);
		expenseTransaction.setBatchNo(batchNo);
		expenseTransaction.setRecepient(recepient);
		expenseTransaction.setReason(reason);
		expenseTransaction.setMemoNo(balanceUpdateTransaction.getMemoNo());
		// The memo image id is kept as an extra property rather than a field, copied from the
		// linked balance update.
		expenseTransaction.addProperty("memo_image_id", balanceUpdateTransaction.getMemoImageId());
		expenseTransaction.setNote(note);
		expenseTransaction.setUser(currentUser);
		expenseTransaction.setServer(accountsManager);
		expenseTransaction.setSourceType("ACCOUNT_MANAGER");
		expenseTransaction.setAccountManager(accountsManager == null ? null : accountsManager);
		expenseTransaction.setProject(project);
		expenseTransaction.setSubReason(subReason);
		expenseTransaction.setAccountProcessed(true);

		// Stores the id of the balance update this expense came from, which ties the two records
		// together.
		expenseTransaction.putBalanceUpdateTransId(balanceUpdateTransaction.getId());
		// A blank or null code leaves any existing chart-of-accounts property untouched.
		if (StringUtils.isNotBlank(coaCode)) {
			expenseTransaction.putChartOfAccountsCode(coaCode);
		}
		save(expenseTransaction, session);

		return expenseTransaction;
	}

	/**
	 * Delegates with both memo number and chart-of-accounts code null, so neither is set.
	 */
	public ExpenseTransaction saveStoreExpensesTransaction(User currentUser, Date eventTime, Store store, String batchNo, Project project, PayoutRecepient recepient,
			PayoutReason reason, PayoutSubReason subReason, double expensesAmount, String note, BalanceUpdateTransaction balanceUpdateTransaction, Session session)
					throws Exception {
		return saveStoreExpensesTransaction(currentUser, eventTime, store, batchNo, project, recepient, reason, subReason, expensesAmount, note, balanceUpdateTransaction, null,
				null, session);
	}

	/**
	 * Records an expense charged to a store. The store id fills both the server id and the account
	 * manager id, so a null store leaves both null.
	 */
	public ExpenseTransaction saveStoreExpensesTransaction(User currentUser, Date eventTime, Store store, String batchNo, Project project, PayoutRecepient recepient,
			PayoutReason reason, PayoutSubReason subReason, double expensesAmount, String note, BalanceUpdateTransaction balanceUpdateTransaction, String memoNo, String coaCode,
			Session session) throws Exception {
		ExpenseTransaction expenseTransaction = createTransaction(PaymentType.CASH, TransactionType.OUT, expensesAmount);
		expenseTransaction.setEventTime(eventTime);
		expenseTransaction.setBatchNo(batchNo);
		expenseTransaction.setRecepient(recepient);
		expenseTransaction.setReason(reason);
		expenseTransaction.setNote(note);
		expenseTransaction.setUser(currentUser);
		expenseTransaction.setServerId(store == null ? null : store.getId());
		// Because the store id goes into the account manager id, the accountNo filter in
		// getCriteriaForExpense also matches store expenses by store id.
		expenseTransaction.setAccountManagerId(store == null ? null : store.getId());
		expenseTransaction.setProject(project);
		expenseTransaction.setSubReason(subReason);
		expenseTransaction.setAccountProcessed(true);
		expenseTransaction.setSourceType("STORE");

		expenseTransaction.putBalanceUpdateTransId(balanceUpdateTransaction.getId());
		if (StringUtils.isNotBlank(coaCode)) {
			expenseTransaction.putChartOfAccountsCode(coaCode);
		}
		// Unlike the account-manager variant, the memo number here comes only from the argument,
		// and only when it is not blank.
		if (StringUtils.isNotBlank(memoNo)) {
			expenseTransaction.setMemoNo(memoNo);
		}
		save(expenseTransaction, session);

		return expenseTransaction;
	}

	/**
	 * Builds an unsaved transaction stamped with the server time and the current outlet. The
	 * amount sign depends only on the type: DEBIT turns 30.0 into -30.0, and any other type stores
	 * 30.0 even if -30.0 was passed.
	 */
	public ExpenseTransaction createTransaction(PaymentType paymentType, TransactionType transactionType, double amount) {
		ExpenseTransaction expenseTransaction = new ExpenseTransaction();
		expenseTransaction.setPaymentType(paymentType);
		expenseTransaction.setTransactionType(transactionType.name());
		Date now = DataProvider.get().getServerTimestamp();
		expenseTransaction.setTransactionTime(now);
		expenseTransaction.setAmount(transactionType == TransactionType.DEBIT ? -Math.abs(amount) : Math.abs(amount));

		expenseTransaction.setOutletId(DataProvider.get().getOutlet().getId());
		return expenseTransaction;
	}

	public void loadAllExpenses(PaginationSupport model, Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo) {
		loadAllExpenses(model, fromDate, toDate, accountNo, batchNo, memoNo, null);
	}

	public void loadAllExpenses(PaginationSupport model, Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo, User user) {
		loadAllExpenses(model, fromDate, toDate, accountNo, batchNo, memoNo, user, null);
	}

	/**
	 * Fills one page of the model. The row count is computed from the filter before first result,
	 * max results and order are set on the criteria. Rows come newest first by transaction time.
	 */
	public void loadAllExpenses(PaginationSupport model, Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo, User user, String outletId) {
		Session session = createNewSession();
		// The session is closed when the block exits, including when the query throws.
		try (session;) {
			Criteria criteria = getCriteriaForExpense(fromDate, toDate, accountNo, batchNo, memoNo, user, outletId, session);
			model.setNumRows(rowCount(criteria));
			// For example, a row index of 40 and a page size of 20 return matching rows 41 to 60.
			criteria.setFirstResult(model.getCurrentRowIndex());
			criteria.setMaxResults(model.getPageSize());
			criteria.addOrder(Order.desc(ExpenseTransaction.PROP_TRANSACTION_TIME));
			model.setRows(criteria.list());
		}
	}

	private Criteria getCriteriaForExpense(Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo, User user, Session session) {
		return getCriteriaForExpense(fromDate, toDate, accountNo, batchNo, memoNo, user, null, session);
	}

	/**
	 * Builds the filter shared by the listing and the total. Voided transactions are always
	 * excluded, and every other restriction is added only when its argument is non-blank or
	 * non-null.
	 */
	private Criteria getCriteriaForExpense(Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo, User user, String outletId, Session session) {
		Criteria criteria = session.createCriteria(ExpenseTransaction.class);
		criteria.add(Restrictions.eq(ExpenseTransaction.PROP_VOIDED, false));
		if (StringUtils.isNotBlank(batchNo)) {
			criteria.add(Restrictions.eq(ExpenseTransaction.PROP_BATCH_NO, batchNo));
		}
		if (StringUtils.isNotBlank(memoNo)) {
			criteria.add(Restrictions.eq(ExpenseTransaction.PROP_MEMO_NO, memoNo));
		}
		// The date range applies only when both ends are given. With just one end set, no time
		// restriction is added at all.
		if (fromDate != null && toDate != null) {
			criteria.add(Restrictions.between(ExpenseTransaction.PROP_TRANSACTION_TIME, fromDate, toDate));
		}
		if (StringUtils.isNotBlank(accountNo)) {
			criteria.add(Restrictions.eq(ExpenseTransaction.PROP_ACCOUNT_MANAGER_ID, accountNo));
		}
		if (user != null) {
			criteria.add(Restrictions.eq(ExpenseTransaction.PROP_USER_ID, user.getId()));
		}

		if (StringUtils.isNotBlank(outletId)) {
			criteria.add(Restrictions.eq(ExpenseTransaction.PROP_OUTLET_ID, outletId));
		}
		return criteria;
	}

	public double calculateTotalCashExpense(Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo) {
		return calculateTotalCashExpense(fromDate, toDate, accountNo, batchNo, memoNo, null);
	}

	/**
	 * Sums the amount over every row the shared filter matches, with no user restriction. The sum
	 * is converted to double by POSUtil.getDoubleAmount.
	 */
	public double calculateTotalCashExpense(Date fromDate, Date toDate, String accountNo, String batchNo, String memoNo, String outletId) {
		Session session = createNewSession();
		try (session;) {
			Criteria criteria = getCriteriaForExpense(fromDate, toDate, accountNo, batchNo, memoNo, null, outletId, session);

			criteria.setProjection(Projections.sum(ExpenseTransaction.PROP_AMOUNT));
			return POSUtil.getDoubleAmount(criteria.uniqueResult());
		}
	}

	/**
	 * Loads transactions whose id is in the given list, in a short-lived session that is closed
	 * before the list is returned.
	 */
	public List<ExpenseTransaction> getExpenseTransactionsByIds(List<String> ids) {
		Session session = createNewSession();
		try (session;) {
			Criteria criteria = session.createCriteria(ExpenseTransaction.class);
			criteria.add(Restrictions.in(ExpenseTransaction.PROP_ID, ids));
			return criteria.list();
		}
	}
}
