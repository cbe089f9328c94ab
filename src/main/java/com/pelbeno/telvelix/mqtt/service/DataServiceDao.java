package com.pelbeno.telvelix.mqtt.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelbeno.telvelix.mqtt.MqttSender;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.OnlineOrderDAO;

/**
 * Keeps downloaded orders as online orders: one row per order and source, holding the order's
 * JSON as the source sent it, marked with the source.
 */
public class DataServiceDao {
	private static DataServiceDao instance;

	public static synchronized DataServiceDao getInstance() {
		if (instance == null) {
			instance = new DataServiceDao();
		}
		return instance;
	}

	/**
	 * Stores each order of the JSON array and returns their tickets.
	 */
	public List<Object> populateAndSaveOrUpdateTickets(String json, MqttSender sender) throws Exception {
		// The text must be a JSON array. Elements are stored in order, so an exception on one
		// leaves the earlier ones stored.
		JSONArray orders = new JSONArray(json);
		List<Object> tickets = new ArrayList<>();
		for (int i = 0; i < orders.length(); i++) {
			tickets.add(saveOrUpdateTicket(orders.getJSONObject(i), sender));
		}
		return tickets;
	}

	/**
	 * Stores the order and returns its ticket; a WooCommerce order is read as one.
	 */
	public Ticket saveOrUpdateTicket(JSONObject json, MqttSender sender) throws Exception {
		// Any source other than WOOCOMMERCE is read as a serialized Ticket.
		Ticket ticket = sender == MqttSender.WOOCOMMERCE ? OrgJsonUtil.fromWooCommerceJsonToTicket(json.toString()) : OrgJsonUtil.fromJsonToTicket(json.toString());
		saveOrUpdateTicket(json, ticket, sender);
		return ticket;
	}

	/**
	 * Marks the ticket and its JSON with the source, then stores the JSON in the order's row, made
	 * when the order is new.
	 */
	public synchronized void saveOrUpdateTicket(JSONObject json, Ticket ticket, MqttSender sender) {
		ticket.setSource(sender.name());
		// This changes the caller's JSON object, so the stored text carries the source too.
		json.put("source", sender.name()); //$NON-NLS-1$
		// The lookup and the save run under this object's lock, so two threads storing the same
		// new order cannot both find no row.
		OnlineOrder order = OnlineOrderDAO.getInstance().findByTicketId(ticket.getUniqueId());
		if (order == null) {
			order = new OnlineOrder();
			order.setTicketId(ticket.getUniqueId());
			// Set only when the row is made; an existing row keeps its first source.
			order.setSource(sender.name());
		}
		order.setTicketJson(json.toString());
		OnlineOrderDAO.getInstance().updateTime(order);
		OnlineOrderDAO.getInstance().saveOrUpdate(order);
	}
}
