package com.pelbeno.telvelix.mqtt.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.telvelix.model.Customer;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketStatus;

/**
 * Turns online-order JSON into the program's objects. A Menugreat order is a serialized Ticket;
 * what it holds beyond the Ticket's properties is kept among the ticket's properties. A WooCommerce
 * order is a WooCommerce REST v3 order.
 */
public class OrgJsonUtil {
	/**
	 * One mapper shared by all callers. Unknown fields are skipped rather than failing the read.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The mapper for service JSON; it skips the fields a class does not have.
	 */
	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public static JSONObject convertTicketToJsonObject(String json) {
		return new JSONObject(json);
	}

	public static Ticket fromJsonToTicket(String json) throws Exception {
		Ticket ticket = objectMapper.readValue(json, Ticket.class);
		// The same text is read twice: once into the Ticket, and once as raw JSON for what the
		// mapper skipped.
		loadUnresolvedProperties(ticket, convertTicketToJsonObject(json));
		return ticket;
	}

	/**
	 * Sets what the mapper leaves out: each item's link back to the ticket, and the order's plain
	 * values that the Ticket has no property for (say a delivery time), as ticket properties.
	 */
	public static void loadUnresolvedProperties(Ticket ticket, JSONObject json) {
		for (TicketItem item : ticket.getTicketItems()) {
			item.setTicket(ticket);
		}
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = json.get(key);
			// Only non-null scalars the Ticket has no writable property for become properties,
			// stored as text, so 42 becomes "42". Nested objects and arrays are dropped.
			if (value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray) && !PropertyUtils.isWriteable(ticket, key)) {
				ticket.addProperty(key, String.valueOf(value));
			}
		}
	}

	public static Object fromJson(JSONObject json, Class<?> type) throws Exception {
		return objectMapper.readValue(json.toString(), type);
	}

	/**
	 * A WooCommerce REST v3 order as a ticket of source WOOCOMMERCE: the order id as the ticket's id,
	 * unique and global id, its status, its dates (the GMT ones where given), the billing name and
	 * phone as customer, the line items (unit price before discounts), the totals and, once the order
	 * is paid, its payment of the total.
	 */
	public static Ticket fromWooCommerceJsonToTicket(String json) throws Exception {
		JSONObject order = convertTicketToJsonObject(json);
		Ticket ticket = new Ticket();
		// get, not opt, so an order without an id throws. A numeric id 1234 becomes "1234".
		String id = String.valueOf(order.get("id")); //$NON-NLS-1$
		ticket.setId(id);
		ticket.setUniqueId(id);
		ticket.setGlobalId(id);
		ticket.setSource(MqttSender.WOOCOMMERCE.name());
		ticket.setTicketStatus(toTicketStatus(order.optString("status"))); //$NON-NLS-1$
		ticket.setCreateDate(wooCommerceDate(order, "date_created")); //$NON-NLS-1$
		ticket.setLastUpdateTime(wooCommerceDate(order, "date_modified")); //$NON-NLS-1$
		JSONObject billing = order.optJSONObject("billing"); //$NON-NLS-1$
		if (billing != null) {
			Customer customer = new Customer();
			// trim drops the space when one name part is missing; with neither part the name is
			// empty.
			customer.setName((billing.optString("first_name") + " " + billing.optString("last_name")).trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// null, not empty, when no phone is given.
			customer.setMobileNo(billing.optString("phone", null)); //$NON-NLS-1$
			ticket.setCustomer(customer);
		}
		JSONArray lineItems = order.optJSONArray("line_items"); //$NON-NLS-1$
		for (int i = 0; lineItems != null && i < lineItems.length(); i++) {
			JSONObject line = lineItems.getJSONObject(i);
			TicketItem item = new TicketItem();
			// Item ids join the order id and the line id, as in "1234-7", so they stay unique
			// across orders.
			item.setId(id + "-" + line.opt("id")); //$NON-NLS-1$ //$NON-NLS-2$
			item.setTicket(ticket);
			item.setName(line.optString("name")); //$NON-NLS-1$
			item.setQuantity(line.optDouble("quantity", 0)); //$NON-NLS-1$
			// The line subtotal is before discounts, so subtotal 9.00 over quantity 3 gives a unit
			// price of 3.00. A zero quantity gives a price of 0 instead of a division by zero.
			item.setUnitPrice(item.getQuantity() == 0 ? 0 : line.optDouble("subtotal", 0) / item.getQuantity()); //$NON-NLS-1$
			ticket.getTicketItems().add(item);
		}
		ticket.setTotalAmount(order.optDouble("total", 0)); //$NON-NLS-1$
		ticket.setTaxAmount(order.optDouble("total_tax", 0)); //$NON-NLS-1$
		ticket.setDiscountAmount(order.optDouble("discount_total", 0)); //$NON-NLS-1$
		Date paid = wooCommerceDate(order, "date_paid"); //$NON-NLS-1$
		if (paid != null) {
			PosTransaction payment = new PosTransaction();
			payment.setTicket(ticket);
			payment.setTransactionTime(paid);
			payment.setAmount(ticket.getTotalAmount());
			payment.setPaymentType(PaymentType.CUSTOM_PAYMENT);
			payment.setCustomPaymentName(order.optString("payment_method_title")); //$NON-NLS-1$
			ticket.getTransactions().add(payment);
		}
		return ticket;
	}

	/**
	 * The order's time of the given name: name_gmt in UTC, else name in this machine's zone; null
	 * when the order has neither.
	 */
	private static Date wooCommerceDate(JSONObject order, String name) {
		// A missing key or a JSON null, such as date_paid on an unpaid order, counts as absent.
		String gmt = order.optString(name + "_gmt", null); //$NON-NLS-1$
		if (gmt != null) {
			// LocalDateTime.parse takes only a time without an offset, such as
			// "2024-03-05T10:15:30"; any other text throws.
			return Date.from(LocalDateTime.parse(gmt).toInstant(ZoneOffset.UTC));
		}
		String local = order.optString(name, null);
		return local == null ? null : Date.from(LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Pending and processing (paid, not yet fulfilled) orders are pending here; refunded ones count
	 * as canceled.
	 */
	private static TicketStatus toTicketStatus(String wooCommerceStatus) {
		// A missing status arrives as "" and so becomes Pending.
		switch (wooCommerceStatus) {
			case "on-hold": //$NON-NLS-1$
				return TicketStatus.HOLD;
			case "completed": //$NON-NLS-1$
				return TicketStatus.Completed;
			case "cancelled": //$NON-NLS-1$
			case "refunded": //$NON-NLS-1$
				return TicketStatus.Canceled;
			case "failed": //$NON-NLS-1$
				return TicketStatus.DeliveryFailed;
			default:
				return TicketStatus.Pending;
		}
	}

	/**
	 * The WooCommerce order status for the name of a TicketStatus; the statuses between pending and
	 * completed are processing.
	 */
	public static String fromTicketStatus(String ticketStatus) {
		// valueOf throws IllegalArgumentException for a name that is not a TicketStatus.
		switch (TicketStatus.valueOf(ticketStatus)) {
			case Pending:
				return "pending"; //$NON-NLS-1$
			case HOLD:
				return "on-hold"; //$NON-NLS-1$
			case Completed:
				return "completed"; //$NON-NLS-1$
			// This is not the inverse of toTicketStatus: a refunded order, read in as Canceled,
			// goes back out as "cancelled".
			case Canceled:
				return "cancelled"; //$NON-NLS-1$
			case DeliveryFailed:
				return "failed"; //$NON-NLS-1$
			default:
				return "processing"; //$NON-NLS-1$
		}
	}
}
