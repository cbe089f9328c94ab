/*
 * Checks that online orders downloaded as a JSON array become stored tickets, and that a later
 * update for the same order replaces its stored row instead of adding one. The first call builds
 * and saves tickets from the array. The second saves an order object that carries only id, unique
 * id, version and status. The test then reads the stored JSON back and checks that the newer
 * version and the online source are both kept.
 */
package com.pelbeno.telvelix.mqtt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.pelbeno.telvelix.mqtt.MqttSender;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.OnlineOrderDAO;

public class DataServiceDaoTest {

	@Test
	public void ordersDownloadedAgainUpdateTheirRowAndKeepWhatTheTicketLacks() throws Exception {
		String orders = "[{\"id\":\"mg-1\",\"uniqueId\":1,\"version\":1,\"ticketStatus\":\"Pending\",\"createDate\":1714521600000,\"deliveryTime\":\"20\","
				+ "\"customer\":null,\"ticketItems\":[{\"id\":\"mg-1-1\",\"name\":\"Soup\",\"unitPrice\":4.5,\"quantity\":2,\"itemCount\":2}]},"
				+ "{\"id\":\"mg-2\",\"uniqueId\":2,\"version\":1,\"ticketStatus\":\"Pending\",\"createDate\":1714521660000}]";
		List<Object> tickets = DataServiceDao.getInstance().populateAndSaveOrUpdateTickets(orders, MqttSender.ONLINE_ORDER);
		Ticket first = (Ticket) tickets.get(0);
		assertTrue(first.isSourceOnline());
		assertEquals("1", first.getUniqueId());
		assertEquals("20", first.getProperty("deliveryTime", null));
		// The order's customer is a JSON null, and the lookup is expected to fall back to the
		// given null default.
		assertNull(first.getProperty("customer", null));
		// Each populated item points back to the ticket that owns it.
		assertSame(first, first.getTicketItems().get(0).getTicket());

		Ticket confirmed = DataServiceDao.getInstance().saveOrUpdateTicket(new JSONObject("{\"id\":\"mg-1\",\"uniqueId\":1,\"version\":2,\"ticketStatus\":\"Confirmed\"}"),
				MqttSender.ONLINE_ORDER);
		assertEquals(TicketStatus.Confirmed, confirmed.getTicketStatus());
		// Two orders were downloaded and one was then updated, so a count of two shows that the
		// update reused the row of mg-1.
		assertEquals(2, OnlineOrderDAO.getInstance().getNumOfOnlineOrders(MqttSender.ONLINE_ORDER.name()));
		// Stored orders are looked up by the unique id "1", not by the order id "mg-1".
		Ticket stored = OrgJsonUtil.fromJsonToTicket(OnlineOrderDAO.getInstance().findByTicketId("1").getTicketJson());
		assertEquals(2, stored.getVersion());
		assertTrue(stored.isSourceOnline());
	}
}
