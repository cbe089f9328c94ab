/*
 * Tests SettleProcessor on several kinds of payables: ticket payments spread over several tickets,
 * purchase orders paid or refunded in cash, blood bank tickets, custom payments confirmed now or
 * later, and cash back in several currencies. Each test saves its rows through the DAOs, builds a
 * processor with the processor helper and then settles. It then reads the results back in fresh
 * sessions and checks the notifications recorded in told. The @Before method makes the cashier the
 * current user before every test.
 */
package com.pelbeno.cloudpos.util;

import static com.telvelix.model.dao.LedgerRows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.Test;

import com.telvelix.PosException;
import com.telvelix.model.ActionHistory;
import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.BankAccount;
import com.telvelix.model.Currency;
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
import com.telvelix.model.dao.GenericDAO;
import com.telvelix.model.dao.TicketDAO;
import com.telvelix.model.util.DataProvider;
import com.telvelix.payment.CloudPaymentListener;
import com.telvelix.payment.common.Payable;
import com.telvelix.report.ReceiptPrintService.PaymentByCurrency;

public class SettleProcessorTest {
	/**
	 * Listener calls are recorded in the order they arrive, so a test can check both which
	 * notifications came and their sequence. JUnit 4 gives each test a fresh instance, so the list
	 * starts empty each time.
	 */
	private final List<String> told = new ArrayList<>();
	private final User cashier = user("cashier");
	/**
	 * A random id means a search by accountNumber finds only the balance rows this test posted for
	 * its own accounts manager.
	 */
	private final User accountsManager = user(UUID.randomUUID().toString());

	private static User user(String id) {
		User user = new User();
		user.setId(id);
		return user;
	}

	@Before
	public void currentUser() {
		DataProvider.get().setCurrentUser(cashier);
	}

	/**
	 * The helper registers a listener that only records "done", "canceled" or "changed" in told,
	 * one entry for each call.
	 */
	private SettleProcessor processor(TransactionType type, Payable... payables) {
		SettleProcessor processor = new SettleProcessor(cashier, null, type);
		processor.setPayableList(Arrays.asList(payables));
		processor.setAccountsManager(accountsManager);
		processor.addPaymentListener(new CloudPaymentListener() {
			public void paymentDone() {
				told.add("done");
			}

			public void paymentCanceled() {
				told.add("canceled");
			}

			public void paymentDataChanged() {
				told.add("changed");
			}
		});
		return processor;
	}

	/**
	 * The ticket is saved before settling, so it has the id that paymentOf later searches for as
	 * entityId.
	 */
	private static Ticket ticket(TicketType type, double total) {
		Ticket ticket = new Ticket();
		ticket.setTicketType(type);
		ticket.setTotalAmount(total);
		TicketDAO.getInstance().save(ticket);
		return ticket;
	}

	/**
	 * When due is null it is left unset. In the cash test below, PO-1 (total 30, no due) still
	 * takes 30 of the 80 tender after PO-2 takes its due of 50.
	 */
	private static PurchaseOrder order(String orderId, double total, Double due) {
		PurchaseOrder order = new PurchaseOrder();
		order.setOrderId(orderId);
		order.setTotalAmount(total);
		if (due != null) {
			order.setDueValue(due);
		}
		InventoryVendor vendor = new InventoryVendor();
		vendor.setId("vendor-" + orderId);
		GenericDAO.getInstance().save(vendor);
		order.setVendor(vendor);
		GenericDAO.getInstance().save(order);
		return order;
	}

	/**
	 * Each lookup opens and closes its own session, so it reads the saved rows rather than objects
	 * cached in some other session.
	 */
	private static <T> List<T> find(Class<T> type, String property, Object value) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			return session.createCriteria(type).add(Restrictions.eq(property, value)).list();
		}
	}

	private static <T> T load(Class<T> type, String id) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			return session.get(type, id);
		}
	}

	/**
	 * Also asserts that exactly one transaction was saved for the payable.
	 */
	private static PosTransaction paymentOf(Payable payable) {
		List<PosTransaction> transactions = find(PosTransaction.class, "entityId", payable.getEntityId());
		assertEquals(1, transactions.size());
		return transactions.get(0);
	}

	/**
	 * Keeps only the "Pay bill" history entries whose description names this transaction's id.
	 */
	private static List<ActionHistory> journal(PosTransaction transaction) {
		return find(ActionHistory.class, "actionName", "Pay bill").stream().filter(h -> h.getDescription().contains(transaction.getId())).collect(Collectors.toList());
	}

	private static String reasonName(PosTransaction transaction) {
		return load(PayoutReason.class, transaction.getReasonId()).getName();
	}

	/**
	 * The amounts are sorted, so the assertion does not depend on the order in which rows come
	 * back; for example, it gives [-50.0, -30.0].
	 */
	private static List<Double> amounts(List<BalanceUpdateTransaction> rows) {
		return rows.stream().map(BalanceUpdateTransaction::getAmount).sorted().collect(Collectors.toList());
	}

	@Test
	public void cashOverTwoTicketsSpendsTheTenderInOrder() throws Exception {
		Ticket first = ticket(TicketType.OUTDOOR, 40);
		Ticket second = ticket(TicketType.OUTDOOR, 80);

		SettleProcessor processor = processor(TransactionType.CREDIT, first, second);
		// A tender of 100 over dues of 40 and 80: the first ticket takes 40 and the second takes
		// the remaining 60, leaving 20 due.
		processor.doSettle(PaymentType.CASH, 100);

		PosTransaction paidFirst = paymentOf(first);
		PosTransaction paidSecond = paymentOf(second);
		assertEquals(40, paidFirst.getAmount(), 0);
		assertEquals(60, paidSecond.getAmount(), 0);
		assertEquals(100, paidSecond.getTenderAmount(), 0);
		assertEquals(PaymentType.CASH, paidSecond.getPaymentType());
		assertEquals("CREDIT", paidSecond.getTransactionType());
		assertEquals(second.getId(), paidSecond.getTicketId());
		assertEquals("cashier", paidSecond.getUserId());
		assertEquals(0, first.getDueValue(), 0);
		assertEquals(20, second.getDueValue(), 0);
		// Only "changed" is sent, because the second ticket still has 20 due.
		assertEquals(Collections.singletonList("changed"), told);
		assertTrue("only OUT settlements are journaled", journal(paidFirst).isEmpty());

		// A second settle of 20 clears the rest of the due and brings the "done" notification.
		processor.doSettle(PaymentType.CASH, 20);
		assertEquals(Arrays.asList(20.0, 60.0), find(PosTransaction.class, "entityId", second.getId()).stream().map(PosTransaction::getAmount).sorted().collect(Collectors.toList()));
		assertEquals(0, second.getDueValue(), 0);
		assertEquals(Arrays.asList("changed", "done"), told);
	}

	@Test
	public void purchaseOrdersPaidInCashFromTheAccountsManager() throws Exception {
		PurchaseOrder first = order("PO-1", 30, null);
		PurchaseOrder second = order("PO-2", 90, 50.0);

		// An OUT payment of 80 covers both orders: 30 for PO-1 and 50, its due, for PO-2.
		processor(TransactionType.OUT, first, second).doSettle(PaymentType.CASH, 80);

		PosTransaction paid = paymentOf(second);
		assertTrue(paid instanceof PurchaseTransaction);
		assertEquals(50, paid.getAmount(), 0);
		assertEquals("Paid to vendor", paid.getNote());
		assertEquals("vendor-PO-2", paid.getVendorId());
		assertEquals(accountsManager.getId(), paid.getAccountManagerId());
		assertEquals("Vendor payment", reasonName(paid));
		assertEquals(0, first.getDueValue() + second.getDueValue(), 0);
		assertEquals(Collections.singletonList("done"), told);
		// Each order payment posts a negative balance row on the accounts manager's account.
		assertEquals(Arrays.asList(-50.0, -30.0), amounts(find(BalanceUpdateTransaction.class, "accountNumber", accountsManager.getId())));
		// Both the payment and its balance update post a debit and a credit of the same 50.
		assertEquals(Arrays.asList("D800 50.0", "C10100 50.0"), rows("transactionId", paid.getId()));
		assertEquals(Arrays.asList("D430 50.0", "C10300 50.0"), rows("transactionId", paid.getProperty("balanceUpdateTransId")));
		ActionHistory history = journal(paid).get(0);
		assertEquals("Pay bill", history.getActionName());
		assertEquals("cashier", history.getPerformerId());
		assertTrue(history.getDescription(), history.getDescription().startsWith("Due amount: ") && history.getDescription().contains("Purchase order: [PO-1, PO-2]"));
	}

	@Test
	public void overpaidOrderIsRefundedByTheVendor() throws Exception {
		// A due of -20 means the order was overpaid by 20, so settling 20 records a refund from
		// the vendor and brings the due to 0.
		PurchaseOrder order = order("PO-3", 100, -20.0);

		processor(TransactionType.OUT, order).doSettle(PaymentType.CASH, 20);

		PosTransaction refund = paymentOf(order);
		assertTrue(refund instanceof PurchaseRefundTransaction);
		assertEquals(20, refund.getAmount(), 0);
		assertEquals(0, refund.getChangeAmount(), 0);
		assertEquals("Refund from vendor", refund.getNote());
		assertEquals("Vendor refund", reasonName(refund));
		assertEquals(0, order.getDueValue(), 0);
		BalanceUpdateTransaction balance = load(BalanceUpdateTransaction.class, refund.getProperty("balanceUpdateTransId"));
		// The refund's balance row is positive: +20 comes back in.
		assertEquals(20, balance.getAmount(), 0);
		assertEquals("EXPENSE_REFUND", balance.getTransactionSubType());

		SettleProcessor paidOrder = processor(TransactionType.OUT, order);
		paidOrder.setTenderAmount(5);
		// A direct settle of a refund with a tender of 5 on an order already at 0 due saves a
		// second transaction and leaves 5 due.
		paidOrder.settle(new PurchaseRefundTransaction(), null);
		assertEquals(2, find(PosTransaction.class, "entityId", order.getId()).size());
		assertEquals(5, order.getDueValue(), 0);
	}

	@Test
	public void failedSaveIsThrownAndNoOneIsTold() throws Exception {
		Ticket ticket = ticket(TicketType.OUTDOOR, 50);
		SettleProcessor processor = processor(TransactionType.CREDIT, ticket);
		processor.setTenderAmount(50);
		try {
			// The second argument throws while saving. The test then checks that the PosException
			// reaches the caller, that no listener was told, and that no transaction row exists.
			processor.settle(ticket.createTransaction(), (t, s) -> {
				throw new PosException("down");
			});
			fail();
		} catch (PosException e) {
			assertTrue(told.isEmpty() && find(PosTransaction.class, "entityId", ticket.getId()).isEmpty());
		}
	}

	@Test
	public void bloodBankTicketsPayTheDonorAndTakeTheIssue() throws Exception {
		Ticket donation = ticket(TicketType.BLOOD_BANK, 15);
		Ticket issue = ticket(TicketType.BLOOD_BANK_ISSUE, 25);

		// One cash OUT settle over both blood bank tickets: 15 is paid out to the donor and 25 is
		// taken in for the issue.
		processor(TransactionType.OUT, donation, issue).doSettle(PaymentType.CASH, 40);

		PosTransaction donorPayment = paymentOf(donation);
		assertTrue(donorPayment instanceof DonorPaymentTransaction);
		assertNull(donorPayment.getCashDrawerId());
		assertEquals("Blood donor payment", reasonName(donorPayment));
		BalanceUpdateTransaction issued = load(BalanceUpdateTransaction.class, paymentOf(issue).getProperty("balanceUpdateTransId"));
		assertEquals("EXPENSE_REVERT", issued.getTransactionSubType());
		// The donor payment lowers the accounts manager's balance by 15, and the issue raises it
		// by 25.
		assertEquals(Arrays.asList(-15.0, 25.0), amounts(find(BalanceUpdateTransaction.class, "accountNumber", accountsManager.getId())));
	}

	/**
	 * Saves a bank account and then a custom payment linked to it. The flag sets whether the
	 * payment is confirmed at once.
	 */
	private static CustomPayment wallet(boolean confirmAtOnce) {
		BankAccount bank = new BankAccount();
		bank.setName("City bank");
		GenericDAO.getInstance().save(bank);
		CustomPayment wallet = new CustomPayment();
		wallet.setName("Wallet");
		wallet.setRefNumberFieldName("Wallet no");
		wallet.setConfirmPaymentImmediately(confirmAtOnce);
		wallet.setLinkedBankAccount(bank);
		GenericDAO.getInstance().save(wallet);
		return wallet;
	}

	@Test
	public void customPaymentConfirmedAtOncePaysIntoTheBank() throws Exception {
		Ticket ticket = ticket(TicketType.PHARMA, 50);
		CustomPayment wallet = wallet(true);

		// Pays the full 50 with the wallet, using reference "TX-9".
		processor(TransactionType.CREDIT, ticket).doSettle(PaymentType.CUSTOM_PAYMENT, 50, wallet, "TX-9");

		PosTransaction paid = paymentOf(ticket);
		assertEquals(PaymentType.CUSTOM_PAYMENT, paid.getPaymentType());
		assertEquals("Wallet", paid.buildPaymentTypeDisplayName());
		assertEquals(wallet.getId(), paid.getCustomPaymentId());
		assertEquals("TX-9", paid.getCustomPaymentRef());
		assertTrue(paid.isCaptured() && paid.isConfirmPayment());
		assertEquals(wallet.getLinkedBankAccount().getId(), paid.getLinkedBankAccount().getId());
		BalanceUpdateTransaction deposit = find(BalanceUpdateTransaction.class, "accountNumber", wallet.getLinkedBankAccount().getId()).get(0);
		assertEquals(50, deposit.getAmount(), 0);
		// The deposit's description maps the payment's reference field name to the reference
		// given.
		assertEquals("[{\"Wallet no\":\"TX-9\"}]", deposit.getDescription());
		assertEquals(Collections.singletonList("done"), told);
	}

	@Test
	public void customPaymentConfirmedLaterOnlyKeepsTheBankAccountId() throws Exception {
		Ticket ticket = ticket(TicketType.PHARMA, 50);
		CustomPayment wallet = wallet(false);

		// With later confirmation, only the bank account id is kept on the transaction, no deposit
		// is posted, and 50 − 30 leaves 20 due.
		processor(TransactionType.CREDIT, ticket).doSettle(PaymentType.CUSTOM_PAYMENT, 30, wallet, "TX-10");

		PosTransaction paid = paymentOf(ticket);
		assertNull(paid.getLinkedBankAccount());
		assertEquals(wallet.getLinkedBankAccount().getId(), paid.getProperty("linkedBankAccountId"));
		assertTrue(find(BalanceUpdateTransaction.class, "accountNumber", wallet.getLinkedBankAccount().getId()).isEmpty());
		assertEquals(20, ticket.getDueValue(), 0);
	}

	@Test
	public void cashBackInEachCurrencyLowersTheAmount() {
		Currency dollar = new Currency();
		dollar.setExchangeRate(0.5);
		SettleProcessor processor = processor(TransactionType.CREDIT, order("PO-4", 95, null));
		processor.setTenderAmount(100);
		PosTransaction transaction = new PosTransaction();

		// The assertions fit a cash back of 4 + 3 / 0.5 = 10, taken off the 100 tender: the amount
		// is 90 and the change is 10.
		processor.setTransactionAmounts(transaction, Arrays.asList(new PaymentByCurrency(new Currency(), 4), new PaymentByCurrency(dollar, 3)));
		assertEquals(90, transaction.getAmount(), 0);
		assertEquals(10, transaction.getChangeAmount(), 0);

		processor.setPayableList(Arrays.asList(order("PO-5", 70, null)));
		// The cash back here is 5 / 0.5 = 10, and 100 − 10 = 90 is more than the new order's 70.
		// The assertions show the amount kept at 70, with the remaining 30 as change.
		processor.setTransactionAmounts(transaction, Arrays.asList(new PaymentByCurrency(dollar, 5)));
		assertEquals(70, transaction.getAmount(), 0);
		assertEquals(30, transaction.getChangeAmount(), 0);
	}

	@Test
	public void cashBackOverTheTenderIsRefused() {
		SettleProcessor processor = processor(TransactionType.CREDIT, order("PO-6", 95, null));
		processor.setTenderAmount(10);
		try {
			// A cash back of 10.5 exceeds the tender of 10, so it is refused with the message
			// checked below.
			processor.setTransactionAmounts(new PosTransaction(), Arrays.asList(new PaymentByCurrency(new Currency(), 10.5)));
			fail();
		} catch (PosException e) {
			assertEquals("Cash back amount cannot be greater than total amount.", e.getMessage());
		}
	}

	@Test
	public void cancelPaymentTellsEveryListener() {
		// Even with no payables, cancelPayment sends "canceled" to the listener once.
		processor(TransactionType.CREDIT).cancelPayment();
		assertEquals(Collections.singletonList("canceled"), told);
	}
}
