/*
 * Checks live order delivery over MQTT. After the plug-in's UI starts, a notification panel in the
 * status bar shows the connection state and announces each new order for the configured outlet.
 * shows looks for a label in that panel with exactly the given text, and stored returns an order's
 * locally kept JSON or null.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JLabel;

import org.json.JSONArray;
import org.junit.Test;

import com.pelbeno.common.util.TerminalUtil;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.pelbeno.telvelix.mqtt.ui.NotificationPanel;
import com.telvelix.main.Application;
import com.telvelix.model.dao.OnlineOrderDAO;

public class MenugreatLiveOrdersTest {

	private static boolean shows(String text) {
		return !all(NotificationPanel.getInstance(), JLabel.class, label -> text.equals(label.getText())).isEmpty();
	}

	private static String stored(String id) {
		// Null when no order with that unique id is stored.
		return OnlineOrderDAO.getInstance().findByTicketId(id) == null ? null : OnlineOrderDAO.getInstance().findByTicketId(id).getTicketJson();
	}

	@Test
	public void newOrdersArriveOverMqttAndAreAnnouncedOnce() throws Exception {
		String url = startCloud(data(1));
		startProgram();
		configure(url, "a");
		MenugreatServiceImpl plugin = new MenugreatServiceImpl();
		edt(plugin::initUI);
		assertSame(Application.getPosWindow().getStatusBar(), NotificationPanel.getInstance().getParent());
		waitUntil("the connection", () -> shows("Online orders: connected"));

		placeOrders(url, new JSONArray().put(order(2, System.currentTimeMillis())));
		waitUntil("the announcement", () -> shows("New online order: #2") && stored("2") != null);

		// Order 4 belongs to outlet b rather than the configured a, so it must be neither
		// announced nor stored.
		placeOrders(url, new JSONArray().put(order(3, System.currentTimeMillis())).put(order(4, System.currentTimeMillis()).put("outletId", "b")));
		waitUntil("the next announcement", () -> shows("New online order: #3"));
		// None of these three notices may replace the latest announcement or store order 1. One
		// names an order already announced, one carries this terminal's own id, and one is for
		// another source.
		plugin.ticketReceived(List.of("2"), "another terminal", MqttSender.ONLINE_ORDER);
		plugin.ticketReceived(List.of("1"), TerminalUtil.getSystemUID(), MqttSender.ONLINE_ORDER);
		plugin.ticketReceived(List.of("1"), null, MqttSender.WOOCOMMERCE);
		// An empty task on the event thread lets UI work queued by the notices finish before the
		// checks.
		edt(() -> {
		});
		assertTrue(shows("New online order: #3"));
		assertNull(stored("1"));
		assertNull(stored("4"));

		// Simulates the broker dropping the connection; the panel must then report it.
		OroMqttClient.getInstance().connectionLost(new Exception("broker gone"));
		waitUntil("the loss", () -> shows("Online orders: not connected"));
	}
}
