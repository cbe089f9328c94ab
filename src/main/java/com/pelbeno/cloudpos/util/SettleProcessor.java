/*
 * Settles a list of payables, such as tickets and purchase orders, against one tendered amount and
 * records the results. A payment-type entry point builds transactions for the payables, fills in
 * tender, amount and change, and hands them to the core doSettle. That method walks transactions
 * and payables side by side by index, spending the tender on each due value in turn inside one
 * Hibernate transaction. Saved transactions may also produce accounts-manager balance updates and
 * bank account entries in the same session. After commit, listeners learn whether anything remains
 * due, ledger entries are written, and outgoing payments are logged to action history; the payable
 * list must be set before settling.
 */
package com.pelbeno.cloudpos.util;

import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.model.BalanceSubType;
import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.BankAccount;
import com.telvelix.model.CustomPayment;
import com.telvelix.model.DonorPaymentTransaction;
import com.telvelix.model.InventoryVendor;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.PurchaseOrder;
import com.telvelix.model.PurchaseRefundTransaction;
import com.telvelix.model.PurchaseTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketType;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;
import com.telvelix.model.dao.ActionHistoryDAO;
import com.telvelix.model.dao.BalanceUpdateTransactionDAO;
import com.telvelix.model.dao.LedgerEntryDAO;
import com.telvelix.model.dao.PosTransactionDAO;
import com.telvelix.model.dao.StoreDAO;
import com.telvelix.model.dao.TerminalDAO;
import com.telvelix.model.util.DataProvider;
import com.telvelix.payment.CloudPaymentListener;
import com.telvelix.payment.common.Payable;
import com.telvelix.report.ReceiptPrintService;
import com.telvelix.services.PostPaymentProcessor;
import com.telvelix.ui.RefreshableView;
import com.telvelix.util.DefaultDataInserter;
import com.telvelix.util.NumberUtil;
import com.telvelix.util.POSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class SettleProcessor {
	/**
	 * Listeners are told, in the order they were added, of paymentDone, paymentDataChanged or
	 * paymentCanceled.
	 */
	private Vector<CloudPaymentListener> paymentListeners = new Vector<CloudPaymentListener>(3);
	private List<Payable> payableList;
	/**
	 * Amount still available to spend: set by the entry points, read by setTransactionAmounts, and
	 * reduced by the core doSettle as each payable is paid, so after a settle it can hold what was
	 * left over.
	 */
	private double tenderAmount;
	private User currentUser;
	private RefreshableView refreshableView;
	/**
	 * Its name is stored on every saved transaction, and only OUT makes createJournalLog write an
	 * action history entry.
	 */
	private final TransactionType transactionType;
	/**
	 * Optional; when null, purchase transactions get no account manager and null is passed on to
	 * the balance update calls.
	 */
	private User accountsManager;

	public SettleProcessor(
			User currentUser,
			RefreshableView refreshableView, TransactionType transactionType) {
		this.currentUser = currentUser;
		this.refreshableView = refreshableView;
		this.transactionType = transactionType;
	}

	public List<Payable> getPayableList() {
		return payableList;
	}

	public void setPayableList(List<Payable> payableObjectList) {
		this.payableList = payableObjectList;
	}

	public double getTenderAmount() {
		return tenderAmount;
	}

	public void setTenderAmount(double tenderAmount) {
		this.tenderAmount = tenderAmount;
	}

	public void addPaymentListener(CloudPaymentListener paymentListener) {
		paymentListeners.add(paymentListener);
	}

	public void removePaymentListener(CloudPaymentListener paymentListener) {
		paymentListeners.remove(paymentListener);
	}

	/**
	 * Shortcut for payment types that need no custom payment or reference number.
	 */
	public void doSettle(PaymentType paymentType, double tenderAmount) throws Exception {
		doSettle(paymentType, tenderAmount, null, "");
	}

	public void doSettle(PaymentType paymentType, double tenderAmount, CustomPayment customPayment, String refNo)
			throws Exception {
		// Stored before the null check, so the tender is updated even when there is nothing to
		// settle.
		this.tenderAmount = tenderAmount;

		if (payableList == null) {
			return;
		}

		// Payment types not listed here fall through the switch and do nothing.
		switch (paymentType) {
		case CASH:
			doPayByCash(paymentType);
			break;

		case CUSTOM_PAYMENT: {
			List<PosTransaction> transactions = new ArrayList<PosTransaction>();
			// Unlike the cash path, a transaction is built for every payable here; doSettle later
			// skips those with nothing due.
			for (Payable payable : payableList) {
				PosTransaction transaction = null;
				if (payable instanceof Ticket) {
					Ticket ticket = (Ticket) payable;
					// Blood bank tickets get a donor transaction stamped with server time and no
					// cash drawer; other tickets use the current user's cash drawer; non-ticket
					// payables use their no-argument factory.
					if (ticket.getTicketType() == TicketType.BLOOD_BANK) {
						transaction = new DonorPaymentTransaction();
						transaction.setTransactionTime(StoreDAO.getServerTimestamp());
					} else {
						transaction = payable.createTransaction(paymentType);
						transaction.setCashDrawer(currentUser.getCurrentCashDrawer());
					}
				} else {
					transaction = payable.createTransaction();
				}
				transaction.setProject(payable.getProject());
				transaction.setCustomPaymentFieldName(customPayment.getRefNumberFieldName());
				transaction.setCustomPaymentId(customPayment.getId());
				transaction.setCustomPaymentName(customPayment.getName());
				transaction.setCustomPaymentRef(refNo);

				transaction.setConfirmPayment(customPayment.isConfirmPaymentImmediately());

				BankAccount linkedBankAccount = customPayment.getLinkedBankAccount();
				// When payment is confirmed immediately, the bank account object is attached,
				// which makes doSettle write a bank account transaction; otherwise only the
				// account id is recorded on the transaction.
				if (customPayment.isConfirmPaymentImmediately()) {
					transaction.setLinkedBankAccount(linkedBankAccount);
				} else {
					if (linkedBankAccount != null) {
						transaction.putLinkedBankAccountId(linkedBankAccount.getId());
					}
				}

				transactions.add(transaction);
			}
			doPayByCustomPayment(transactions);
			break;
		}
		case DEBIT_CARD:
		case CREDIT_CARD:
			doPayByCard(tenderAmount);
			break;
		}
	}

	private void doPayByCard(double tenderAmount) {
		throw new PosException("Under construction");
	}

	private void doPayByCash(PaymentType paymentType) throws Exception {
		List<PosTransaction> transactions = new ArrayList<PosTransaction>();
		Double totalDueAmount = getTotalDueAmount();

		// Running due total decides how many payables get a transaction: with tender 150 and dues
		// 100 and 80, the sum reaches 180 on the second payable, 150 <= 180 stops the loop, and
		// both get one; with dues 200 and 80, only the first does.
		Double dueAmount = 0.0;
		for (Payable payable : payableList) {
			// A payable with nothing due still gets a transaction, which doSettle skips: doSettle
			// pairs transactions with payables by index.
			PosTransaction posTransaction = null;
			if (payable instanceof Ticket) {
				Ticket ticket = (Ticket) payable;
				if (ticket.getTicketType() == TicketType.BLOOD_BANK) {
					posTransaction = new DonorPaymentTransaction();
					posTransaction.setTransactionTime(StoreDAO.getServerTimestamp());
				} else {
					posTransaction = payable.createTransaction(paymentType);
					posTransaction.setCashDrawer(currentUser.getCurrentCashDrawer());
				}
			} else {
				posTransaction = payable.createTransaction();
			}

			posTransaction.setProject(payable.getProject());
			transactions.add(posTransaction);
			posTransaction.setPaymentType(paymentType);
			// Sets tender, a provisional amount based on the total due, and change; the core
			// doSettle later overwrites the amount for each payable but keeps tender and change.
			setTransactionAmounts(posTransaction);

			dueAmount += payable.getDueValue();

			if (tenderAmount <= dueAmount) {
				break;
			}
		}
		doSettle(transactions, null, true, true);
	}

	public void settle(PosTransaction ticketTransaction, PostPaymentProcessor postPaymentProcessor)
			throws Exception {
		settle(Arrays.asList(ticketTransaction), postPaymentProcessor);
	}

	public void settle(List<PosTransaction> transactions, PostPaymentProcessor postPaymentProcessor)
			throws Exception {

		try {
			doSettle(transactions, postPaymentProcessor, true, true);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Passes no per-currency cash back list.
	 */
	public void doSettle(List<PosTransaction> transactions, PostPaymentProcessor postPaymentProcessor,
			boolean printReceipt, boolean performAfterSettle) throws Exception {
		doSettle(transactions, postPaymentProcessor, printReceipt, performAfterSettle, null);
	}

	public void doSettle(List<PosTransaction> transactions, PostPaymentProcessor postPaymentProcessor,
			boolean printReceipt, boolean performAfterSettle,
			List<ReceiptPrintService.PaymentByCurrency> paymentByCurrencyList) throws Exception {
		// Captured before any due value is changed, so the journal log reports what was due at the
		// start.
		double totalDueAmount = getTotalDueAmount();

		List<PosTransaction> completeTransactions = new ArrayList<>();
		List<BalanceUpdateTransaction> accountsManagerBalanceTrans = new ArrayList<>();
		Transaction tx = null;
		// All saves for this batch share one session and commit or roll back together;
		// try-with-resources closes the session before the catch block runs.
		try (Session session = TerminalDAO.getInstance().createNewSession();) {
			tx = session.beginTransaction();

			// Transactions and payables are paired by index, so the transaction list must not be
			// longer than payableList.
			for (int i = 0; i < transactions.size(); i++) {
				PosTransaction transaction = transactions.get(i);
				Payable payable = payableList.get(i);

				double dueAmount = payable.getDueValue();
				// A payable with nothing due, unless refunded, or a tender that is used up, is
				// skipped and gets no saved transaction.
				if ((NumberUtil.isZero(dueAmount) && !(transaction instanceof PurchaseRefundTransaction)) || NumberUtil.isZero(tenderAmount)) {
					continue;
				}

				transaction.setEntityId(payable.getEntityId());
				String purchasePaidNote = "Paid to vendor";
				if (payable instanceof Ticket) {
					Ticket ticket = (Ticket) payable;
					transaction.setTicket(ticket);
					transaction.setTicketId(payable.getEntityId());
					transaction.setServer(ticket.getOwner());
				} else if (payable instanceof PurchaseOrder) {
					PurchaseOrder purchaseOrder = (PurchaseOrder) payable;
					// Purchase orders name their creating user as server and carry the vendor, the
					// paid note and, if set, the accounts manager.
					transaction.setServerId(purchaseOrder.getCreatedByUserId());
					transaction.setEventTime(DataProvider.get().getServerTimestamp());
					transaction.setNote(purchasePaidNote);
					InventoryVendor vendor = purchaseOrder.getVendor();
					if (vendor != null) {
						transaction.setVendor(vendor);
					}
					if (accountsManager != null) {
						transaction.setAccountManager(accountsManager);
					}
				}

				boolean isRefund = transaction instanceof PurchaseRefundTransaction;
				// The reason defaults to the vendor payment or vendor refund reason and is
				// replaced below by a blood bank reason for donor payments.
				PayoutReason vendorReason = DefaultDataInserter.addOrGetVendorPaymentReason(isRefund);
				String purchaseRefundNote = "Refund from vendor";

				// A refund takes the whole remaining tender and raises the due value: due 0 with
				// tender 40 gives amount 40 and due 40.
				if (isRefund) {
					transaction.setAmount(tenderAmount);
					payable.setDueValue(dueAmount + transaction.getAmount());
					transaction.setNote(purchaseRefundNote);
					transaction.setEventTime(DataProvider.get().getServerTimestamp());
					if (accountsManager != null) {
						transaction.setAccountManagerId(accountsManager.getId());
					}
				} else {
					// A payment takes the smaller of tender and due: due 100 with tender 150 gives
					// amount 100 and due 0; due 80 with tender 50 gives amount 50 and due 30.
					transaction.setAmount(tenderAmount > dueAmount ? dueAmount : tenderAmount);
					double d = (dueAmount - transaction.getAmount());
					payable.setDueValue(d < 0 ? 0.0 : d);
				}

				if (transaction instanceof DonorPaymentTransaction && payable instanceof Ticket) {
					Ticket ticket = (Ticket) payable;
					vendorReason = DefaultDataInserter.addOrGetBloodBankReason(ticket.getTicketType());
				}

				transaction.setTransactionType(transactionType.name());
				transaction.setTerminal(DataProvider.get().getCurrentTerminal());
				transaction.setOutletId(DataProvider.get().getCurrentOutletId());
				transaction.setCustomerId(payable.getCustomerId());
				transaction.setUser(DataProvider.get().getCurrentUser());
				transaction.setReason(vendorReason);

				// Saved before the post-payment processor sees it, so the processor works on the
				// saved transaction within the same session.
				PosTransactionDAO.getInstance().save(transaction, session);

				if (postPaymentProcessor != null) {
					postPaymentProcessor.paymentDone(transaction, session);
				}
				completeTransactions.add(transaction);

				// Cash payments of purchase orders and of blood bank or blood bank issue tickets
				// also post an accounts-manager balance update in this session; these are
				// collected so that expense ledger entries can be written after commit.
				if (payable instanceof PurchaseOrder && transaction.getPaymentType() == PaymentType.CASH) {
					PurchaseOrder purchaseOrder = (PurchaseOrder) payable;

					InventoryVendor vendor = purchaseOrder.getVendor();
					BalanceUpdateTransaction balanceUpdateTransaction;
					if (transaction instanceof PurchaseRefundTransaction) {
						balanceUpdateTransaction = BalanceUpdateTransactionDAO.getInstance()
								.populateAccountsManagerTransaction(null, accountsManager,
										transaction.getAmount(), purchaseRefundNote, transaction.getProjectId(),
										session, BalanceSubType.EXPENSE_REFUND, transaction);
					} else {
						balanceUpdateTransaction = BalanceUpdateTransactionDAO.getInstance()
								.saveAccountsManagerExpensesTransaction(transaction.getTransactionTime(),
										accountsManager, null, transaction.getProjectId(), null, vendorReason,
										null, transaction.getAmount(), purchasePaidNote, vendor, session, false,
										transaction);
					}
					accountsManagerBalanceTrans.add(balanceUpdateTransaction);
				} else if (payable instanceof Ticket
						&& (((Ticket) payable).getTicketType() == TicketType.BLOOD_BANK
								|| ((Ticket) payable).getTicketType() == TicketType.BLOOD_BANK_ISSUE)
						&& transaction.getPaymentType() == PaymentType.CASH) {
					// The final flag is true only for blood bank issue tickets.
					BalanceUpdateTransaction balanceUpdateTransaction = BalanceUpdateTransactionDAO
							.getInstance().saveAccountsManagerExpensesTransaction(transaction.getTransactionTime(),
									accountsManager, null, transaction.getProjectId(), null, vendorReason, null,
									transaction.getAmount(), purchasePaidNote, null, session,
									((Ticket) payable).getTicketType() == TicketType.BLOOD_BANK_ISSUE,
									transaction);
					accountsManagerBalanceTrans.add(balanceUpdateTransaction);
				}

				// With a linked bank account, a bank account transaction is saved; its note is the
				// paid or refund note for purchases, otherwise the custom payment reference list
				// is passed as text, or null when it is absent or empty.
				if (transaction.getLinkedBankAccount() != null) {
					List customPaymentRefJsonList = null;
					String note = "";
					if (transaction instanceof PurchaseTransaction) {
						note = purchasePaidNote;
					} else if (transaction instanceof PurchaseRefundTransaction) {
						note = purchaseRefundNote;
					} else {
						customPaymentRefJsonList = transaction.getCustomPaymentRefJsonList();
					}
					BalanceUpdateTransactionDAO.getInstance().saveBankAccountTransaction(
							transaction.getLinkedBankAccount(), transaction.getPaymentType(), transaction,
							transaction.getAmount(), note, session,
							customPaymentRefJsonList != null && !customPaymentRefJsonList.isEmpty()
									? customPaymentRefJsonList.toString()
									: null);
				}

				// Tender is spent payable by payable: 150 against dues 100 and then 80 pays 100,
				// drops tender to 50, then pays 50 and stops because 50 <= 80. A refund with due 0
				// leaves tender unchanged and moves on to the next payable.
				if (tenderAmount <= dueAmount) {
					break;
				} else {
					tenderAmount -= dueAmount;
				}
			}
			tx.commit();
		} catch (Exception e) {
			try {
				// A rollback failure is only logged, so the caller receives the original
				// exception.
				tx.rollback();
			} catch (Exception x) {
				PosLog.error(SettleProcessor.class, x);
			}
			throw e;
		}
		// Runs only after a successful commit; a failure above skips listeners, ledger entries and
		// the journal log.
		if (performAfterSettle) {
			doAfterSettleTask(completeTransactions, accountsManagerBalanceTrans, totalDueAmount, true);
		}
	}

	/**
	 * Marks each transaction as a captured custom payment and fills in its amounts, then settles
	 * them with after-settle tasks enabled.
	 */
	public void doPayByCustomPayment(List<PosTransaction> transactions) throws Exception {

		for (PosTransaction transaction : transactions) {
			transaction.setPaymentType(PaymentType.CUSTOM_PAYMENT);
			transaction.setCaptured(true);

			setTransactionAmounts(transaction);
		}

		doSettle(transactions, null, true, true);
	}

	public void setTransactionAmounts(PosTransaction transaction) {
		setTransactionAmounts(transaction, null);
	}

	/**
	 * Cash back in each currency is converted by dividing by its exchange rate and is taken off
	 * the tender. Example: tender 100 with total due 120 and no cash back gives amount 100 and
	 * change 0; tender 150 gives amount 120 and change 30. Refunds take the full tender, so their
	 * change is 0.
	 */
	public void setTransactionAmounts(PosTransaction transaction,
			List<ReceiptPrintService.PaymentByCurrency> paymentByCurrencies) {
		double cashBackAmount = 0.0;

		if (paymentByCurrencies != null && paymentByCurrencies.size() > 0) {
			for (ReceiptPrintService.PaymentByCurrency paymentByCurrency : paymentByCurrencies) {
				cashBackAmount += (paymentByCurrency.cashBackAmount
						/ paymentByCurrency.currency.getExchangeRate());
			}
		}

		// Rejects cash back larger than the tender before anything is set on the transaction.
		if (cashBackAmount > tenderAmount) {
			throw new PosException("Cash back amount cannot be greater than total amount.");
		}

		transaction.setTenderAmount(tenderAmount);

		if (transaction instanceof PurchaseRefundTransaction) {
			transaction.setAmount(tenderAmount);
		} else {
			double totalDueAmount = getTotalDueAmount();
			if (tenderAmount - cashBackAmount >= totalDueAmount) {
				transaction.setAmount(getTotalDueAmount());
			} else {
				transaction.setAmount(tenderAmount - cashBackAmount);
			}
		}

		transaction.setChangeAmount(NumberUtil.round(tenderAmount - transaction.getAmount()));
	}

	public void doAfterSettleTask(List<PosTransaction> transactions,
			List<BalanceUpdateTransaction> accountsManagerBalanceTrans, double dueAmount, boolean printTicket)
			throws Exception {
		// Payment counts as done only when the due values of all payables sum to zero; otherwise
		// listeners are told that the data changed.
		if (NumberUtil.isZero(getTotalDueAmount())) {
			doInformListenerPaymentDone();
		} else {
			setPayableList(payableList);
			doInformListenerPaymentUpdate();
		}
		createLedgerEntry(transactions, accountsManagerBalanceTrans);

		createJournalLog(dueAmount, transactions);
	}

	/**
	 * Purchase bill ledger entries are made only when the first payable is a purchase order,
	 * matching each transaction to a payable by entity id; expense ledger entries then follow for
	 * every balance update collected during settlement.
	 */
	private void createLedgerEntry(List<PosTransaction> transactions, List<BalanceUpdateTransaction> accountsManagerBalanceTrans) {
		if (transactions != null) {
			for (PosTransaction posTransaction : transactions) {
				if (payableList.get(0) instanceof PurchaseOrder) {
					Optional<Payable> matchingPayable = payableList.stream().filter(t -> t.getEntityId().equals(posTransaction.getEntityId())).findFirst();
					if (matchingPayable.isPresent()) {
						LedgerEntryDAO.getInstance().savePurchaseBillLedgerEntry((PurchaseOrder) matchingPayable.get(), posTransaction);
					}

				}
			}
			for (BalanceUpdateTransaction balanceUpdateTransaction : accountsManagerBalanceTrans) {
				LedgerEntryDAO.getInstance().saveExpensesLedgerEntry(balanceUpdateTransaction, true);
			}
		}
	}

	private void doInformListenerPaymentDone() {
		for (CloudPaymentListener paymentListener : paymentListeners) {
			paymentListener.paymentDone();
		}
	}

	public void doInformListenerPaymentUpdate() {
		for (CloudPaymentListener paymentListener : paymentListeners) {
			paymentListener.paymentDataChanged();
		}
	}

	public User getCurrentUser() {
		// Falls back to the session user from DataProvider when none was given; doSettle itself
		// reads DataProvider for the transaction user and uses the field for the cash drawer.
		return this.currentUser != null ? this.currentUser : DataProvider.get().getCurrentUser();
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public RefreshableView getRefreshableView() {
		return refreshableView;
	}

	/**
	 * Only notifies listeners; no transaction or due value is touched.
	 */
	public void cancelPayment() {
		for (CloudPaymentListener paymentListener : paymentListeners) {
			paymentListener.paymentCanceled();
		}
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	/**
	 * Sum of the current due values of all payables, or 0 with no list; it changes as doSettle
	 * lowers or raises due values.
	 */
	private double getTotalDueAmount() {
		if (payableList == null) {
			return 0;
		}
		return payableList.stream().mapToDouble(value -> value.getDueValue()).sum();
	}

	public User getAccountsManager() {
		return accountsManager;
	}

	public void setAccountsManager(User accountsManager) {
		this.accountsManager = accountsManager;
	}

	/**
	 * Builds one line with the due and paid totals, the purchase order ids when the first payable
	 * is a purchase order, and the transaction ids.
	 */
	private void createJournalLog(double dueAmount, List<PosTransaction> transactions) {
		StringBuilder descriptionBuilder = new StringBuilder();
		descriptionBuilder.append("Due amount: " + NumberUtil.getCurrencyFormat(dueAmount));

		double total = transactions.stream().mapToDouble(t -> t.getAmount()).sum();
		descriptionBuilder.append(", Paid amount: " + NumberUtil.getCurrencyFormat(total));

		Optional<List<?>> payables = Optional.ofNullable(getPayableList());
		payables.ifPresent(payableList -> {
			Payable payable = (Payable) payableList.get(0);
			if (payable instanceof PurchaseOrder) {
				List<PurchaseOrder> purchaseOrders = (List<PurchaseOrder>) payableList;
				List<String> purchaseOrderIds = POSUtil.getStringIds(purchaseOrders, PurchaseOrder.class,
						"getOrderId");
				descriptionBuilder.append(", Purchase order: " + purchaseOrderIds);
			}
		});
		descriptionBuilder.append(", Transaction: " + POSUtil.getStringIds(transactions, PosTransaction.class));
		descriptionBuilder.append('\n');

		String actionName = null;
		// Only outgoing bill payments are written to action history; for any other type the
		// description is built and discarded.
		if (transactionType == TransactionType.OUT) {
			actionName = "Pay bill";
		}
		if (StringUtils.isNotBlank(actionName)) {
			ActionHistoryDAO.saveHistory(actionName, descriptionBuilder.toString());
		}
	}
}
