/*
 * Tests how LedgerEntryDAO posts a ticket's sale, cost and payments as ledger rows, read back
 * through LedgerRows as debit or credit, account and amount, for example D5000 110.0. Tickets are
 * built with items by ticket and addItem; pay attaches a payment to the ticket and saves it. Tests
 * cover a fully paid ticket, reposting after a change, refunds and voided payments, the account
 * chosen per payment type, and a recalculation posted at a chosen date.
 */
package com.telvelix.model.dao;

import static com.telvelix.model.dao.LedgerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.telvelix.model.LedgerEntry;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;

public class LedgerOrderPostingTest {
	private final LedgerEntryDAO dao = LedgerEntryDAO.getInstance();

	/**
	 * The ticket is saved before tests add further items with addItem, which only adds to its item
	 * list.
	 */
	private static Ticket ticket(double total, double tax, double... costs) {
		Ticket ticket = new Ticket();
		ticket.setTotalAmount(total);
		ticket.setTaxAmount(tax);
		for (double cost : costs) {
			addItem(ticket, cost);
		}
		TicketDAO.getInstance().save(ticket);
		return ticket;
	}

	private static TicketItem addItem(Ticket ticket, double cost) {
		TicketItem item = new TicketItem();
		item.setTicket(ticket);
		item.setUnitCost(cost);
		ticket.getTicketItems().add(item);
		return item;
	}

	private static PosTransaction pay(Ticket ticket, PosTransaction transaction, PaymentType type, double amount) {
		transaction.setTicket(ticket);
		transaction.setPaymentType(type);
		transaction.setAmount(amount);
		ticket.getTransactions().add(transaction);
		PosTransactionDAO.getInstance().save(transaction);
		return transaction;
	}

	@Test
	public void paidTicketPostsBalancedRowsAndIsFlagged() {
		Ticket ticket = ticket(110, 10);
		addItem(ticket, 30).setReferrerFeeOnReport(4);
		addItem(ticket, 100).setVoided(true);
		addItem(ticket, 5).setReturned(true);
		ticket.setLabDoctorFee(6);
		PosTransaction cash = pay(ticket, new PosTransaction(), PaymentType.CASH, 110);

		// Sale rows trace as total 110 minus tax 10, referrer fee 4 and lab doctor fee 6, giving
		// C200 90; the cost is 30 because the voided 100 and returned 5 items are left out; the
		// cash payment adds C5000 and D10100 of 110.
		post(s -> dao.saveOrderLedgerEntry(ticket, cash, s));

		List<LedgerEntry> entries = entries(LedgerEntry.PROP_TICKET_ID, ticket.getId());
		assertEquals(Arrays.asList("C200 90.0", "C831 10.0", "C832 4.0", "C833 6.0", "D5000 110.0", "C630 30.0", "D310 30.0", "C5000 110.0", "D10100 110.0"),
				describe(entries));
		assertEquals(0, balance(entries), 1e-9);
		// Row 0 (sale) and row 6 (cost) share one group, while the payment rows get their own
		// TRANS- group.
		assertEquals(entries.get(0).getGroupId(), entries.get(6).getGroupId());
		assertTrue(entries.get(7).getGroupId().startsWith("TRANS-"));
		assertEquals(cash.getId(), entries.get(8).getTransactionId());
		Ticket stored = TicketDAO.getInstance().get(ticket.getId());
		assertTrue(stored.isAccountProcessed());
		assertTrue(stored.getTransactions().iterator().next().isAccountProcessed());
	}

	@Test
	public void secondRunPostsOnlyTheDifference() {
		Ticket ticket = ticket(110, 10, 30);
		post(s -> dao.saveOrderLedgerEntry(ticket, s));
		int firstRows = entries(LedgerEntry.PROP_TICKET_ID, ticket.getId()).size();
		ticket.setTotalAmount(121);
		ticket.setTaxAmount(11);
		addItem(ticket, 15);

		// The change from total 110 and tax 10 to 121 and 11 is expected as C200 10, C831 1 and
		// D5000 11, plus the new item's cost of 15; the repeated post must add no further rows.
		post(s -> dao.saveOrderLedgerEntry(ticket, s));
		post(s -> dao.saveOrderLedgerEntry(ticket, s));

		List<String> rows = rows(LedgerEntry.PROP_TICKET_ID, ticket.getId());
		assertEquals(Arrays.asList("C200 10.0", "C831 1.0", "D5000 11.0", "C630 15.0", "D310 15.0"), rows.subList(firstRows, rows.size()));
		// No payment was posted, so the ticket is expected to stay unflagged.
		assertFalse(TicketDAO.getInstance().<Ticket> get(ticket.getId()).isAccountProcessed());
	}

	@Test
	public void refundAndVoidedPaymentPostNegatedAmounts() {
		Ticket ticket = ticket(50, 0);
		PosTransaction refund = pay(ticket, new RefundTransaction(), PaymentType.CASH, 20);
		PosTransaction voided = pay(ticket, new PosTransaction(), PaymentType.CREDIT_CARD, 10);
		voided.setVoided(true);

		// A refund and a voided payment are expected with negated amounts: cash posts to 10100 and
		// credit card to 10200.
		post(s -> dao.saveOrderLedgerEntry(ticket, refund, s));
		post(s -> dao.saveOrderLedgerEntry(ticket, voided, s));

		assertEquals(Arrays.asList("C5000 -20.0", "D10100 -20.0"), rows("transactionId", refund.getId()));
		assertEquals(Arrays.asList("C5000 -10.0", "D10200 -10.0"), rows("transactionId", voided.getId()));
	}

	@Test
	public void paymentTypesPickTheirAccounts() {
		Ticket ticket = ticket(30, 0);
		PosTransaction member = pay(ticket, new PosTransaction(), PaymentType.MEMBER_ACCOUNT, 10);
		PosTransaction custom = pay(ticket, new PosTransaction(), PaymentType.CUSTOM_PAYMENT, 10);
		PosTransaction untyped = pay(ticket, new PosTransaction(), null, 10);

		// The second row of each payment holds its debit account: member account 2100, custom
		// payment 10500, and no type falls back to 10100 like cash; after three payments of 10
		// matching the total of 30, the ticket is expected flagged.
		for (PosTransaction transaction : Arrays.asList(member, custom, untyped)) {
			post(s -> dao.saveOrderLedgerEntry(ticket, transaction, s));
		}

		assertEquals("D2100 10.0", rows("transactionId", member.getId()).get(1));
		assertEquals("D10500 10.0", rows("transactionId", custom.getId()).get(1));
		assertEquals("D10100 10.0", rows("transactionId", untyped.getId()).get(1));
		assertTrue(TicketDAO.getInstance().<Ticket> get(ticket.getId()).isAccountProcessed());
	}

	@Test
	public void recalculationDatesRowsTakesReturnsOffCostAndLeavesTheTicket() {
		Ticket ticket = ticket(100, 0, 40);
		addItem(ticket, 10).setReturned(true);
		ticket.setCustomerWillPickup(true);
		Date selected = new Date(System.currentTimeMillis() - 86_400_000L);

		// Item cost 40 less the returned item's 10 gives the cost rows of 30; the given date, one
		// day back, is expected as the rows' create date, and the stored ticket loses the pickup
		// flag and the returned item.
		post(s -> dao.saveOrderLedgerEntry(ticket, null, s, selected));

		List<LedgerEntry> entries = entries(LedgerEntry.PROP_TICKET_ID, ticket.getId());
		assertEquals(Arrays.asList("C200 100.0", "D5000 100.0", "C630 30.0", "D310 30.0"), describe(entries));
		assertEquals(selected.getTime(), entries.get(0).getCreateDate().getTime());
		Ticket stored = TicketDAO.getInstance().get(ticket.getId());
		assertFalse(stored.isCustomerWillPickup());
		assertEquals(1, stored.getTicketItems().size());
	}
}
