/*
 * Posts double-entry ledger rows and reads ledger totals back through Hibernate Criteria queries.
 * Each posting method looks up chart-of-accounts rows by account code through DataProvider and
 * draws a group reference from SequenceNumberDAO. It then saves debit and credit LedgerEntry rows
 * that share that group id, description and timestamp, with sortOrder fixing their order inside
 * the group; many of them then flag the source order or transaction as account-processed in the
 * same session. Overloads that take a Session leave committing to the caller, while the ones
 * without open a session, begin a transaction and commit it themselves. Order posting reads the
 * signed totals already posted for a ticket and folds them into the amounts it posts. The query
 * methods sum direction times amount per account for balance-sheet, retained-earning, expense and
 * tax figures.
 */
package com.telvelix.model.dao;

import com.telvelix.PosLog;
import com.telvelix.model.BalanceSubType;
import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.COAAccountType;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.DirectionType;
import com.telvelix.model.LedgerEntry;
import com.telvelix.model.LedgerEntryType;
import com.telvelix.model.Pagination;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.PurchaseOrder;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.SalaryAdvanceTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.util.DataProvider;
import com.telvelix.report.model.BalanceSheetLedgerEntryModel;
import com.telvelix.swing.PaginationSupport;
import com.telvelix.util.NumberUtil;
import com.pelbeno.rest.service.server.BaseDataServiceDao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.DoubleType;
import org.hibernate.type.Type;

/**
 * DAO for LedgerEntry that adds posting helpers for purchases, orders, payouts, expenses,
 * deposits, salaries and transfers, plus reporting queries, on top of BaseLedgerEntryDAO.
 */
public class LedgerEntryDAO extends BaseLedgerEntryDAO {

	/**
	 * Each of the three session-based write paths passes the entity through updateTime before
	 * delegating, so entries saved, updated or merged here get the same time handling whichever
	 * route a caller uses.
	 */
	@Override
	protected Serializable save(Object obj, Session s) {
		updateTime(obj);
		return super.save(obj, s);
	}

	@Override
	protected void update(Object obj, Session s) {
		updateTime(obj);
		super.update(obj, s);
	}

	/**
	 * Same rule as save and update: updateTime runs first, then the base saveOrUpdate does the
	 * write in the given session.
	 */
	@Override
	protected void saveOrUpdate(Object obj, Session s) {
		updateTime(obj);
		super.saveOrUpdate(obj, s);
	}

	/**
	 * Returns every matching row in one list: the Pagination of start 0 and size -1 only carries
	 * the results, because the private worker is told to ignore paging and never sets first or max
	 * results.
	 */
	public List<LedgerEntry> findByChartOfAcountName(Date fromDate, Date toDate, String accountId, String orderId, String refNo) {
		Pagination<LedgerEntry> pagination = new Pagination<>(0, -1);
		findByChartOfAcountName(pagination, true, fromDate, toDate, accountId, orderId, refNo);
		return pagination.getDataList();
	}

	/**
	 * Paged variant for UI tables: the worker fills the given PaginationSupport with the total row
	 * count and the rows of its current page.
	 */
	public void findByChartOfAcountName(PaginationSupport paginationSupport, Date fromDate, Date toDate, String accountId, String orderId, String refNo) {
		findByChartOfAcountName(paginationSupport, false, fromDate, toDate, accountId, orderId, refNo);
	}

	/**
	 * Runs two queries on one Criteria: a row count for the pager, then the rows themselves. A
	 * non-blank orderId replaces every other filter, so the date range, account and reference are
	 * ignored when searching by ticket.
	 */
	private void findByChartOfAcountName(PaginationSupport paginationSupport, boolean ignorePagination, Date fromDate, Date toDate, String accountId, String orderId,
			String refNo) {
		// The session is opened per call and closed by try-with-resources, so the returned
		// LedgerEntry objects are detached when the caller receives them.
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(LedgerEntry.class);
			addDeletedFilter(criteria);

			// Ticket id match is exact, unlike refNo below, which is a substring search.
			if (StringUtils.isNotBlank(orderId)) {
				criteria.add(Restrictions.eq(LedgerEntry.PROP_TICKET_ID, orderId));
			}
			else {
				// The date range is half-open: fromDate is inclusive and toDate exclusive, so
				// passing the next midnight as toDate covers a whole last day. Either bound may be
				// null to leave that side open.
				if (fromDate != null)
					criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, fromDate));

				if (toDate != null)
					criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, toDate));

				if (StringUtils.isNotBlank(accountId))
					criteria.add(Restrictions.eq(LedgerEntry.PROP_ACCOUNT_ID, accountId));

				// Case-insensitive match anywhere in the group id, so a partial reference such as
				// the numeric tail of a group id still finds all entries of that group.
				if (StringUtils.isNotBlank(refNo)) {
					criteria.add(Restrictions.ilike(LedgerEntry.PROP_GROUP_ID, refNo, MatchMode.ANYWHERE));
				}
			}

			// The count is taken before ordering and paging are added, so numRows is the full
			// match count, not the size of one page. A null count leaves numRows as it was.
			Number rowCount = (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
			if (rowCount != null) {
				paginationSupport.setNumRows(rowCount.intValue());
			}

			// Clearing the projection returns the same Criteria, with its filters, to loading
			// whole LedgerEntry rows; without it the list call below would return the count again.
			criteria.setProjection(null);
			// Newest first; entries created at the same timestamp, as the members of one posting
			// group are, then appear in their sortOrder.
			criteria.addOrder(Order.desc(LedgerEntry.PROP_CREATE_DATE));
			criteria.addOrder(Order.asc(LedgerEntry.PROP_SORT_ORDER));

			// In paged mode the first row index and page size come from the PaginationSupport; in
			// list mode all rows are loaded.
			if (!ignorePagination) {
				criteria.setFirstResult(paginationSupport.getCurrentRowIndex());
				criteria.setMaxResults(paginationSupport.getPageSize());
			}
			paginationSupport.setRows(criteria.list());

			return;
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Own-transaction wrapper: opens a session from ChartOfAccountsDAO, posts the purchase and
	 * commits. Any exception is logged and not rethrown, so the caller gets no signal that nothing
	 * was committed; try-with-resources still closes the session.
	 */
	public void savePurchaseOrderLedgerEntry(PurchaseOrder purchaseOrder) {

		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();

			savePurchaseOrderLedgerEntry(purchaseOrder, session);

			tx.commit();
		}
		catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	/**
	 * Books a purchase order as a credit to accounts payable and a debit to inventory for its
	 * total amount, both tagged with the order's entity id and a PURCHASE group reference.
	 * Example: total 120 gives a payable credit of 120 with sortOrder 1 and an inventory debit of
	 * 120 with sortOrder 2, sharing one group id. Runs in the caller's session and does not
	 * commit.
	 */
	public void savePurchaseOrderLedgerEntry(PurchaseOrder purchaseOrder, Session session) {
		DataProvider dataProvider = DataProvider.get();

		ChartOfAccounts accountPayableCOA = dataProvider.getCOAFromMap("800", session); // AP
		ChartOfAccounts inventoryCOA = dataProvider.getCOAFromMap("630", session);

		Double purchaseAmount = purchaseOrder.getTotalAmount();

		// A zero total returns before a sequence reference is drawn, so no group id is used up and
		// the order is not marked processed.
		if (NumberUtil.isZero(purchaseAmount)) {
			return;
		}

		// One group id ties the payable credit and inventory debit together so searches by
		// reference return both sides.
		String purchaseGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("PURCHASE");

		String orderId = purchaseOrder.getOrderId();
		String entityId = purchaseOrder.getEntityId();
		Date now = StoreDAO.getServerTimestamp();

		// The ticket argument is null because purchase entries link to the order through
		// setPurchaseOrderId, not through a ticket.
		LedgerEntry createCRPayableLedgerEntry = LedgerEntry.createLedgerEntry(null, accountPayableCOA, DirectionType.CREDIT, purchaseAmount, "PURCHASE/" + orderId, now);
		createCRPayableLedgerEntry.setGroupId(purchaseGroupId);
		createCRPayableLedgerEntry.setLedgerEntryType(LedgerEntryType.PURCHASE.name());
		createCRPayableLedgerEntry.setSortOrder(1);
		createCRPayableLedgerEntry.setPurchaseOrderId(entityId);
		getInstance().save(createCRPayableLedgerEntry, session);

		if (!NumberUtil.isZero(purchaseAmount)) {
			LedgerEntry createInvLedgerEntry = LedgerEntry.createLedgerEntry(null, inventoryCOA, DirectionType.DEBIT, purchaseAmount, "PURCHASE/" + orderId, now);
			createInvLedgerEntry.setGroupId(purchaseGroupId);
			createInvLedgerEntry.setLedgerEntryType(LedgerEntryType.PURCHASE.name());
			createInvLedgerEntry.setSortOrder(2);
			createInvLedgerEntry.setPurchaseOrderId(entityId);
			getInstance().save(createInvLedgerEntry, session);
		}

		// Only a fully paid order is flagged account-processed and saved here; an order that is
		// not fully paid keeps its flag unchanged even though its ledger rows were just written.
		if (purchaseOrder.isFullPaid()) {
			purchaseOrder.setAccountProcessed(true);
			PurchaseOrderDAO.getInstance().saveOrUpdate(purchaseOrder, session);
		}
	}

	/**
	 * Posts a payment against a purchase order: debits accounts payable and credits the account
	 * chosen for the payment type by getSpendMethodCOA. Both rows carry the order's entity id and
	 * the payment's transaction id. Failures are logged and swallowed like
	 * savePurchaseOrderLedgerEntry, and the payment is not flagged as processed here.
	 */
	public void savePurchaseBillLedgerEntry(PurchaseOrder purchaseOrder, PosTransaction transaction) {
		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();

			DataProvider dataProvider = DataProvider.get();
			ChartOfAccounts accountPayableCOA = dataProvider.getCOAFromMap("800", session); // AP
			// The credit side follows the payment type, so a card payment reduces the bank account
			// and a plain cash payment reduces the cash drawer account.
			ChartOfAccounts spendMethodCOA = getSpendMethodCOA(transaction.getPaymentType(), dataProvider, session);

			String entityId = purchaseOrder.getEntityId();
			String orderId = purchaseOrder.getOrderId();
			String transactionId = transaction.getId();
			Date now = StoreDAO.getServerTimestamp();
			Double transAmount = transaction.getAmount();

			// A zero payment posts nothing, but the empty transaction is still committed.
			if (!NumberUtil.isZero(transAmount)) {
				String groupId = SequenceNumberDAO.getInstance().getNextLedgerRef("PURCHASE_BILL");

				// The payable debit has sortOrder 1 and the cash-side credit sortOrder 2, the
				// reverse of the purchase posting, where the payable credit comes first.
				LedgerEntry createDBTPayableLedgerEntry = LedgerEntry.createLedgerEntry(null, accountPayableCOA, DirectionType.DEBIT, transAmount, "PURCHASE_BILL/" + orderId, now);
				createDBTPayableLedgerEntry.setGroupId(groupId);
				createDBTPayableLedgerEntry.setLedgerEntryType(LedgerEntryType.PURCHASE.name());
				createDBTPayableLedgerEntry.setSortOrder(1);
				createDBTPayableLedgerEntry.setPurchaseOrderId(entityId);
				createDBTPayableLedgerEntry.setTransactionId(transactionId);
				getInstance().save(createDBTPayableLedgerEntry, session);

				LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(null, spendMethodCOA, DirectionType.CREDIT, transAmount, "PURCHASE_BILL/" + orderId, now);
				createCashLedgerEntry.setGroupId(groupId);
				createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.PURCHASE.name());
				createCashLedgerEntry.setSortOrder(2);
				createCashLedgerEntry.setPurchaseOrderId(entityId);
				createCashLedgerEntry.setTransactionId(transactionId);
				getInstance().save(createCashLedgerEntry, session);
			}

			tx.commit();
		}
		catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	/**
	 * Posts the order side only, with no payment, and uses the server time as posting date.
	 */
	public void saveOrderLedgerEntry(Ticket ticket, Session session) {
		saveOrderLedgerEntry(ticket, null, session);
	}

	/**
	 * Posts the order and, when transaction is not null, the payment pair, with the server time as
	 * posting date.
	 */
	public void saveOrderLedgerEntry(Ticket ticket, PosTransaction transaction, Session session) {
		saveOrderLedgerEntry(ticket, transaction, session, null);
	}

	/**
	 * Posts or re-posts a ticket's sales, tax, referrer fee, lab doctor fee, receivable and
	 * cost-of-goods entries, then an optional payment pair. A non-null selectedDate switches to
	 * recalculation mode: entries are dated selectedDate, returned items reduce cost instead of
	 * being skipped, and the ticket itself is not saved at the end.
	 */
	public void saveOrderLedgerEntry(Ticket ticket, PosTransaction transaction, Session session, Date selectedDate) {
		// Recalculation mode is keyed off selectedDate alone; there is no separate flag.
		boolean isRecalculateTicket = selectedDate != null;

		// RF@report
		double maxRFFee = ticket.getReferrerFeeOnNetSales();
		// Running total of item unit costs, later passed to saveInventoryAdjLedgerEntry as the
		// cost to post. It adds getUnitCost once per item, with no quantity factor.
		double totalCost = 0;

		List<TicketItem> ticketItems = ticket.getTicketItems();

		if (ticketItems != null) {
			// In both modes each item's referrer fee on report is added to maxRFFee before any
			// skip, so voided and returned items still count toward the referrer fee.
			for (TicketItem ticketItem : ticketItems) {
				if (isRecalculateTicket) {
					maxRFFee += ticketItem.getReferrerFeeOnReport();

					if (ticketItem.isVoided()) {
						continue;
					}

					// In recalculation mode a returned item subtracts its cost. Example: items
					// costing 10, 4 (returned) and 3 (voided) give 10 - 4 = 6 here, while the
					// normal branch below gives 10.
					if (ticketItem.isReturned()) {
						totalCost -= ticketItem.getUnitCost();
						continue;
					}

					totalCost += ticketItem.getUnitCost();
				}
				else {
					maxRFFee += ticketItem.getReferrerFeeOnReport();

					// Normal mode drops voided, returned and returned-source items from cost
					// entirely.
					if (ticketItem.isVoided() || ticketItem.isReturned() || ticketItem.isReturnedSource())
						continue;

					totalCost += ticketItem.getUnitCost();
				}
			}
		}

		DataProvider dataProvider = DataProvider.get();
		ChartOfAccounts productsSalesCOA = dataProvider.getCOAFromMap("200", session);
		ChartOfAccounts taxCOA = dataProvider.getCOAFromMap("831", session);
		ChartOfAccounts rfPayableCOA = dataProvider.getCOAFromMap("832", session);
		// Without a lab doctor fee this lookup may yield null, and nothing is posted to it.
		ChartOfAccounts ldfPayableCOA = dataProvider.getCOAFromMap("833", session, !NumberUtil.isZero(ticket.getLabDoctorFee()));
		ChartOfAccounts receivableCOA = dataProvider.getCOAFromMap("5000", session); // AR

		String ticketId = ticket.getId();
		// Signed sums of ORDER_ENTRY rows already posted for this ticket on each credit account;
		// each is 0 when nothing has been posted yet.
		double leProductSalesAmount = getLedgerEntryAmount(productsSalesCOA.getId(), ticketId);
		double leTaxAmount = getLedgerEntryAmount(taxCOA.getId(), ticketId);
		double leRFAmount = getLedgerEntryAmount(rfPayableCOA.getId(), ticketId);
		double leLDFAmount = 0;

		if (ldfPayableCOA != null) {
			leLDFAmount = getLedgerEntryAmount(ldfPayableCOA.getId(), ticketId);
		}

		// Server time is read here, but in recalculation mode it is replaced by selectedDate a few
		// lines down, before any entry is created.
		Date now = StoreDAO.getServerTimestamp();
		int sortOrder = 0;

		// The receivable remainder is built from the four credit accounts' posted totals, not from
		// the receivable account's own history. Example: a first posting with total 110 gives
		// previousProcessAmount 0 and a receivable amount of 110.
		double previousProcessAmount = leProductSalesAmount + leTaxAmount + leRFAmount + leLDFAmount;
		double remainLedgerAmount = ticket.getTotalAmount() + previousProcessAmount;

		if (isRecalculateTicket) {
			now = selectedDate;
		}

		double maxTaxAmount = ticket.getTaxAmount();
		double maxLabDoctorFee = ticket.getLabDoctorFee(); // Doctor

		// Sales is the residual after tax, referrer fee and lab doctor fee. Example: total 110,
		// tax 10, referrer fee 5, lab doctor fee 0 gives maxSalesAmount 95, so the first posting
		// credits sales 95, tax 10 and referrer fee 5 and debits receivable 110.
		double otherAmount = maxTaxAmount + maxRFFee + maxLabDoctorFee;
		double maxSalesAmount = ticket.getTotalAmount() - otherAmount;

		/*-----------------------------------------------
			Sales Amount
		-------------------------------------------------*/

		double remainProductSalesAmount = maxSalesAmount + leProductSalesAmount;
		// Each remainder adds the signed total already posted for that account to the ticket's
		// current figure; with nothing posted yet every remainder equals the ticket figure.
		double remainTaxAmount = maxTaxAmount + leTaxAmount;
		double remainRFAmount = maxRFFee + leRFAmount;
		double remainLDFAmount = maxLabDoctorFee + leLDFAmount;
		// A group reference is drawn even when every remainder turns out zero and no order entry
		// is written.
		String orderGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("ORDER");

		// Each credit is written only when its remainder is non-zero, and sortOrder advances only
		// for rows actually written, so the numbers stay consecutive within the group.
		if (!NumberUtil.isZero(remainProductSalesAmount)) {
			LedgerEntry createPSLedgerEntry = LedgerEntry.createLedgerEntry(ticket, productsSalesCOA, DirectionType.CREDIT, remainProductSalesAmount, "ORDER/" + ticket.getId(), now);
			createPSLedgerEntry.setGroupId(orderGroupId);
			createPSLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createPSLedgerEntry.setSortOrder(++sortOrder);
			save(createPSLedgerEntry);
		}

		/*-----------------------------------------------
			Tax
		-------------------------------------------------*/
		if (!NumberUtil.isZero(remainTaxAmount)) {
			LedgerEntry createTaxLedgerEntry = LedgerEntry.createLedgerEntry(ticket, taxCOA, DirectionType.CREDIT, remainTaxAmount, "ORDER/" + ticket.getId(), now);
			createTaxLedgerEntry.setGroupId(orderGroupId);
			createTaxLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createTaxLedgerEntry.setSortOrder(++sortOrder);
			save(createTaxLedgerEntry);
		}

		/*-----------------------------------------------
			RF
		-------------------------------------------------*/
		if (!NumberUtil.isZero(remainRFAmount)) {
			LedgerEntry createRFLedgerEntry = LedgerEntry.createLedgerEntry(ticket, rfPayableCOA, DirectionType.CREDIT, remainRFAmount, "ORDER/" + ticket.getId(), now);
			createRFLedgerEntry.setGroupId(orderGroupId);
			createRFLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createRFLedgerEntry.setSortOrder(++sortOrder);
			save(createRFLedgerEntry);
		}

		/*-----------------------------------------------
			LDF
		-------------------------------------------------*/
		if (!NumberUtil.isZero(remainLDFAmount)) {
			LedgerEntry createLDFLedgerEntry = LedgerEntry.createLedgerEntry(ticket, ldfPayableCOA, DirectionType.CREDIT, remainLDFAmount, "ORDER/" + ticket.getId(), now);
			createLDFLedgerEntry.setGroupId(orderGroupId);
			createLDFLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createLDFLedgerEntry.setSortOrder(++sortOrder);
			save(createLDFLedgerEntry);
		}

		/*-----------------------------------------------
			Receivable
		-------------------------------------------------*/
		if (!NumberUtil.isZero(remainLedgerAmount)) {
			LedgerEntry createDebitLedgerEntry = LedgerEntry.createLedgerEntry(ticket, receivableCOA, DirectionType.DEBIT, remainLedgerAmount, "ORDER/" + ticket.getId(), now);
			createDebitLedgerEntry.setGroupId(orderGroupId);
			createDebitLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createDebitLedgerEntry.setSortOrder(++sortOrder);
			save(createDebitLedgerEntry);
		}

		/**
		 * Save inventory adjustment
		 */
		saveInventoryAdjLedgerEntry(dataProvider, session, orderGroupId, sortOrder, now, ticket, totalCost);

		// saveInventoryAdjLedgerEntry got sortOrder by value and cannot advance this counter, so
		// it is bumped by 2 here to step past the inventory and cost rows. Example: sales, tax and
		// receivable use 1 to 3, the inventory rows use 4 and 5, and the payment rows below start
		// at 6. The bump happens even when no inventory rows were written.
		sortOrder += 2;

		// Only a fully paid ticket is marked processed; the flag reaches the database through the
		// TicketDAO save at the end, which recalculation mode skips.
		if (ticket.isPaid()) {
			ticket.setAccountProcessed(true);
		}

		if (transaction != null) {
			// The debit account of the payment pair depends on how the customer paid, for example
			// the bank account for card payments or the customer deposit account for
			// member-account payments.
			ChartOfAccounts spendMethodCOA = getSpendMethodCOA(transaction.getPaymentType(), dataProvider, session);

			/**
			 * Save transaction amount
			 */
			Double transAmount = transaction.getAmount();

			// Refunds and voided payments are posted with a negated amount, so the same
			// credit-receivable and debit-cash pair reverses the original effect. Example: a
			// refund of 30 posts -30 on both rows.
			if (transaction instanceof RefundTransaction || transaction.isVoided()) {
				transAmount = -1 * transAmount;
			}

			if (!NumberUtil.isZero(transAmount)) {
				// Payment rows get their own TRANS group id, separate from the order group, but
				// continue the same sortOrder sequence.
				String groupId = SequenceNumberDAO.getInstance().getNextLedgerRef("TRANS");

				LedgerEntry createReceivableTransLedgerEntry = LedgerEntry.createLedgerEntry(ticket, receivableCOA, DirectionType.CREDIT, transAmount,
						"TRANS/" + transaction.getId(), now);
				// Transaction and cash drawer ids are stamped on both rows so drawer reports can
				// find the cash side of the payment.
				createReceivableTransLedgerEntry.setTransactionId(transaction.getId());
				createReceivableTransLedgerEntry.setGroupId(groupId);
				createReceivableTransLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
				createReceivableTransLedgerEntry.setSortOrder(++sortOrder);
				createReceivableTransLedgerEntry.setCashDrawerId(transaction.getCashDrawerId());
				save(createReceivableTransLedgerEntry);

				LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(ticket, spendMethodCOA, DirectionType.DEBIT, transAmount, "TRANS/" + transaction.getId(), now);
				createCashLedgerEntry.setTransactionId(transaction.getId());
				createCashLedgerEntry.setGroupId(groupId);
				createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
				createCashLedgerEntry.setSortOrder(++sortOrder);
				createCashLedgerEntry.setCashDrawerId(transaction.getCashDrawerId());
				save(createCashLedgerEntry);
			}

			Set<PosTransaction> transactions = ticket.getTransactions();

			// The passed transaction may be a different object from the one held in the ticket's
			// collection, so the match is by id; only the ticket's own copy is flagged before the
			// ticket is saved.
			for (PosTransaction posTransaction : transactions) {
				if (posTransaction.getId().equals(transaction.getId())) {
					posTransaction.setAccountProcessed(true);
				}
			}
		}

		// Outside recalculation mode the ticket, with its processed flags, is saved in the
		// caller's session; the caller still owns the commit.
		if (!isRecalculateTicket) {
			TicketDAO.getInstance().saveOrUpdate(ticket, session);
		}
	}

	/**
	 * Maps a payment type to the account that money leaves or enters. Bank account, debit card and
	 * credit card share one account; custom payments, member account and advance adjustment each
	 * map as commented; every other type, null included, falls to the cash drawer account.
	 */
	private ChartOfAccounts getSpendMethodCOA(PaymentType paymentType, DataProvider dataProvider, Session session) {
		ChartOfAccounts spendMethodCOA = null;

		if (PaymentType.BANK_ACCOUNT == paymentType || PaymentType.DEBIT_CARD == paymentType || PaymentType.CREDIT_CARD == paymentType)
			spendMethodCOA = dataProvider.getCOAFromMap("10200", session); // Bank ACC
		else if (PaymentType.CUSTOM_PAYMENT == paymentType)
			spendMethodCOA = dataProvider.getCOAFromMap("10500", session); // COA A/C Salary Advance
		else if (PaymentType.MEMBER_ACCOUNT == paymentType || PaymentType.ADVANCE_ADJUSTMENT == paymentType)
			spendMethodCOA = dataProvider.getCOAFromMap("2100", session); // Customer Deposit
		else
			spendMethodCOA = dataProvider.getCOAFromMap("10100", session); // Cash Drawer
		return spendMethodCOA;
	}

	/**
	 * Posts the cost side of a ticket: credits inventory and debits cost of goods sold by
	 * totalCost minus the signed sum already posted to the cost account for this ticket. Example:
	 * totalCost 10 with nothing posted yet writes both rows for 10. sortOrder is a local copy, so
	 * the caller adjusts its own counter afterwards.
	 */
	public void saveInventoryAdjLedgerEntry(DataProvider dataProvider, Session session, String orderGroupId, int sortOrder, Date now, Ticket ticket, double totalCost) {
		ChartOfAccounts costOfGoodsSoldCOA = dataProvider.getCOAFromMap("310", session); // Cost Of Goods Sold
		ChartOfAccounts inventoryCOA = dataProvider.getCOAFromMap("630", session);

		/*-----------------------------------------------
		    Cost Of Goods Sold & Inventory
		-------------------------------------------------*/
		double leCostOfGoodsSoldAmount = getLedgerEntryAmount(costOfGoodsSoldCOA.getId(), ticket.getId());
		double remainCostOfGoodsSoldAmount = totalCost - leCostOfGoodsSoldAmount;

		// When the posted sum already matches totalCost nothing is written, which keeps repeated
		// postings of an unchanged ticket from duplicating cost rows.
		if (!NumberUtil.isZero(remainCostOfGoodsSoldAmount)) {
			LedgerEntry createInventoryLedgerEntry = LedgerEntry.createLedgerEntry(ticket, inventoryCOA, DirectionType.CREDIT, remainCostOfGoodsSoldAmount,
					"ORDER/" + ticket.getId(), now);
			createInventoryLedgerEntry.setGroupId(orderGroupId);
			createInventoryLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			// The inventory credit is numbered before the cost debit, directly after the order
			// group's last row.
			createInventoryLedgerEntry.setSortOrder(++sortOrder);
			save(createInventoryLedgerEntry);

			LedgerEntry createCostOfGoodsSoldLedgerEntry = LedgerEntry.createLedgerEntry(ticket, costOfGoodsSoldCOA, DirectionType.DEBIT, remainCostOfGoodsSoldAmount,
					"ORDER/" + ticket.getId(), now);
			createCostOfGoodsSoldLedgerEntry.setGroupId(orderGroupId);
			createCostOfGoodsSoldLedgerEntry.setLedgerEntryType(LedgerEntryType.ORDER_ENTRY.name());
			createCostOfGoodsSoldLedgerEntry.setSortOrder(++sortOrder);
			save(createCostOfGoodsSoldLedgerEntry);
		}
	}

	/**
	 * Convenience overload that opens and closes its own session for the read, so it does not see
	 * rows saved but not yet flushed in another session.
	 */
	public double getLedgerEntryAmount(String accountId, String ticketId) {
		try (Session session = createNewSession()) {
			return getLedgerEntryAmount(accountId, ticketId, session);
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns the signed sum of direction times amount over this ticket's ORDER_ENTRY rows on one
	 * account, or 0 when there are none. The type filter leaves out RF_PAY and LDF_PAY rows posted
	 * to the same payable accounts, so paying out a fee does not change what a re-post of the
	 * order computes.
	 */
	public double getLedgerEntryAmount(String accountId, String ticketId, Session session) {
		Criteria criteria = session.createCriteria(LedgerEntry.class);
		
		criteria.add(Restrictions.eq(LedgerEntry.PROP_ACCOUNT_ID, accountId));
		criteria.add(Restrictions.eq(LedgerEntry.PROP_TICKET_ID, ticketId));
		criteria.add(Restrictions.eq(LedgerEntry.PROP_LEDGER_ENTRY_TYPE, LedgerEntryType.ORDER_ENTRY.name()));
		ProjectionList projectionList = Projections.projectionList();
		// Raw SQL projection so the database multiplies each row's direction by its amount before
		// summing; the alias is the amount property name and the value is read as a double.
		projectionList.add(Projections.sqlProjection("sum(direction*amount) AS " + LedgerEntry.PROP_AMOUNT, new String[] { LedgerEntry.PROP_AMOUNT },
				new Type[] { new DoubleType() }));
		criteria.setProjection(projectionList);

		Number number = (Number) criteria.uniqueResult();

		// SUM over no rows yields null, which is mapped to 0 so callers can add it directly.
		if (number != null) {
			return number.doubleValue();
		}
		return 0D;
	}

	/**
	 * Pays out referrer fees for several tickets under one transaction: for each ticket the map's
	 * amount is credited to the cash drawer account and debited to the referrer-fee payable
	 * account, in its own RF group. sortOrder keeps counting across tickets, so with two tickets
	 * the rows are numbered 1 to 4. A null map value fails on doubleValue.
	 */
	public void saveRFPayLedgerEntry(Map<Ticket, Double> postRfMap, String transactionId, Session session) {
		Set<Ticket> keySet = postRfMap.keySet();
		Date now = StoreDAO.getServerTimestamp();
		int sortOrder = 0;

		// Tickets are visited in the map's iteration order, which decides which ticket's rows get
		// the lower sortOrder numbers.
		for (Ticket ticket : keySet) {
			DataProvider dataProvider = DataProvider.get();

			ChartOfAccounts cashChartOfAccounts = dataProvider.getCOAFromMap("10100", session);
			ChartOfAccounts rfPayableCOA = dataProvider.getCOAFromMap("832", session);
			double transAmount = postRfMap.get(ticket).doubleValue();

			// Each ticket gets its own group reference, so one transaction can span several
			// groups; they are tied together only by transactionId.
			String groupId = SequenceNumberDAO.getInstance().getNextLedgerRef("RF");

			/*-----------------------------------------------
				Cash Drawer
			-------------------------------------------------*/
			LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(ticket, cashChartOfAccounts, DirectionType.CREDIT, transAmount, "TRANS/" + transactionId,
					now);
			createCashLedgerEntry.setTransactionId(transactionId);
			createCashLedgerEntry.setGroupId(groupId);
			createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.RF_PAY.name());
			createCashLedgerEntry.setSortOrder(++sortOrder);
			getInstance().save(createCashLedgerEntry, session);

			/*-----------------------------------------------
				RF
			-------------------------------------------------*/
			LedgerEntry createRFLedgerEntry = LedgerEntry.createLedgerEntry(ticket, rfPayableCOA, DirectionType.DEBIT, transAmount, "TRANS/" + transactionId, now);
			createRFLedgerEntry.setTransactionId(transactionId);
			createRFLedgerEntry.setGroupId(groupId);
			createRFLedgerEntry.setLedgerEntryType(LedgerEntryType.RF_PAY.name());
			createRFLedgerEntry.setSortOrder(++sortOrder);
			getInstance().save(createRFLedgerEntry, session);
		}
	}

	/**
	 * Same flow as saveRFPayLedgerEntry for lab doctor fees: per ticket, a cash drawer credit and
	 * a lab-doctor-fee payable debit in an LDF group, all stamped with the shared transaction id
	 * and one timestamp.
	 */
	public void saveLDFPayLedgerEntry(Map<Ticket, Double> postLDFMap, String transactionId, Session session) {
		Set<Ticket> keySet = postLDFMap.keySet();
		Date now = StoreDAO.getServerTimestamp();
		int sortOrder = 0;

		// sortOrder runs across all tickets in the map, not per ticket.
		for (Ticket ticket : keySet) {
			DataProvider dataProvider = DataProvider.get();

			ChartOfAccounts cashChartOfAccounts = dataProvider.getCOAFromMap("10100", session);
			ChartOfAccounts ldfPayableCOA = dataProvider.getCOAFromMap("833", session);
			double transAmount = postLDFMap.get(ticket).doubleValue();
			String groupId = SequenceNumberDAO.getInstance().getNextLedgerRef("LDF");

			/*-----------------------------------------------
				Cash Drawer
			-------------------------------------------------*/
			LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(ticket, cashChartOfAccounts, DirectionType.CREDIT, transAmount, "TRANS/" + transactionId, now);
			createCashLedgerEntry.setTransactionId(transactionId);
			createCashLedgerEntry.setGroupId(groupId);
			createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.LDF_PAY.name());
			createCashLedgerEntry.setSortOrder(++sortOrder);
			getInstance().save(createCashLedgerEntry, session);

			/*-----------------------------------------------
				LDF
			-------------------------------------------------*/
			LedgerEntry createLDFPayLedgerEntry = LedgerEntry.createLedgerEntry(ticket, ldfPayableCOA, DirectionType.DEBIT, transAmount, "TRANS/" + transactionId, now);
			createLDFPayLedgerEntry.setTransactionId(transactionId);
			createLDFPayLedgerEntry.setGroupId(groupId);
			createLDFPayLedgerEntry.setLedgerEntryType(LedgerEntryType.LDF_PAY.name());
			createLDFPayLedgerEntry.setSortOrder(++sortOrder);
			getInstance().save(createLDFPayLedgerEntry, session);
		}
	}

	/**
	 * Returns one BalanceSheetLedgerEntryModel per account with its all-time signed balance,
	 * limited to accounts whose account type belongs to one of the given type groups. There is no
	 * date filter. An empty list matches accounts of every type, and a null list fails on isEmpty.
	 */
	public List getLedgerEntries(List<String> coaAccountTypeGroupIds) {
		try (Session session = createNewSession()) {
			// Sub criteria
			DetachedCriteria subCriteria = DetachedCriteria.forClass(COAAccountType.class);
			subCriteria.setProjection(Property.forName(COAAccountType.PROP_ID));

			// Without this restriction the subquery selects every account type id, so every
			// account that has a type qualifies.
			if (!coaAccountTypeGroupIds.isEmpty()) {
				subCriteria.add(Restrictions.in(COAAccountType.PROP_COA_ACCOUNT_TYPE_GROUP_ID, coaAccountTypeGroupIds));
			}

			// Two nested subqueries: type ids in the groups, then chart-of-accounts ids with those
			// types; ledger rows are then kept only if their account id is in that second set.
			DetachedCriteria coaCriteria = DetachedCriteria.forClass(ChartOfAccounts.class);
			coaCriteria.setProjection(Property.forName(ChartOfAccounts.PROP_ID));
			coaCriteria.add(Property.forName(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID).in(subCriteria));

			// Main criteria
			Criteria criteria = session.createCriteria(LedgerEntry.class);
			ProjectionList projectionList = Projections.projectionList();
			// The aliases coaId and amount are the bean property names aliasToBean fills on
			// BalanceSheetLedgerEntryModel.
			projectionList.add(Projections.property(LedgerEntry.PROP_ACCOUNT_ID), "coaId");
			projectionList.add(Projections.sqlProjection("sum(direction*amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			projectionList.add(Projections.groupProperty(LedgerEntry.PROP_ACCOUNT_ID));
			criteria.setProjection(projectionList);
			criteria.add(Property.forName(LedgerEntry.PROP_ACCOUNT_ID).in(coaCriteria));

			// Each result row becomes a BalanceSheetLedgerEntryModel through setters matching the
			// projection aliases.
			criteria.setResultTransformer(Transformers.aliasToBean(BalanceSheetLedgerEntryModel.class));

			return criteria.list();
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Sums the signed amounts of all ledger rows on accounts in the revenue and expense type
	 * groups within the date range into one model named Retained earning. Without rows the model
	 * keeps its default amount.
	 */
	public BalanceSheetLedgerEntryModel getRetainedEarning(Date startDate, Date endDate) {
		try (Session session = createNewSession()) {
			List<String> coaAccountTypeGroupIds = Arrays.asList("revenue", "expense");

			// Sub criteria
			DetachedCriteria subCriteria = DetachedCriteria.forClass(COAAccountType.class);
			subCriteria.setProjection(Property.forName(COAAccountType.PROP_ID));

			if (!coaAccountTypeGroupIds.isEmpty()) {
				subCriteria.add(Restrictions.in(COAAccountType.PROP_COA_ACCOUNT_TYPE_GROUP_ID, coaAccountTypeGroupIds));
			}

			DetachedCriteria coaCriteria = DetachedCriteria.forClass(ChartOfAccounts.class);
			coaCriteria.setProjection(Property.forName(ChartOfAccounts.PROP_ID));
			coaCriteria.add(Property.forName(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID).in(subCriteria));

			// Main criteria
			Criteria criteria = session.createCriteria(LedgerEntry.class);

			// Same half-open range as elsewhere: start inclusive, end exclusive, and a null bound
			// leaves that side open.
			if (startDate != null)
				criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, startDate));

			if (endDate != null)
				criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, endDate));

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.sqlProjection("sum(direction*amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			criteria.setProjection(projectionList);
			criteria.add(Property.forName(LedgerEntry.PROP_ACCOUNT_ID).in(coaCriteria));

			BalanceSheetLedgerEntryModel retainedEarning = new BalanceSheetLedgerEntryModel();
			retainedEarning.setName("Retained earning");
			
			// Only one projection is set, so uniqueResult returns the bare sum rather than an
			// array.
			Number number = (Number) criteria.uniqueResult();

			if (number != null) {
				retainedEarning.setAmount(number.doubleValue());
			}

			return retainedEarning;
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Builds per-account debit and credit totals for the date range. The query groups raw amounts
	 * by account and direction, giving up to two rows per account; the loop merges them into one
	 * model per account and drops accounts whose net amount is zero.
	 */
	public List getSumOfLedgerEntries(Date startDate, Date endDate) {
		try (Session session = createNewSession()) {
			Map<String, BalanceSheetLedgerEntryModel> resultMap = new HashMap<>();

			// Main criteria
			Criteria criteria = session.createCriteria(LedgerEntry.class);

			if (startDate != null)
				criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, startDate));

			if (endDate != null)
				criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, endDate));

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property(LedgerEntry.PROP_ACCOUNT_ID), "coaId");
			projectionList.add(Projections.property(LedgerEntry.PROP_DIRECTION), LedgerEntry.PROP_DIRECTION);
			// Unlike the other reports, amount is summed without the direction factor, because
			// direction is a group column here and is applied in the loop below.
			projectionList.add(Projections.sqlProjection("sum(amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			projectionList.add(Projections.groupProperty(LedgerEntry.PROP_ACCOUNT_ID));
			projectionList.add(Projections.groupProperty(LedgerEntry.PROP_DIRECTION));
			criteria.setProjection(projectionList);

			criteria.setResultTransformer(Transformers.aliasToBean(BalanceSheetLedgerEntryModel.class));

			List<BalanceSheetLedgerEntryModel> ledgerAmounts = criteria.list();

			if (ledgerAmounts != null) {
				for (BalanceSheetLedgerEntryModel model : ledgerAmounts) {
					String coaId = model.getCoaId();

					// Rows without an account id are skipped rather than merged under a blank key.
					if (StringUtils.isBlank(coaId)) {
						continue;
					}

					BalanceSheetLedgerEntryModel entryModel = resultMap.get(coaId);

					// The merged model is created on an account's first row and carries no
					// direction, since it combines both directions.
					if (entryModel == null) {
						entryModel = new BalanceSheetLedgerEntryModel();
						entryModel.setCoaId(coaId);
						entryModel.setDirection(null);
						resultMap.put(coaId, entryModel);
					}

					// Each direction's sum is multiplied by that row's direction value, so debit
					// and credit parts arrive already signed.
					double amount = model.getAmount() * model.getDirection();
					// Any direction value that does not resolve to DEBIT is treated as the credit
					// side.
					DirectionType type = DirectionType.getByTypeNo(model.getDirection());

					if (DirectionType.DEBIT == type) {
						entryModel.setDebitAmount(amount);
					}
					else {
						entryModel.setCreditAmount(amount);
					}

					// The net is recomputed after each row, so after both rows of an account it
					// equals the signed debit part plus the signed credit part.
					entryModel.setAmount(entryModel.getDebitAmount() + entryModel.getCreditAmount());
				}
			}

			// Accounts whose parts cancel exactly are removed; the order of the list follows the
			// HashMap and is not sorted.
			return resultMap.values().stream().filter(t -> !NumberUtil.isZero(t.getAmount())).collect(Collectors.toList());
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Net signed total for the single account with code 506 whose account type id is expense;
	 * getExpenseLedgerEntries leaves the same code out, so the two figures do not overlap.
	 */
	public double getTaxLedgerEntryAmount(Date startDate, Date endDate) {
		return getLedgerEntriesAmountByTypeId("expense", "506", startDate, endDate);
	}

	/**
	 * Passes an empty code, so only the account type id filters the accounts.
	 */
	public double getLedgerEntriesAmountByTypeId(String coaAccountTypeId, Date startDate, Date endDate) {
		return getLedgerEntriesAmountByTypeId(coaAccountTypeId, "", startDate, endDate);
	}

	/**
	 * Sums the signed amounts of ledger rows in the date range for accounts matching the type id
	 * and code. Either filter is skipped when blank; with both blank every account qualifies.
	 * Returns 0 when nothing matches.
	 */
	private double getLedgerEntriesAmountByTypeId(String coaAccountTypeId, String coaCode, Date startDate, Date endDate) {
		try (Session session = createNewSession()) {
			DetachedCriteria coaCriteria = DetachedCriteria.forClass(ChartOfAccounts.class);
			coaCriteria.setProjection(Property.forName(ChartOfAccounts.PROP_ID));

			// Compared against the account type id directly, not against a type group as in
			// getLedgerEntries.
			if (StringUtils.isNotBlank(coaAccountTypeId)) {
				coaCriteria.add(Restrictions.eq(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID, coaAccountTypeId));
			}

			if (StringUtils.isNotBlank(coaCode)) {
				coaCriteria.add(Restrictions.eq(ChartOfAccounts.PROP_ACCOUNT_CODE, coaCode));
			}

			Criteria criteria = session.createCriteria(LedgerEntry.class);

			if (startDate != null)
				criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, startDate));

			if (endDate != null)
				criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, endDate));

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.sqlProjection("sum(direction*amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			criteria.setProjection(projectionList);
			criteria.add(Property.forName(LedgerEntry.PROP_ACCOUNT_ID).in(coaCriteria));

			Number number = (Number) criteria.uniqueResult();

			if (number == null) {
				return 0D;
			}

			return number.doubleValue();
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Expense report rows: accounts in the expense type group, without those of type direct_costs
	 * and without the account with code 506, which getTaxLedgerEntryAmount reports separately.
	 */
	public List getExpenseLedgerEntries(Date startDate, Date endDate) {
		return getCustomLedgerEntries(startDate, endDate, Arrays.asList("expense"), "direct_costs", "506");
	}

	/**
	 * Wraps the single excluded type id in a one-element list for the list overload.
	 */
	public List getCustomLedgerEntries(Date startDate, Date endDate, List<String> accountTypeGroupIds, String withoutAccountTypeId, String withoutAccountCode) {
		return getCustomLedgerEntries(startDate, endDate, accountTypeGroupIds, Arrays.asList(withoutAccountTypeId), withoutAccountCode);
	}

	/**
	 * Per-account signed sums for the date range over accounts whose type is in the given groups,
	 * excluding the listed type ids and one account code. A null group list drops the group
	 * filter; withoutAccountTypeIds must not be null because isEmpty is called on it.
	 */
	public List getCustomLedgerEntries(Date startDate, Date endDate, List<String> accountTypeGroupIds, List<String> withoutAccountTypeIds, String withoutAccountCode) {
		try (Session session = createNewSession()) {
			// Sub criteria
			DetachedCriteria subCriteria = DetachedCriteria.forClass(COAAccountType.class);
			subCriteria.setProjection(Property.forName(COAAccountType.PROP_ID));

			if (accountTypeGroupIds != null) {
				subCriteria.add(Restrictions.in(COAAccountType.PROP_COA_ACCOUNT_TYPE_GROUP_ID, accountTypeGroupIds));
			}

			DetachedCriteria coaCriteria = DetachedCriteria.forClass(ChartOfAccounts.class);
			coaCriteria.setProjection(Property.forName(ChartOfAccounts.PROP_ID));
			coaCriteria.add(Property.forName(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID).in(subCriteria));

			// Excluded types are removed with NOT IN on the account's type id; an empty list adds
			// no exclusion.
			if (!withoutAccountTypeIds.isEmpty()) {
				coaCriteria.add(Restrictions.not(Restrictions.in(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID, withoutAccountTypeIds)));
			}

			// A blank code adds no exclusion; otherwise only accounts with a different code
			// remain.
			if (StringUtils.isNotBlank(withoutAccountCode)) {
				coaCriteria.add(Restrictions.ne(ChartOfAccounts.PROP_ACCOUNT_CODE, withoutAccountCode));
			}

			// Main criteria
			Criteria criteria = session.createCriteria(LedgerEntry.class);

			if (startDate != null)
				criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, startDate));

			if (endDate != null)
				criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, endDate));
			
			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property(LedgerEntry.PROP_ACCOUNT_ID), "coaId");
			projectionList.add(Projections.sqlProjection("sum(direction*amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			projectionList.add(Projections.groupProperty(LedgerEntry.PROP_ACCOUNT_ID));
			criteria.setProjection(projectionList);
			criteria.add(Property.forName(LedgerEntry.PROP_ACCOUNT_ID).in(coaCriteria));

			criteria.setResultTransformer(Transformers.aliasToBean(BalanceSheetLedgerEntryModel.class));

			return criteria.list();
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Single-id convenience wrapper around the list overload.
	 */
	public List getLedgerEntriesByTypeId(String coaAccountTypeId, Date startDate, Date endDate) {
		return getLedgerEntriesByTypeId(Arrays.asList(coaAccountTypeId), startDate, endDate);
	}

	/**
	 * Per-account signed sums for the date range over accounts whose type id is in the given list,
	 * returned as BalanceSheetLedgerEntryModel rows sorted by account id descending.
	 */
	public List getLedgerEntriesByTypeId(List<String> coaAccountTypeId, Date startDate, Date endDate) {
		try (Session session = createNewSession()) {
			DetachedCriteria coaCriteria = DetachedCriteria.forClass(ChartOfAccounts.class);
			coaCriteria.setProjection(Property.forName(ChartOfAccounts.PROP_ID));
			coaCriteria.add(Property.forName(ChartOfAccounts.PROP_COA_ACCOUNT_TYPE_ID).in(coaAccountTypeId));

			Criteria criteria = session.createCriteria(LedgerEntry.class);

			if (startDate != null)
				criteria.add(Restrictions.ge(LedgerEntry.PROP_CREATE_DATE, startDate));

			if (endDate != null)
				criteria.add(Restrictions.lt(LedgerEntry.PROP_CREATE_DATE, endDate));

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property(LedgerEntry.PROP_ACCOUNT_ID), "coaId");
			projectionList.add(Projections.sqlProjection("sum(direction*amount) AS amount", new String[] { "amount" }, new Type[] { new DoubleType() }));
			projectionList.add(Projections.groupProperty(LedgerEntry.PROP_ACCOUNT_ID));
			criteria.setProjection(projectionList);
			criteria.add(Property.forName(LedgerEntry.PROP_ACCOUNT_ID).in(coaCriteria));

			criteria.setResultTransformer(Transformers.aliasToBean(BalanceSheetLedgerEntryModel.class));
			// Orders by the coaId projection alias.
			criteria.addOrder(Order.desc("coaId"));

			return criteria.list();
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Posts an ordinary payout, not a reversal.
	 */
	public void savePayoutLedgerEntry(PosTransaction posTransaction, Session session) {
		savePayoutLedgerEntry(posTransaction, false, session);
	}

	/**
	 * Posts a cash payout as a credit to the cash account and a debit to the payout expense
	 * account, typed SALARY and stamped with the drawer and recipient. With isRevert true the
	 * amount is negated, so the same pair undoes an earlier payout. The transaction is then
	 * flagged processed and saved in the caller's session.
	 */
	public void savePayoutLedgerEntry(PosTransaction posTransaction, boolean isRevert, Session session) {
		DataProvider dataProvider = DataProvider.get();

		ChartOfAccounts cashExpenseCOA = dataProvider.getCOAFromMap("429", session); // Cash Payout Expense
		ChartOfAccounts cashCOA = dataProvider.getCOAFromMap("10100", session); // Cash in Euro

		Date now = StoreDAO.getServerTimestamp();

		// Example: a payout of 25 posts 25 on both rows; reverting it posts -25 on both.
		Double payoutAmount = isRevert ? (-1 * posTransaction.getAmount()) : posTransaction.getAmount();

		// Zero returns before a reference is drawn, and the transaction is then not flagged
		// processed.
		if (NumberUtil.isZero(payoutAmount)) {
			return;
		}

		// Reversals use their own sequence key and description prefix, so their group ids are
		// distinguishable from normal payouts.
		String refKey = isRevert ? "PAYOUT_REVERT" : "PAYOUT";
		String descriptionKey = isRevert ? "PAYOUT_REVERT/" : "PAYOUT/";
		String payoutGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef(refKey);

		String transId = posTransaction.getId();
		// A non-blank note on the transaction becomes the description; otherwise the prefix plus
		// the transaction id is used.
		String description = StringUtils.isBlank(posTransaction.getNote()) ? (descriptionKey + transId) : posTransaction.getNote();

		LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(null, cashCOA, DirectionType.CREDIT, payoutAmount, description, now);
		createCashLedgerEntry.setGroupId(payoutGroupId);
		createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createCashLedgerEntry.setTransactionId(transId);
		createCashLedgerEntry.setCashDrawerId(posTransaction.getCashDrawerId());
		createCashLedgerEntry.setPayoutRecepientId(posTransaction.getRecepientId());
		// The expense debit takes sortOrder 1 and the cash credit 2, so the expense row lists
		// first within the group.
		createCashLedgerEntry.setSortOrder(2);
		getInstance().save(createCashLedgerEntry, session);

		LedgerEntry createCashExpenseLedgerEntry = LedgerEntry.createLedgerEntry(null, cashExpenseCOA, DirectionType.DEBIT, payoutAmount, description, now);
		createCashExpenseLedgerEntry.setGroupId(payoutGroupId);
		createCashExpenseLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createCashExpenseLedgerEntry.setTransactionId(transId);
		createCashExpenseLedgerEntry.setCashDrawerId(posTransaction.getCashDrawerId());
		createCashExpenseLedgerEntry.setPayoutRecepientId(posTransaction.getRecepientId());
		createCashExpenseLedgerEntry.setSortOrder(1);
		getInstance().save(createCashExpenseLedgerEntry, session);

		posTransaction.setAccountProcessed(true);
		PayOutTransactionDAO.getInstance().saveOrUpdate(posTransaction, session);
	}

	/**
	 * Imports or syncs a batch of entries in one transaction: each entry either overwrites the
	 * stored row with the same id or is inserted as new. An entry is skipped when shouldSave
	 * rejects its last update time against the stored one. Any exception rolls back the whole
	 * batch and is rethrown.
	 */
	public void saveOrUpdateLedgerEntryList(List<LedgerEntry> dataList, boolean updateLastUpdateTime, boolean updateSyncTime) throws Exception {
		// A null list is a no-op; an empty list still opens a session and commits an empty
		// transaction.
		if (dataList == null) {
			return;
		}

		Transaction tx = null;
		Session session = null;

		try {
			session = createNewSession();
			tx = session.beginTransaction();
			for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
				LedgerEntry item = (LedgerEntry) iterator.next();

				// The lookup by id goes through get, not through the session opened above.
				LedgerEntry existingItem = get(item.getId());

				if (existingItem != null) {
					// shouldSave compares the incoming and stored last update times; a rejected
					// entry is only logged and the loop continues with the next one.
					if (!BaseDataServiceDao.get().shouldSave(item.getLastUpdateTime(), existingItem.getLastUpdateTime())) {
						PosLog.info(getClass(), item.getChartOfAccountDisplay() + " already updated");
						continue;
					}

					// All readable bean properties are copied onto the stored object, so the
					// incoming entry's values replace it wholesale before the update.
					PropertyUtils.copyProperties(existingItem, item);
					existingItem.setUpdateLastUpdateTime(updateLastUpdateTime);
					existingItem.setUpdateSyncTime(updateSyncTime);
					update(existingItem, session);
				}
				else {
					item.setUpdateLastUpdateTime(updateLastUpdateTime);
					item.setUpdateSyncTime(updateSyncTime);
					// A new entry goes through this class's save override, so updateTime applies
					// to inserts as well as updates.
					save(item, session);
				}
			}
			tx.commit();
		}
		catch (Exception e) {
			// tx is null if opening the session or transaction failed, and there is nothing to roll
			// back.
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		}
		finally {
			// The session is closed in finally whether the batch committed, rolled back or failed
			// while opening.
			closeSession(session);
		}
	}

	/**
	 * Loads every entry for a ticket, of any ledger entry type and including payment rows, in the
	 * caller's session.
	 */
	public List<LedgerEntry> getLedgerEntry(String ticketId, Session session) {
		Criteria criteria = session.createCriteria(LedgerEntry.class);
		criteria.add(Restrictions.eq(LedgerEntry.PROP_TICKET_ID, ticketId));
		return criteria.list();
	}

	/**
	 * Own-transaction wrapper for expenses. Unlike most wrappers here it has no catch, so failures
	 * propagate to the caller after try-with-resources closes the session. It flags the
	 * transaction processed after posting, even when a zero amount made the inner call post
	 * nothing.
	 */
	public void saveExpensesLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction, boolean isFromAM) {
		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();
			saveExpensesLedgerEntry(balanceUpdateTransaction, isFromAM, session);
			balanceUpdateTransaction.setAccountProcessed(true);
			BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
			tx.commit();
		}
	}

	/**
	 * Posts to the default store expense account; see the coaCode overload.
	 */
	public void saveExpensesLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction, boolean isFromAM, Session session) {
		saveExpensesLedgerEntry(balanceUpdateTransaction, isFromAM, null, session);
	}

	/**
	 * Posts an expense as a credit to the paying account and a debit to the expense account. A
	 * blank coaCode selects the default store expense account; otherwise that code's account is
	 * used. The paying account is the account manager account when isFromAM is true and the store
	 * account otherwise. Rows are dated with the transaction's event time, not the server time.
	 */
	public void saveExpensesLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction, boolean isFromAM, String coaCode, Session session) {
		DataProvider dataProvider = DataProvider.get();

		ChartOfAccounts expenseCOA = null;

		if (StringUtils.isNotBlank(coaCode)) {
			expenseCOA = dataProvider.getCOAFromMap(coaCode, session);
		}
		else {
			expenseCOA = dataProvider.getCOAFromMap("430", session); // Store expenses
		}
		ChartOfAccounts depositMethodCOA;

		if (isFromAM) {
			depositMethodCOA = dataProvider.getCOAFromMap("10300", session); // Account Manager
		}
		else {
			depositMethodCOA = dataProvider.getCOAFromMap("10400", session); // Store
		}

		// The stored amount's sign is discarded; the subtype alone decides the sign. Example: an
		// EXPENSE_REVERT of 40 or -40 posts -40, any other subtype posts 40.
		Double payoutAmount = Math.abs(balanceUpdateTransaction.getAmount());

		if (NumberUtil.isZero(payoutAmount)) {
			return;
		}

		if (BalanceSubType.EXPENSE_REVERT.name().equals(balanceUpdateTransaction.getTransactionSubType())) {
			payoutAmount = payoutAmount * -1;
		}

		String payoutGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("EXPENSES");

		String transId = balanceUpdateTransaction.getId();
		String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? ("EXPENSES/" + transId) : balanceUpdateTransaction.getDescription();

		// The paying account's credit takes sortOrder 2 and the expense debit 1.
		LedgerEntry createAccountsManagerEntry = LedgerEntry.createLedgerEntry(null, depositMethodCOA, DirectionType.CREDIT, payoutAmount, description,
				balanceUpdateTransaction.getEventTime());
		createAccountsManagerEntry.setGroupId(payoutGroupId);
		createAccountsManagerEntry.setLedgerEntryType(LedgerEntryType.EXPENSE.name());
		createAccountsManagerEntry.setTransactionId(transId);

		// The account manager id is stamped only for account-manager expenses; store expenses
		// leave it unset.
		if (isFromAM) {
			createAccountsManagerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		}

		createAccountsManagerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createAccountsManagerEntry.setSortOrder(2);
		getInstance().save(createAccountsManagerEntry, session);

		LedgerEntry createCashBookLedgerEntry = LedgerEntry.createLedgerEntry(null, expenseCOA, DirectionType.DEBIT, payoutAmount, description,
				balanceUpdateTransaction.getEventTime());
		createCashBookLedgerEntry.setGroupId(payoutGroupId);
		createCashBookLedgerEntry.setLedgerEntryType(LedgerEntryType.EXPENSE.name());
		createCashBookLedgerEntry.setTransactionId(transId);

		if (isFromAM) {
			createCashBookLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		}

		createCashBookLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createCashBookLedgerEntry.setSortOrder(1);
		getInstance().save(createCashBookLedgerEntry, session);
	}

	/**
	 * Moves money into the store or account manager account: credits the cash drawer account when
	 * isFromCashDrawer is true, the owner drawings account otherwise, and debits the store or
	 * account manager account by isStoreDeposit. Failures are logged and swallowed.
	 */
	public void saveCashDepositLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction, boolean isFromCashDrawer, boolean isStoreDeposit) {
		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();

			DataProvider dataProvider = DataProvider.get();

			Date now = StoreDAO.getServerTimestamp();

			ChartOfAccounts cashCOA;

			if (isFromCashDrawer) {
				cashCOA = dataProvider.getCOAFromMap("10100", session); // Cash in Euro
			}
			else {
				cashCOA = dataProvider.getCOAFromMap("880", session); // Owner A drawings
			}

			ChartOfAccounts depositMethodCOA;

			if (isStoreDeposit) {
				depositMethodCOA = dataProvider.getCOAFromMap("10400", session); // Store
			}
			else {
				depositMethodCOA = dataProvider.getCOAFromMap("10300", session); // Acc Mgr
			}

			// The amount is used with its sign, unlike the other balance-update postings that take
			// the absolute value; a negative deposit posts negative rows.
			Double addAmount = balanceUpdateTransaction.getAmount();
			
			// The transaction is flagged processed only when something was posted; a zero amount
			// commits an empty transaction.
			if (!NumberUtil.isZero(addAmount)) {
				// The sequence key also forms the default description prefix, so store deposits
				// and account manager deposits can be told apart by reference.
				String refKey = isStoreDeposit ? "STORE_DEPOSIT" : "ACCOUNTS_MANAGER";
				String prePaymentsId = SequenceNumberDAO.getInstance().getNextLedgerRef(refKey);

				String transId = balanceUpdateTransaction.getId();
				String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? (refKey + "/" + transId) : balanceUpdateTransaction.getDescription();

				LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(null, cashCOA, DirectionType.CREDIT, addAmount, description, now);
				createCashLedgerEntry.setGroupId(prePaymentsId);
				// Only the credit row's type depends on the source: TRANSFER when the money comes
				// from the cash drawer, IN when it comes from owner drawings. The debit row is
				// always TRANSFER.
				createCashLedgerEntry.setLedgerEntryType(isFromCashDrawer ? LedgerEntryType.TRANSFER.name() : LedgerEntryType.IN.name());
				createCashLedgerEntry.setTransactionId(transId);
				createCashLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createCashLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createCashLedgerEntry.setSortOrder(2);
				getInstance().save(createCashLedgerEntry, session);

				LedgerEntry createAccountsManagerLedgerEntry = LedgerEntry.createLedgerEntry(null, depositMethodCOA, DirectionType.DEBIT, addAmount, description, now);
				createAccountsManagerLedgerEntry.setGroupId(prePaymentsId);
				createAccountsManagerLedgerEntry.setLedgerEntryType(LedgerEntryType.TRANSFER.name());
				createAccountsManagerLedgerEntry.setTransactionId(transId);
				createAccountsManagerLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createAccountsManagerLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createAccountsManagerLedgerEntry.setSortOrder(1);
				getInstance().save(createAccountsManagerLedgerEntry, session);

				balanceUpdateTransaction.setAccountProcessed(true);
				BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
			}

			tx.commit();
		}
		catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	/**
	 * Moves funds from the account manager to the store cash: credits the account manager account
	 * and debits the cash account by the absolute amount, typed TRANSFER. Failures are logged and
	 * swallowed.
	 */
	public void saveAccManagerToStoreLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction) {
		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();

			DataProvider dataProvider = DataProvider.get();

			Date now = StoreDAO.getServerTimestamp();

			ChartOfAccounts accountsManagerCOA = dataProvider.getCOAFromMap("10300", session); // Acc Mgr
			ChartOfAccounts cashCOA = dataProvider.getCOAFromMap("10100", session); // Cash in Euro

			// The absolute value makes the posting direction independent of how the transaction
			// stored its sign.
			Double transferToStoreAmount = Math.abs(balanceUpdateTransaction.getAmount());
			
			if (!NumberUtil.isZero(transferToStoreAmount)) {
				String accountsManagerGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("ACCOUNTS_MANAGER");

				String transId = balanceUpdateTransaction.getId();
				String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? ("ACCOUNTS_MANAGER/" + transId) : balanceUpdateTransaction.getDescription();

				// The account manager credit takes sortOrder 2 and the cash debit 1.
				LedgerEntry createAccountsManagerLedgerEntry = LedgerEntry.createLedgerEntry(null, accountsManagerCOA, DirectionType.CREDIT, transferToStoreAmount, description,
						now);
				createAccountsManagerLedgerEntry.setGroupId(accountsManagerGroupId);
				createAccountsManagerLedgerEntry.setLedgerEntryType(LedgerEntryType.TRANSFER.name());
				createAccountsManagerLedgerEntry.setTransactionId(transId);
				createAccountsManagerLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createAccountsManagerLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createAccountsManagerLedgerEntry.setSortOrder(2);
				getInstance().save(createAccountsManagerLedgerEntry, session);

				LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(null, cashCOA, DirectionType.DEBIT, transferToStoreAmount, description, now);
				createCashLedgerEntry.setGroupId(accountsManagerGroupId);
				createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.TRANSFER.name());
				createCashLedgerEntry.setTransactionId(transId);
				createCashLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createCashLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createCashLedgerEntry.setSortOrder(1);
				getInstance().save(createCashLedgerEntry, session);

				balanceUpdateTransaction.setAccountProcessed(true);
				BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
			}

			tx.commit();
		}
		catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	/**
	 * Withdraws store cash to the owner: credits the cash account and debits owner drawings by the
	 * absolute amount, typed OUT, under an ACCOUNTS_MANAGER reference. The transaction is flagged
	 * processed only for a non-zero amount; failures are logged and swallowed.
	 */
	public void saveWithdrawBalanceFromStoreLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction) {
		try (Session session = ChartOfAccountsDAO.getInstance().createNewSession()) {
			Transaction tx = session.beginTransaction();

			DataProvider dataProvider = DataProvider.get();

			Date now = StoreDAO.getServerTimestamp();

			ChartOfAccounts cashCOA = dataProvider.getCOAFromMap("10100", session); // Cash in Euro
			ChartOfAccounts ownerADrawingsCOA = dataProvider.getCOAFromMap("880", session); // Owner A drawings

			// Example: a stored amount of -200 posts 200 on both rows.
			Double withdrawFromStoreAmount = Math.abs(balanceUpdateTransaction.getAmount());
			
			if (!NumberUtil.isZero(withdrawFromStoreAmount)) {
				String accountsManagerGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("ACCOUNTS_MANAGER");

				String transId = balanceUpdateTransaction.getId();
				String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? ("ACCOUNTS_MANAGER/" + transId) : balanceUpdateTransaction.getDescription();

				LedgerEntry createCashLedgerEntry = LedgerEntry.createLedgerEntry(null, cashCOA, DirectionType.CREDIT, withdrawFromStoreAmount, description, now);
				createCashLedgerEntry.setGroupId(accountsManagerGroupId);
				createCashLedgerEntry.setLedgerEntryType(LedgerEntryType.OUT.name());
				createCashLedgerEntry.setTransactionId(transId);
				createCashLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createCashLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createCashLedgerEntry.setSortOrder(2);
				getInstance().save(createCashLedgerEntry, session);

				LedgerEntry createOwnerDrawingsLedgerEntry = LedgerEntry.createLedgerEntry(null, ownerADrawingsCOA, DirectionType.DEBIT, withdrawFromStoreAmount, description, now);
				createOwnerDrawingsLedgerEntry.setGroupId(accountsManagerGroupId);
				createOwnerDrawingsLedgerEntry.setLedgerEntryType(LedgerEntryType.OUT.name());
				createOwnerDrawingsLedgerEntry.setTransactionId(transId);
				createOwnerDrawingsLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
				createOwnerDrawingsLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
				createOwnerDrawingsLedgerEntry.setSortOrder(1);
				getInstance().save(createOwnerDrawingsLedgerEntry, session);

				balanceUpdateTransaction.setAccountProcessed(true);
				BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
			}

			tx.commit();
		}
		catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	/**
	 * Records a drawer's opening cash: credits owner drawings and debits the cash account by the
	 * transaction's signed amount, typed IN. Runs in the caller's session, and a zero amount
	 * returns without flagging the transaction.
	 */
	public void saveBeginCashLedgerEntry(BalanceUpdateTransaction balanceUpdateTransaction, Session session) {
		DataProvider dataProvider = DataProvider.get();

		Date now = StoreDAO.getServerTimestamp();

		ChartOfAccounts ownerDrawingCOA = dataProvider.getCOAFromMap("880", session); // Owner Drawings
		ChartOfAccounts cashCOA = dataProvider.getCOAFromMap("10100", session); // Cash in Euro

		Double beginCash = balanceUpdateTransaction.getAmount();
				
		if (NumberUtil.isZero(beginCash)) {
			return;
		}

		String beginCashGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("BEGIN_CASH");

		String transId = balanceUpdateTransaction.getId();
		String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? ("BEGIN_CASH/" + transId) : balanceUpdateTransaction.getDescription();

		// Owner drawings is credited with sortOrder 2 and cash debited with sortOrder 1.
		LedgerEntry createCRLedgerEntry = LedgerEntry.createLedgerEntry(null, ownerDrawingCOA, DirectionType.CREDIT, beginCash, description, now);
		createCRLedgerEntry.setGroupId(beginCashGroupId);
		createCRLedgerEntry.setLedgerEntryType(LedgerEntryType.IN.name());
		createCRLedgerEntry.setTransactionId(transId);
		createCRLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		createCRLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createCRLedgerEntry.setSortOrder(2);
		getInstance().save(createCRLedgerEntry, session);

		LedgerEntry createDELedgerEntry = LedgerEntry.createLedgerEntry(null, cashCOA, DirectionType.DEBIT, beginCash, description, now);
		createDELedgerEntry.setGroupId(beginCashGroupId);
		createDELedgerEntry.setLedgerEntryType(LedgerEntryType.IN.name());
		createDELedgerEntry.setTransactionId(transId);
		createDELedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		createDELedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createDELedgerEntry.setSortOrder(1);
		getInstance().save(createDELedgerEntry, session);

		balanceUpdateTransaction.setAccountProcessed(true);
		BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
	}

	/**
	 * Posts a salary payment: debits wages and salaries and credits the account the money came
	 * from, using the absolute amount. Runs in the caller's session and flags the transaction
	 * processed only for a non-zero amount.
	 */
	public void saveSalaryLedgerEntry(Session session, BalanceUpdateTransaction balanceUpdateTransaction, boolean isAMDepositMethod) {
		DataProvider dataProvider = DataProvider.get();

		Date now = StoreDAO.getServerTimestamp();

		ChartOfAccounts wagesAndSalariesCOA = dataProvider.getCOAFromMap("477", session); // Wages and salaries

		ChartOfAccounts spendMethodCOA;
		
		// Bank payment is checked first and wins over isAMDepositMethod; only non-bank payments
		// choose between the account manager and store accounts.
		if (PaymentType.BANK_ACCOUNT == balanceUpdateTransaction.getPaymentType()) {
			spendMethodCOA = dataProvider.getCOAFromMap("10200", session); // A/C Monthly
		}
		else if (isAMDepositMethod) {
			spendMethodCOA = dataProvider.getCOAFromMap("10300", session); // Acc Mgr
		}
		else {
			spendMethodCOA = dataProvider.getCOAFromMap("10400", session); // Store
		}
		
		// Example: a stored amount of -500 posts 500 on both rows.
		Double salaryAmount = Math.abs(balanceUpdateTransaction.getAmount());
				
		if (NumberUtil.isZero(salaryAmount)) {
			return;
		}

		String salaryGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("SALARY");

		String transId = balanceUpdateTransaction.getId();
		String description = StringUtils.isBlank(balanceUpdateTransaction.getDescription()) ? ("SALARY/" + transId) : balanceUpdateTransaction.getDescription();

		LedgerEntry createStoreOrAMLedgerEntry = LedgerEntry.createLedgerEntry(null, spendMethodCOA, DirectionType.CREDIT, salaryAmount, description, now);
		createStoreOrAMLedgerEntry.setGroupId(salaryGroupId);
		createStoreOrAMLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createStoreOrAMLedgerEntry.setTransactionId(transId);
		createStoreOrAMLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		createStoreOrAMLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createStoreOrAMLedgerEntry.setSortOrder(2);
		getInstance().save(createStoreOrAMLedgerEntry, session);

		LedgerEntry createSalaryPaymentLedgerEntry = LedgerEntry.createLedgerEntry(null, wagesAndSalariesCOA, DirectionType.DEBIT, salaryAmount, description, now);
		createSalaryPaymentLedgerEntry.setGroupId(salaryGroupId);
		createSalaryPaymentLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createSalaryPaymentLedgerEntry.setTransactionId(transId);
		createSalaryPaymentLedgerEntry.setAccountsManagerId(balanceUpdateTransaction.getAccountNumber());
		createSalaryPaymentLedgerEntry.setPayoutRecepientId(balanceUpdateTransaction.getRecepientId());
		createSalaryPaymentLedgerEntry.setSortOrder(1);
		getInstance().save(createSalaryPaymentLedgerEntry, session);

		balanceUpdateTransaction.setAccountProcessed(true);
		BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(balanceUpdateTransaction, session);
	}

	/**
	 * Posts a salary advance as a credit to the salary advance account and a debit to wages and
	 * salaries, using the absolute amount, then saves the advance through
	 * BalanceUpdateTransactionDAO in the caller's session.
	 */
	public void saveSalaryAdvanceLedgerEntry(Session session, SalaryAdvanceTransaction salaryAdvanceTransaction) {
		// A null advance is a no-op, so callers may pass it without checking.
		if (salaryAdvanceTransaction == null)
			return;

		DataProvider dataProvider = DataProvider.get();

		Date now = StoreDAO.getServerTimestamp();

		ChartOfAccounts wagesAndSalariesCOA = dataProvider.getCOAFromMap("477", session); // Wages and salaries
		ChartOfAccounts spendMethodCOA = dataProvider.getCOAFromMap("10500", session); // A/C Salary Advance

		Double salaryAmount = Math.abs(salaryAdvanceTransaction.getAmount());
		
		if (NumberUtil.isZero(salaryAmount)) {
			return;
		}

		String salaryGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("SALARY");

		String transId = salaryAdvanceTransaction.getId();
		// Without a note a fixed label is used as description instead of a prefix with the
		// transaction id.
		String description = StringUtils.isBlank(salaryAdvanceTransaction.getNote()) ? "Loan/Salary advance" : salaryAdvanceTransaction.getNote();

		LedgerEntry createStoreOrAMLedgerEntry = LedgerEntry.createLedgerEntry(null, spendMethodCOA, DirectionType.CREDIT, salaryAmount, description, now);
		createStoreOrAMLedgerEntry.setGroupId(salaryGroupId);
		createStoreOrAMLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createStoreOrAMLedgerEntry.setTransactionId(transId);
		createStoreOrAMLedgerEntry.setAccountsManagerId(salaryAdvanceTransaction.getAccountManagerId());
		createStoreOrAMLedgerEntry.setPayoutRecepientId(salaryAdvanceTransaction.getRecepientId());
		createStoreOrAMLedgerEntry.setSortOrder(2);
		getInstance().save(createStoreOrAMLedgerEntry, session);

		LedgerEntry createSalaryPaymentLedgerEntry = LedgerEntry.createLedgerEntry(null, wagesAndSalariesCOA, DirectionType.DEBIT, salaryAmount, description, now);
		createSalaryPaymentLedgerEntry.setGroupId(salaryGroupId);
		createSalaryPaymentLedgerEntry.setLedgerEntryType(LedgerEntryType.SALARY.name());
		createSalaryPaymentLedgerEntry.setTransactionId(transId);
		createSalaryPaymentLedgerEntry.setAccountsManagerId(salaryAdvanceTransaction.getAccountManagerId());
		createSalaryPaymentLedgerEntry.setPayoutRecepientId(salaryAdvanceTransaction.getRecepientId());
		createSalaryPaymentLedgerEntry.setSortOrder(1);
		getInstance().save(createSalaryPaymentLedgerEntry, session);

		salaryAdvanceTransaction.setAccountProcessed(true);
		BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(salaryAdvanceTransaction, session);
	}

	/**
	 * Posts a customer deposit or its refund between the customer deposit account and the account
	 * for the payment type. A deposit debits the payment account and credits customer deposit; a
	 * refund swaps the sides. The amount is used as stored with no zero check, so a zero amount
	 * still writes two zero rows and flags the transaction processed.
	 */
	public void handleCustomerDepositOrRefundAmountLedgerEntry(PosTransaction transaction, boolean isDeposit, Session session) {

		ChartOfAccounts customerDepositAmountCOA = DataProvider.get().getCOAFromMap("2100", session); // Customer Deposit

		// For member-account or advance-adjustment payments getSpendMethodCOA returns the customer
		// deposit account itself, so both rows land on the same account.
		ChartOfAccounts spendMethodCOA = getSpendMethodCOA(transaction.getPaymentType(), DataProvider.get(), session);

		String description = isDeposit ? "Deposit from customer " + transaction.getCustomerName() : "Refund deposit amount";

		// Deposits and refunds draw from the IN and OUT sequences, matching the ledger entry type
		// set on both rows.
		String grpId = SequenceNumberDAO.getInstance().getNextLedgerRef(isDeposit ? "IN" : "OUT");

		// Each row fetches its own server timestamp rather than sharing one, and both rows carry
		// the customer id as patient id along with the drawer id.
		LedgerEntry debitLedgerEntry = LedgerEntry.createLedgerEntry(null, isDeposit ? spendMethodCOA : customerDepositAmountCOA, DirectionType.DEBIT, transaction.getAmount(),
				description, StoreDAO.getServerTimestamp());
		debitLedgerEntry.setGroupId(grpId);
		debitLedgerEntry.setLedgerEntryType(isDeposit ? LedgerEntryType.IN.name() : LedgerEntryType.OUT.name());
		debitLedgerEntry.setTransactionId(transaction.getId());
		debitLedgerEntry.setPatientId(transaction.getCustomerId());
		debitLedgerEntry.setCashDrawerId(transaction.getCashDrawerId());
		debitLedgerEntry.setSortOrder(2);
		getInstance().save(debitLedgerEntry, session);

		LedgerEntry creditLedgerEntry = LedgerEntry.createLedgerEntry(null, isDeposit ? customerDepositAmountCOA : spendMethodCOA, DirectionType.CREDIT,
				transaction.getAmount(), description, StoreDAO.getServerTimestamp());
		creditLedgerEntry.setGroupId(grpId);
		creditLedgerEntry.setLedgerEntryType(isDeposit ? LedgerEntryType.IN.name() : LedgerEntryType.OUT.name());
		creditLedgerEntry.setTransactionId(transaction.getId());
		creditLedgerEntry.setPatientId(transaction.getCustomerId());
		creditLedgerEntry.setCashDrawerId(transaction.getCashDrawerId());
		creditLedgerEntry.setSortOrder(1);
		getInstance().save(creditLedgerEntry, session);

		transaction.setAccountProcessed(true);
		BalanceUpdateTransactionDAO.getInstance().saveOrUpdate(transaction, session);
	}

	/**
	 * Records a transfer between two account managers as a debit and a credit on the same account
	 * manager account, told apart by the accountsManagerId and payoutRecepientId stamps. It does
	 * not flag either transaction as processed.
	 */
	public void saveTransferToAcmLedgerEntry(BalanceUpdateTransaction debitTransaction, BalanceUpdateTransaction creditTransaction, Session session) {
		Date now = StoreDAO.getServerTimestamp();
		ChartOfAccounts accountsManagerCOA = DataProvider.get().getCOAFromMap("10300", session); // Account Manager

		// Only the debit transaction's amount is used, as an absolute value; the credit
		// transaction supplies its id and description.
		Double transferAmount = Math.abs(debitTransaction.getAmount());
		
		if (NumberUtil.isZero(transferAmount)) {
			return;
		}

		String accountsManagerGroupId = SequenceNumberDAO.getInstance().getNextLedgerRef("ACCOUNTS_MANAGER");

		String transId = debitTransaction.getId();

		// The debit row belongs to the debit transaction's manager and names the credit side's
		// account number as recipient, with sortOrder 2.
		LedgerEntry debitLedgerEntry = LedgerEntry.createLedgerEntry(null, accountsManagerCOA, DirectionType.DEBIT, transferAmount, debitTransaction.getDescription(), now);
		debitLedgerEntry.setGroupId(accountsManagerGroupId);
		debitLedgerEntry.setLedgerEntryType(LedgerEntryType.TRANSFER.name());
		debitLedgerEntry.setTransactionId(transId);
		debitLedgerEntry.setAccountsManagerId(debitTransaction.getAccountNumber());
		debitLedgerEntry.setPayoutRecepientId(creditTransaction.getAccountNumber());
		debitLedgerEntry.setSortOrder(2);
		getInstance().save(debitLedgerEntry, session);

		// The credit row mirrors the debit row: it belongs to the credit transaction's manager,
		// names the debit side as recipient and takes sortOrder 1.
		LedgerEntry creditLedgerEntry = LedgerEntry.createLedgerEntry(null, accountsManagerCOA, DirectionType.CREDIT, transferAmount, creditTransaction.getDescription(), now);
		creditLedgerEntry.setGroupId(accountsManagerGroupId);
		creditLedgerEntry.setLedgerEntryType(LedgerEntryType.TRANSFER.name());
		creditLedgerEntry.setTransactionId(creditTransaction.getId());
		creditLedgerEntry.setAccountsManagerId(creditTransaction.getAccountNumber());
		creditLedgerEntry.setPayoutRecepientId(debitTransaction.getAccountNumber());
		creditLedgerEntry.setSortOrder(1);
		getInstance().save(creditLedgerEntry, session);
	}
}
