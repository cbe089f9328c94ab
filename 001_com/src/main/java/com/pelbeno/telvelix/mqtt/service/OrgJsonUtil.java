package com.pelbeno.telvelix.mqtt.service;

import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;

/**
 * Turns online-order JSON into the program's objects. A Menugreat order is a serialized Ticket;
 * what it holds beyond the Ticket's properties is kept among the ticket's properties.
 */
public class OrgJsonUtil {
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
			if (value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray) && !PropertyUtils.isWriteable(ticket, key)) {
				ticket.addProperty(key, String.valueOf(value));
			}
		}
	}

	public static Object fromJson(JSONObject json, Class<?> type) throws Exception {
		return objectMapper.readValue(json.toString(), type);
	}
}
