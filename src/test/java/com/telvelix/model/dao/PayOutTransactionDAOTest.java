/*
 * Loads the default chart of accounts once. It then drives the payout DAO through cashiers whose
 * open drawer starts with a known amount of cash. It checks the saved payout's fields, the two
 * ledger rows a payout posts, the drawer balance left afterwards, refusals, reversal, unsettled
 * lookups and the report's filters and paging. Each test uses its own cashier id, terminal and
 * batch numbers, so filtered queries see only that test's payouts.
 */
package com.telvelix.model.dao;

import static com.telvelix.model.dao.LedgerRows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.PosException;
import com.telvelix.model.CashDrawer;
import com.telvelix.model.Pagination;
import com.telvelix.model.PayOutTransaction;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PayoutRecepient;
import com.telvelix.model.Terminal;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;
import com.telvelix.util.DefaultCOADataInserter;

public class PayOutTransactionDAOTest {
	private static final PayOutTransactionDAO dao = PayOutTransactionDAO.getInstance();
	/**
	 * Shared by all tests; only their ids are set, in the class setup.
	 */
	private static final PayoutReason reason = new PayoutReason();
	private static final PayoutRecepient recepient = new PayoutRecepient();

	@BeforeClass
	public static void chartOfAccounts() {
		// Provides the accounts that the payout rows post on, 429 and 10100.
		new DefaultCOADataInserter().insert();
		reason.setId("supplies");
		recepient.setId("grocer");
	}

	/**
	 * Saves the drawer first, then a user whose current drawer it is. That drawer is what makes
	 * the register count as open.
	 */
	private static User cashier(String id, double beginCash, String terminalId) {
		CashDrawer drawer = new CashDrawer();
		drawer.setId("drawer-" + id);
		drawer.setBeginCash(beginCash);
		drawer.setTerminalId(terminalId);
		GenericDAO.getInstance().save(drawer);
		User user = new User();
		user.setId(id);
		user.setOutletId("outlet-1");
		user.setCurrentCashDrawer(drawer);
		UserDAO.getInstance().save(user);
		return user;
	}

	/**
	 * Begin cash less payouts: 100 less a 30 payout leaves 70.
	 */
	private static double balance(User user) {
		return UserDAO.getInstance().getCashDrawerWithCashBalance(user).getDrawerAccountable();
	}

	/**
	 * The report lists newest first, so get(0) is the payout just saved, even when a test reuses a
	 * batch number.
	 */
	private static PayOutTransaction payout(User user, String batchNo, double amount) throws Exception {
		dao.savePayoutTransaction(reason, recepient, null, amount, user, batchNo, null, false);
		List<PayOutTransaction> list = dao.findPayoutReport(null, null, batchNo);
		return list.get(0);
	}

	@Test
	public void payoutTakesCashFromTheDrawerAndPostsIt() throws Exception {
		User user = cashier("ann", 100, "T1");
		dao.createPayoutTransaction(reason, recepient, "Milk", 30, user, null);

		PayOutTransaction payout = dao.findPayoutReport(null, null, null, null, null, "ann").get(0);
		assertEquals(30, payout.getAmount(), 0);
		assertEquals(PaymentType.CASH, payout.getPaymentType());
		assertEquals(TransactionType.OUT.name(), payout.getTransactionType());
		// The server id is the cashier; the drawer, terminal and outlet come from the cashier's
		// drawer and user record.
		assertEquals(Arrays.asList("drawer-ann", "T1", "ann", "ann", "outlet-1", "supplies", "grocer", "Milk"), Arrays.asList(payout.getCashDrawerId(),
				payout.getTerminalId(), payout.getUserId(), payout.getServerId(), payout.getOutletId(), payout.getReasonId(), payout.getRecepientId(), payout.getNote()));
		// With no event time given, the event time equals the transaction time.
		assertEquals(payout.getTransactionTime(), payout.getEventTime());
		assertNull(payout.getBatchNo());
		assertTrue(payout.isAccountProcessed());
		assertNotNull(payout.getLastUpdateTime());
		// A payout debits 429 and credits cash on 10100 for the same amount.
		assertEquals(Arrays.asList("D429 30.0", "C10100 30.0"), rows("transactionId", payout.getId()));
		assertEquals(70, balance(user), 0);
	}

	@Test
	public void payoutWithBatchAndEventTimeUpToTheWholeBalance() throws Exception {
		User user = cashier("bob", 50, "T1");
		Date eventTime = new Date(1_000_000_000_000L);
		dao.savePayoutTransaction(reason, recepient, "Ice", 50, user, "B-7", eventTime, true);

		PayOutTransaction payout = dao.findPayoutReport(null, null, "B-7").get(0);
		assertEquals(eventTime, payout.getEventTime());
		// A payout equal to the whole 50 balance is allowed and leaves 0.
		assertEquals(0, balance(user), 0);
	}

	@Test
	public void closedRegisterOrTooLittleCashIsRefused() throws Exception {
		User noDrawer = new User();
		noDrawer.setId("cy");
		User user = cashier("dee", 50, "T1");
		try {
			dao.savePayoutTransaction(reason, recepient, null, 1, noDrawer, null, null, false);
			fail();
		} catch (PosException e) {
			// A user with no current drawer is refused as a closed register.
			assertEquals("Cash register is closed.", e.getMessage());
		}
		try {
			dao.createPayoutTransaction(reason, recepient, null, 50.01, user, null);
			fail();
		} catch (PosException e) {
			// 50.01 exceeds the 50 balance by one cent and is refused; neither attempt saves a
			// payout.
			assertEquals("Insufficient cash register balance.", e.getMessage());
		}
		assertEquals(Collections.emptyList(), dao.findPayoutReport(null, null, null, null, null, "dee"));
	}

	@Test
	public void revertVoidsThePayoutReversesItsRowsAndGivesTheCashBack() throws Exception {
		User user = cashier("eve", 100, "T1");
		PayOutTransaction payout = payout(user, "R-1", 40);

		dao.revertTransaction(payout);

		PayOutTransaction reverted = dao.get(payout.getId());
		assertTrue(reverted.isVoided());
		assertNotNull(reverted.getVoidDate());
		// Reverting adds the same two rows with negated amounts, and the drawer returns to 100.
		assertEquals(Arrays.asList("D429 40.0", "C10100 40.0", "D429 -40.0", "C10100 -40.0"), rows("transactionId", payout.getId()));
		assertEquals(100, balance(user), 0);
		// The voided payout drops out of the batch report but still counts as unsettled for its
		// cashier.
		assertTrue(dao.findPayoutReport(null, null, "R-1").isEmpty());
		assertEquals(1, dao.getUnsettled(null, user).size());
	}

	@Test
	public void unsettledByCashierOrByTerminal() throws Exception {
		User here = cashier("fay", 100, "T2");
		User there = cashier("gus", 100, "T3");
		PayOutTransaction first = payout(here, "U-1", 10);
		payout(here, "U-2", 10);
		PayOutTransaction other = payout(there, "U-3", 10);
		first.setDrawerResetted(true);
		// Flagging first as drawer-reset leaves fay with one unflagged payout.
		dao.update(first);

		Terminal terminal = new Terminal();
		terminal.setId("T3");
		// By terminal alone, only gus's payout on T3 is unsettled.
		assertEquals(Arrays.asList(other.getId()), ids(dao.getUnsettled(terminal, null)));
		// Passing fay together with the T3 terminal returns a single row.
		assertEquals(1, dao.getUnsettled(terminal, here).size());
	}

	@Test
	public void reportFiltersAndPages() throws Exception {
		User user = cashier("hal", 100, "T4");
		PayOutTransaction first = payout(user, "P-1", 1);
		// The sleeps give the three payouts distinct transaction times, so their newest-first
		// order is fixed.
		Thread.sleep(5);
		PayOutTransaction second = payout(user, "P-1", 2);
		Thread.sleep(5);
		PayOutTransaction third = payout(user, "P-1", 3);

		Pagination<PayOutTransaction> page = new Pagination<>(1, 1);
		dao.findPayoutReport(null, null, "P-1", "grocer", "supplies", page, "hal");
		// The row count is the full 3 matches, while the page starting at offset 1 holds only the
		// second newest.
		assertEquals(3, page.getNumRows());
		assertEquals(Arrays.asList(second.getId()), ids(page.getDataList()));
		assertEquals(Arrays.asList(third.getId(), second.getId(), first.getId()),
				ids(dao.findPayoutReport(first.getTransactionTime(), new Date(), "P-1", "grocer", null)));
		assertTrue(dao.findPayoutReport(null, null, "P-1", "someone", null).isEmpty());
		assertTrue(dao.findPayoutReport(null, null, "P-1", null, "other-reason").isEmpty());
		// A range in 1970 matches none of the payouts.
		assertTrue(dao.findPayoutReport(new Date(0), new Date(1000), "P-1").isEmpty());
	}

	private static List<String> ids(List<PayOutTransaction> payouts) {
		return payouts.stream().map(PayOutTransaction::getId).collect(Collectors.toList());
	}
}
