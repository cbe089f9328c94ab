/*
 * Tests the amount rules shared by payment plug-ins through a minimal AbstractPaymentPlugin
 * subclass, whose pay fills a new transaction with setTransactionAmounts and attaches it to the
 * ticket, and whose voidPayment only sets the voided flag. The tests check how a tender is split
 * into amount, change and tolerance against the ticket's total and tolerance factor, how an
 * overpayment becomes a refundable amount, and which transactions count toward tax.
 */
package com.telvelix.payment;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.hibernate.Session;
import org.junit.Test;

import com.telvelix.model.PosTransaction;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.User;

public class PaymentPluginTest {

	/**
	 * A plug-in as an author writes one: it takes the whole tender as paid.
	 */
	private static class TestPlugin extends AbstractPaymentPlugin {
		public String getName() {
			return "Test pay";
		}

		/**
		 * The listener and user are never read, so the tests pass null for both; the transaction
		 * is linked both ways because getRefundableAmount reads the ticket's transaction set.
		 */
		public void pay(PaymentListener listener, Ticket ticket, double amount, User user) {
			PosTransaction transaction = new PosTransaction();
			setTransactionAmounts(ticket, transaction, amount);
			transaction.setTicket(ticket);
			ticket.getTransactions().add(transaction);
		}

		public void voidPayment(PosTransaction transaction, Session session) {
			transaction.setVoided(true);
		}
	}

	private final TestPlugin plugin = new TestPlugin();

	private static Ticket ticket(double total, double tolerance) {
		Ticket ticket = new Ticket();
		ticket.setTotalAmount(total);
		ticket.setToleranceFactor(tolerance);
		return ticket;
	}

	/**
	 * Splits the tender on a fresh transaction without attaching it, so the ticket's transactions
	 * stay empty.
	 */
	private static PosTransaction amounts(Ticket ticket, double tender) {
		PosTransaction transaction = new PosTransaction();
		new TestPlugin().setTransactionAmounts(ticket, transaction, tender);
		return transaction;
	}

	@Test
	public void paymentAppliesTheDueAndGivesChange() throws Exception {
		// Tender 15 on a total of 10: the amount stops at the 10 due, change is 15 - 10 = 5, and
		// nothing is left to refund.
		Ticket ticket = ticket(10, 0.05);
		plugin.pay(null, ticket, 15, null);

		PosTransaction paid = ticket.getTransactions().iterator().next();
		assertEquals(10, paid.getAmount(), 0);
		assertEquals(15, paid.getTenderAmount(), 0);
		assertEquals(5, paid.getChangeAmount(), 0);
		assertEquals(0, plugin.getRefundableAmount(ticket), 0);
	}

	@Test
	public void differencesWithinTheToleranceAreAbsorbed() {
		// 10.02 on a total of 10 is taken as exactly 10 with 0.02 recorded as tolerance and no
		// change, while 9.97 is applied as it stands with no tolerance.
		PosTransaction over = amounts(ticket(10, 0.05), 10.02);
		assertEquals(10, over.getAmount(), 0);
		assertEquals(0.02, over.getToleranceAmount(), 1e-9);
		assertEquals(0, over.getChangeAmount(), 0);

		PosTransaction under = amounts(ticket(10, 0.05), 9.97);
		assertEquals(9.97, under.getAmount(), 0);
		assertEquals(0, under.getToleranceAmount(), 0);
		assertEquals(0, under.getChangeAmount(), 0);
	}

	@Test
	public void overpaymentIsRefundable() {
		// Paid 22.345 against a total of 10: the surplus of 12.345 is expected as 12.35, rounded
		// to two places.
		Ticket ticket = ticket(10, 0);
		PosTransaction overpaid = new PosTransaction();
		overpaid.setAmount(22.345);
		ticket.getTransactions().add(overpaid);
		assertEquals(12.35, plugin.getRefundableAmount(ticket), 0);
	}

	@Test
	public void taxCountsLivePaymentsOnly() {
		Ticket ticket = ticket(10, 0);
		PosTransaction paid = new PosTransaction();
		paid.setTaxAmount(1.5);
		PosTransaction voided = new PosTransaction();
		voided.setTaxAmount(2);
		// A null session is enough here because this plug-in's voidPayment only sets the flag.
		plugin.voidPayment(voided, null);
		RefundTransaction refund = new RefundTransaction();
		refund.setTaxAmount(4);
		// Of 1.5, 2 and 4, only the live payment's 1.5 is expected; the voided payment and the
		// refund add nothing.
		ticket.getTransactions().addAll(Arrays.asList(paid, voided, refund));
		assertEquals(1.5, plugin.calculateTaxAmount(ticket), 0);
	}
}
