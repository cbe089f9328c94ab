/*
 * Checks how the store's order JSON is read by fromWooCommerceJsonToTicket into a Ticket: ids,
 * status, times, customer, items and amounts. It also checks the status mapping in both directions
 * against fromTicketStatus.
 */
package com.pelbeno.telvelix.mqtt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketStatus;

public class WooCommerceOrderJsonTest {

	@Test
	public void orderBecomesAWooCommerceTicket() throws Exception {
		Ticket ticket = OrgJsonUtil.fromWooCommerceJsonToTicket("{\"id\": 7, \"status\": \"processing\", \"date_created\": \"2024-05-02T12:15:00\","
				+ " \"date_created_gmt\": \"2024-05-02T10:15:00\", \"date_modified_gmt\": \"2024-05-02T10:16:30\", \"date_paid_gmt\": \"2024-05-02T10:16:30\", \"total\": \"23.00\","
				+ " \"total_tax\": \"1.50\", \"discount_total\": \"2.00\", \"billing\": {\"first_name\": \"Ana\", \"last_name\": \"Lima\", \"phone\": \"555\"},"
				+ " \"line_items\": [{\"id\": 1, \"name\": \"Pizza\", \"quantity\": 2, \"price\": 8, \"subtotal\": \"18.00\", \"total\": \"16.00\"}]}");

		// The numeric order id 7 becomes the ticket's id, unique id and global id alike, all as
		// strings.
		assertEquals(List.of("7", "7", "7"), List.of(ticket.getId(), ticket.getUniqueId(), ticket.getGlobalId()));
		assertTrue(ticket.isSourceWoocomerce());
		assertEquals(TicketStatus.Pending, ticket.getTicketStatus());
		// The times come from the GMT fields, so the expected creation time is 10:15 GMT rather
		// than the 12:15 shop time, and the last update time comes from date_modified_gmt.
		assertEquals(Instant.parse("2024-05-02T10:15:00Z"), ticket.getCreateDate().toInstant());
		assertEquals(Instant.parse("2024-05-02T10:16:30Z"), ticket.getLastUpdateTime().toInstant());
		// The name is the billing first and last name joined by a space, and the billing phone
		// becomes the mobile number.
		assertEquals("Ana Lima", ticket.getCustomer().getName());
		assertEquals("555", ticket.getCustomer().getMobileNo());
		TicketItem item = ticket.getTicketItems().get(0);
		assertEquals("Pizza", item.getName());
		assertEquals(2, item.getQuantity(), 0);
		// The expected 9 matches the item subtotal 18.00 divided by quantity 2, not the item's
		// price of 8.
		assertEquals(9, item.getUnitPrice(), 0);
		// The ticket subtotal before item discounts is the item subtotal 18, not its discounted
		// total of 16.
		assertEquals(18, ticket.getSubtotalAmountWithoutItemDiscount(), 0);
		assertEquals(List.of(23.0, 1.5, 2.0), List.of(ticket.getTotalAmount(), ticket.getTaxAmount(), ticket.getDiscountAmount()));
		// The order has a date_paid_gmt, and the ticket is expected to count as paid.
		assertTrue(ticket.isPaid());
	}

	@Test
	public void shopTimeIsReadWhereNoGmtTimeIsGivenAndNoBillingGivesNoCustomer() throws Exception {
		Ticket ticket = OrgJsonUtil.fromWooCommerceJsonToTicket("{\"id\": 8, \"status\": \"on-hold\", \"date_created\": \"2024-05-02T12:15:00\"}");

		// Without date_created_gmt, the shop time is read in the local zone, as Timestamp.valueOf
		// also reads it, so both sides agree in any time zone.
		assertEquals(java.sql.Timestamp.valueOf("2024-05-02 12:15:00").getTime(), ticket.getCreateDate().getTime());
		// An order with no payment date, billing or line items gives no transactions, no customer
		// and no items.
		assertTrue(ticket.getTransactions().isEmpty());
		assertNull(ticket.getLastUpdateTime());
		assertNull(ticket.getCustomer());
		assertTrue(ticket.getTicketItems().isEmpty());
	}

	@Test
	public void storeStatusesMapBothWays() throws Exception {
		// Several store statuses fall into one ticket status: pending and processing both become
		// Pending, and cancelled and refunded both become Canceled.
		String[][] pairs = { { "pending", "Pending" }, { "processing", "Pending" }, { "on-hold", "HOLD" }, { "completed", "Completed" },
				{ "cancelled", "Canceled" }, { "refunded", "Canceled" }, { "failed", "DeliveryFailed" } };
		for (String[] pair : pairs) {
			Ticket ticket = OrgJsonUtil.fromWooCommerceJsonToTicket("{\"id\": 1, \"status\": \"" + pair[0] + "\"}");
			// The store status is the failure message, so a failing pair names itself.
			assertEquals(pair[0], pair[1], ticket.getTicketStatus().name());
		}
		// Mapping back is not the plain inverse: Pending goes back to "pending", and Ready goes to
		// "processing".
		String[][] back = { { "HOLD", "on-hold" }, { "Completed", "completed" }, { "Canceled", "cancelled" }, { "DeliveryFailed", "failed" },
				{ "Pending", "pending" }, { "Ready", "processing" } };
		for (String[] pair : back) {
			assertEquals(pair[1], OrgJsonUtil.fromTicketStatus(pair[0]));
		}
	}
}
