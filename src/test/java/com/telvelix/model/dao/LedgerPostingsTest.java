/*
 * Tests the LedgerEntryDAO postings other than ticket sales: purchase orders and bills, payouts
 * and their reverts, expenses, deposits, withdrawals and transfers, salaries and advances,
 * customer deposits and refunds, referrer and lab doctor fee payments, and chart-of-accounts
 * lookup. Helpers save a balance update or POS transaction first, since rows are read back by its
 * id. Each test posts through the DAO, either in a session given by post or through overloads
 * without one, then checks rows as debit or credit, account and amount, with descriptions, entry
 * types, groups and the processed flag re-read from storage.
 */
package com.telvelix.model.dao;

import static com.telvelix.model.dao.LedgerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.PosException;
import com.telvelix.model.BalanceSubType;
import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.Customer;
import com.telvelix.model.LedgerEntry;
import com.telvelix.model.LedgerEntryType;
import com.telvelix.model.PayOutTransaction;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.PurchaseOrder;
import com.telvelix.model.SalaryAdvanceTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.util.DataProvider;
import com.telvelix.util.DefaultCOADataInserter;

public class LedgerPostingsTest {
	/**
	 * The row property that holds the posted transaction's id, used to select rows per
	 * transaction.
	 */
	private static final String TRANSACTION_ID = "transactionId";
	private final LedgerEntryDAO dao = LedgerEntryDAO.getInstance();

	@BeforeClass
	public static void chartOfAccounts() {
		// Loads the default chart once for the class so that codes such as 477, 830-range fees and
		// 10100 resolve; the last test shows an unknown code is rejected.
		new DefaultCOADataInserter().insert();
	}

	/**
	 * The fixed event time lets the expense test compare it with the rows' create date.
	 */
	private static BalanceUpdateTransaction balance(double amount, String accountNumber) {
		BalanceUpdateTransaction transaction = new BalanceUpdateTransaction();
		transaction.setAmount(amount);
		transaction.setAccountNumber(accountNumber);
		transaction.setEventTime(new Date(1_000_000_000_000L));
		BalanceUpdateTransactionDAO.getInstance().save(transaction);
		return transaction;
	}

	/**
	 * Generic so that callers keep the subtype, such as PayOutTransaction, after saving.
	 */
	private static <T extends PosTransaction> T transaction(T transaction, PaymentType type, double amount) {
		transaction.setPaymentType(type);
		transaction.setAmount(amount);
		PosTransactionDAO.getInstance().save(transaction);
		return transaction;
	}

	/**
	 * Re-reads the stored record, so the flag reflects what the posting saved and not the caller's
	 * object.
	 */
	private static boolean processed(BalanceUpdateTransaction transaction) {
		return BalanceUpdateTransactionDAO.getInstance().<BalanceUpdateTransaction> get(transaction.getId()).isAccountProcessed();
	}

	private static boolean processed(PosTransaction transaction) {
		return PosTransactionDAO.getInstance().<PosTransaction> get(transaction.getId()).isAccountProcessed();
	}

	@Test
	public void purchaseOrderAndBill() {
		PurchaseOrder order = new PurchaseOrder();
		order.setOrderId("PO-7");
		order.setTotalAmount(500.0);
		PurchaseOrderDAO.getInstance().save(order);
		PosTransaction bill = transaction(new PosTransaction(), PaymentType.BANK_ACCOUNT, 200);

		// The order of 500 posts C800 and D630, and the bill of 200 by bank account posts D800 and
		// C10200, all selected by the order's id.
		dao.savePurchaseOrderLedgerEntry(order);
		dao.savePurchaseBillLedgerEntry(order, bill);

		assertEquals(Arrays.asList("C800 500.0", "D630 500.0", "D800 200.0", "C10200 200.0"), rows("purchaseOrderId", order.getId()));
		assertEquals("PURCHASE_BILL/PO-7", entries(TRANSACTION_ID, bill.getId()).get(0).getDescription());
		// Not flagged while the order is not fully paid; the second post after setFullPaid is
		// expected to flag it.
		assertFalse(PurchaseOrderDAO.getInstance().<PurchaseOrder> get(order.getId()).isAccountProcessed());

		order.setFullPaid(true);
		dao.savePurchaseOrderLedgerEntry(order);
		assertTrue(PurchaseOrderDAO.getInstance().<PurchaseOrder> get(order.getId()).isAccountProcessed());
	}

	@Test
	public void zeroPurchaseWritesNothingAndTakesNoGroupNumber() {
		PurchaseOrder order = new PurchaseOrder();
		order.setTotalAmount(0.0);
		order.setFullPaid(true);
		PurchaseOrderDAO.getInstance().save(order);
		// Takes one ledger reference before posting; substring(2) drops the "X-" prefix, so if
		// before is X-n the next call must give X-(n+1), proving the zero order used none.
		String before = SequenceNumberDAO.getInstance().getNextLedgerRef("X");

		dao.savePurchaseOrderLedgerEntry(order);

		int next = Integer.parseInt(before.substring(2)) + 1;
		assertEquals("X-" + next, SequenceNumberDAO.getInstance().getNextLedgerRef("X"));
		assertFalse(PurchaseOrderDAO.getInstance().<PurchaseOrder> get(order.getId()).isAccountProcessed());
	}

	@Test
	public void payoutAndItsRevert() {
		PayOutTransaction payout = new PayOutTransaction();
		payout.setNote("Lunch");
		payout.setCashDrawerId("drawer-1");
		payout.setRecepientId("cook");
		transaction(payout, PaymentType.CASH, 30);

		post(s -> dao.savePayoutLedgerEntry(payout, s));
		// The true argument posts the revert: the same accounts with -30, in a PAYOUT_REVERT-
		// group.
		post(s -> dao.savePayoutLedgerEntry(payout, true, s));

		List<LedgerEntry> entries = entries(TRANSACTION_ID, payout.getId());
		assertEquals(Arrays.asList("D429 30.0", "C10100 30.0", "D429 -30.0", "C10100 -30.0"), describe(entries));
		assertEquals("Lunch", entries.get(0).getDescription());
		assertEquals("drawer-1", entries.get(1).getCashDrawerId());
		assertEquals("cook", entries.get(1).getPayoutRecepientId());
		assertEquals(LedgerEntryType.SALARY.name(), entries.get(0).getLedgerEntryType());
		assertTrue(entries.get(2).getGroupId().startsWith("PAYOUT_REVERT-"));
		assertTrue(processed(payout));

		// A payout of 0 is expected to write no rows and to stay unflagged.
		PayOutTransaction zero = transaction(new PayOutTransaction(), PaymentType.CASH, 0);
		post(s -> dao.savePayoutLedgerEntry(zero, s));
		assertTrue(entries(TRANSACTION_ID, zero.getId()).isEmpty());
		assertFalse(processed(zero));
	}

	@Test
	public void expensesFromAccountsManagerAndStore() {
		BalanceUpdateTransaction fromManager = balance(-40, "manager-1");
		BalanceUpdateTransaction reverted = balance(15, "store-1");
		reverted.setTransactionSubType(BalanceSubType.EXPENSE_REVERT.name());
		reverted.setDescription("Wrong bill");

		// The manager expense of -40 is expected as D430 and C10300 of 40, dated at its event time
		// and described as EXPENSES/ with its id.
		dao.saveExpensesLedgerEntry(fromManager, true);
		// The store revert of 15 uses the given code 477 and is expected negated as D477 and
		// C10400 of -15, with its own description and no accounts manager.
		post(s -> dao.saveExpensesLedgerEntry(reverted, false, "477", s));

		List<LedgerEntry> managerRows = entries(TRANSACTION_ID, fromManager.getId());
		assertEquals(Arrays.asList("D430 40.0", "C10300 40.0"), describe(managerRows));
		assertEquals("manager-1", managerRows.get(1).getAccountsManagerId());
		assertEquals(fromManager.getEventTime().getTime(), managerRows.get(0).getCreateDate().getTime());
		assertEquals("EXPENSES/" + fromManager.getId(), managerRows.get(0).getDescription());
		assertTrue(processed(fromManager));
		List<LedgerEntry> storeRows = entries(TRANSACTION_ID, reverted.getId());
		assertEquals(Arrays.asList("D477 -15.0", "C10400 -15.0"), describe(storeRows));
		assertNull(storeRows.get(0).getAccountsManagerId());
		assertEquals("Wrong bill", storeRows.get(0).getDescription());
	}

	@Test
	public void depositsWithdrawalsAndTransfers() {
		BalanceUpdateTransaction drawerToStore = balance(100, "store-1");
		BalanceUpdateTransaction ownerToManager = balance(50, "manager-1");
		BalanceUpdateTransaction managerToStore = balance(-25, "manager-1");
		BalanceUpdateTransaction withdraw = balance(-60, "store-1");
		BalanceUpdateTransaction beginCash = balance(200, "store-1");
		BalanceUpdateTransaction debit = balance(-70, "manager-1");
		BalanceUpdateTransaction credit = balance(70, "manager-2");

		// With both flags true the drawer deposit of 100 goes D10400 and C10100 as TRANSFER; with
		// both false the owner deposit of 50 goes D10300 and C880 as IN.
		dao.saveCashDepositLedgerEntry(drawerToStore, true, true);
		dao.saveCashDepositLedgerEntry(ownerToManager, false, false);
		// Negative inputs are expected as positive rows: -25 gives D10100 and C10300 of 25, and
		// the withdrawal of -60 gives D880 and C10100 of 60.
		dao.saveAccManagerToStoreLedgerEntry(managerToStore);
		dao.saveWithdrawBalanceFromStoreLedgerEntry(withdraw);
		post(s -> dao.saveBeginCashLedgerEntry(beginCash, s));
		// The transfer splits across two transactions: the debit's id gets D10300 70 naming
		// manager-2 as recipient, and the credit's id gets C10300 70.
		post(s -> dao.saveTransferToAcmLedgerEntry(debit, credit, s));

		List<LedgerEntry> deposit = entries(TRANSACTION_ID, drawerToStore.getId());
		assertEquals(Arrays.asList("D10400 100.0", "C10100 100.0"), describe(deposit));
		assertEquals(Arrays.asList("TRANSFER", "TRANSFER"), Arrays.asList(deposit.get(0).getLedgerEntryType(), deposit.get(1).getLedgerEntryType()));
		assertTrue(deposit.get(0).getGroupId().startsWith("STORE_DEPOSIT-"));
		List<LedgerEntry> ownerDeposit = entries(TRANSACTION_ID, ownerToManager.getId());
		assertEquals(Arrays.asList("D10300 50.0", "C880 50.0"), describe(ownerDeposit));
		assertEquals("IN", ownerDeposit.get(1).getLedgerEntryType());
		assertEquals(Arrays.asList("D10100 25.0", "C10300 25.0"), rows(TRANSACTION_ID, managerToStore.getId()));
		assertEquals(Arrays.asList("D880 60.0", "C10100 60.0"), rows(TRANSACTION_ID, withdraw.getId()));
		assertEquals(Arrays.asList("D10100 200.0", "C880 200.0"), rows(TRANSACTION_ID, beginCash.getId()));
		List<LedgerEntry> transfer = entries(TRANSACTION_ID, debit.getId());
		assertEquals(Arrays.asList("D10300 70.0"), describe(transfer));
		assertEquals("manager-2", transfer.get(0).getPayoutRecepientId());
		assertEquals(Arrays.asList("C10300 70.0"), rows(TRANSACTION_ID, credit.getId()));
		// Only these five are checked for the flag; the two transfer halves are not.
		for (BalanceUpdateTransaction transaction : Arrays.asList(drawerToStore, ownerToManager, managerToStore, withdraw, beginCash)) {
			assertTrue(processed(transaction));
		}
	}

	@Test
	public void salariesAndSalaryAdvance() {
		// All three salaries are expected on D477 300; the credit account is picked per case: bank
		// account 10200, accounts manager 10300, and the store (false) 10400.
		BalanceUpdateTransaction byBank = balance(-300, "manager-1");
		byBank.setPaymentType(PaymentType.BANK_ACCOUNT);
		BalanceUpdateTransaction byManager = balance(300, "manager-1");
		BalanceUpdateTransaction byStore = balance(300, "store-1");
		SalaryAdvanceTransaction advance = transaction(new SalaryAdvanceTransaction(), PaymentType.CASH, 80);
		advance.setAccountManagerId("manager-1");

		post(s -> {
			dao.saveSalaryLedgerEntry(s, byBank, true);
			dao.saveSalaryLedgerEntry(s, byManager, true);
			dao.saveSalaryLedgerEntry(s, byStore, false);
			dao.saveSalaryAdvanceLedgerEntry(s, advance);
			// A null advance is passed and the test expects no error from it.
			dao.saveSalaryAdvanceLedgerEntry(s, null);
		});

		assertEquals(Arrays.asList("D477 300.0", "C10200 300.0"), rows(TRANSACTION_ID, byBank.getId()));
		assertEquals(Arrays.asList("D477 300.0", "C10300 300.0"), rows(TRANSACTION_ID, byManager.getId()));
		assertEquals(Arrays.asList("D477 300.0", "C10400 300.0"), rows(TRANSACTION_ID, byStore.getId()));
		List<LedgerEntry> advanceRows = entries(TRANSACTION_ID, advance.getId());
		assertEquals(Arrays.asList("D477 80.0", "C10500 80.0"), describe(advanceRows));
		assertEquals("Loan/Salary advance", advanceRows.get(0).getDescription());
		assertEquals("manager-1", advanceRows.get(0).getAccountsManagerId());
		assertTrue(processed(byStore));
		assertTrue(processed(advance));
	}

	@Test
	public void customerDepositAndRefund() {
		Customer customer = new Customer();
		customer.setName("Ann");
		CustomerDAO.getInstance().save(customer);
		PosTransaction deposit = new PosTransaction();
		deposit.setCustomerId(customer.getId());
		transaction(deposit, PaymentType.CASH, 50);
		PosTransaction refund = transaction(new PosTransaction(), PaymentType.DEBIT_CARD, 20);

		// The cash deposit is expected as C2100 and D10100 of type IN, described with the
		// customer's name; the debit-card refund as C10200 and D2100 of type OUT.
		post(s -> dao.handleCustomerDepositOrRefundAmountLedgerEntry(deposit, true, s));
		post(s -> dao.handleCustomerDepositOrRefundAmountLedgerEntry(refund, false, s));

		List<LedgerEntry> depositRows = entries(TRANSACTION_ID, deposit.getId());
		assertEquals(Arrays.asList("C2100 50.0", "D10100 50.0"), describe(depositRows));
		assertEquals("Deposit from customer Ann", depositRows.get(0).getDescription());
		assertEquals(customer.getId(), depositRows.get(1).getPatientId());
		assertEquals("IN", depositRows.get(0).getLedgerEntryType());
		List<LedgerEntry> refundRows = entries(TRANSACTION_ID, refund.getId());
		assertEquals(Arrays.asList("C10200 20.0", "D2100 20.0"), describe(refundRows));
		assertEquals("OUT", refundRows.get(0).getLedgerEntryType());
		assertTrue(processed(deposit));
	}

	@Test
	public void referrerAndLabDoctorFeeSettlements() {
		Ticket first = new Ticket();
		Ticket second = new Ticket();
		TicketDAO.getInstance().save(first);
		TicketDAO.getInstance().save(second);
		// LinkedHashMap keeps insertion order, so the rows for the first ticket (12) come before
		// the second (8), with sort orders 1 to 4 and one group per ticket.
		Map<Ticket, Double> fees = new LinkedHashMap<>();
		fees.put(first, 12.0);
		fees.put(second, 8.0);

		post(s -> {
			dao.saveRFPayLedgerEntry(fees, "rf-pay", s);
			dao.saveLDFPayLedgerEntry(fees, "ldf-pay", s);
		});

		List<LedgerEntry> rf = entries(TRANSACTION_ID, "rf-pay");
		assertEquals(Arrays.asList("C10100 12.0", "D832 12.0", "C10100 8.0", "D832 8.0"), describe(rf));
		assertEquals(first.getId(), rf.get(1).getTicketId());
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(rf.get(0).getSortOrder(), rf.get(1).getSortOrder(), rf.get(2).getSortOrder(), rf.get(3).getSortOrder()));
		assertTrue(!rf.get(0).getGroupId().equals(rf.get(2).getGroupId()));
		List<LedgerEntry> ldf = entries(TRANSACTION_ID, "ldf-pay");
		assertEquals(Arrays.asList("C10100 12.0", "D833 12.0", "C10100 8.0", "D833 8.0"), describe(ldf));
		assertEquals(LedgerEntryType.LDF_PAY.name(), ldf.get(0).getLedgerEntryType());
	}

	@Test
	public void accountCodeOutsideTheChartIsAnErrorUnlessOptional() {
		post(s -> {
			// With the false flag an unknown code gives null; the default call must throw a
			// PosException whose message names the code.
			assertNull(DataProvider.get().getCOAFromMap("99999", s, false));
			try {
				DataProvider.get().getCOAFromMap("99999", s);
				throw new AssertionError("no error");
			} catch (PosException e) {
				assertTrue(e.getMessage().contains("99999"));
			}
		});
	}
}
