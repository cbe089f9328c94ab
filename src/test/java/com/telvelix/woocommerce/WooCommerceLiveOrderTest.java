/*
 * Checks live order notifications. The store is linked and the plugin UI started once; an order
 * placed at the store must then be downloaded and announced in the first label of the notification
 * panel. ticketReceived is also called directly to show which messages are ignored: those from
 * this terminal, those from another sender type, and those for an order already stored.
 */
package com.telvelix.woocommerce;

import static com.telvelix.woocommerce.WooCommerceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelbeno.common.util.TerminalUtil;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.pelbeno.telvelix.mqtt.ui.NotificationPanel;
import com.telvelix.main.Application;
import com.telvelix.model.dao.OnlineOrderDAO;

public class WooCommerceLiveOrderTest {
	/**
	 * Both tests share this plugin instance, and initUI runs once for the class.
	 */
	private static WooCommerceServiceImpl plugin = new WooCommerceServiceImpl();
	private static JLabel orderLabel;

	@BeforeClass
	public static void startedPlugin() throws Exception {
		startStoreAndProgram();
		linkStore();
		onEdt(() -> {
			plugin.initUI();
			return null;
		});
		// The panel's first JLabel carries the announcement text, which the tests read and reset.
		orderLabel = onEdt(() -> findAll(NotificationPanel.getInstance(), JLabel.class, label -> true).get(0));
	}

	private static String announced() throws Exception {
		return onEdt(orderLabel::getText);
	}

	@Test
	public void orderPlacedAtTheStoreIsDownloadedAndAnnounced() throws Exception {
		assertSame(Application.getPosWindow().getStatusBar(), NotificationPanel.getInstance().getParent());
		// Waiting for the connected label means the order is placed only once the client is
		// connected.
		waitUntil(() -> findAll(NotificationPanel.getInstance(), JLabel.class, label -> label.getText().equals("Online orders: connected")).size() == 1);

		String id = placeOrder("Ida");
		waitUntil(() -> OnlineOrderDAO.getInstance().findByTicketId(id) != null && orderLabel.getText().equals("New online order: #" + id));
	}

	@Test
	public void ownForeignAndKnownOrdersAreNotAnnounced() throws Exception {
		// The tests may run in either order, so this test also waits for the connection.
		waitUntil(OroMqttClient.getInstance()::isConnectedToServer);
		onEdt(() -> {
			orderLabel.setText("");
			return null;
		});
		// A message carrying this terminal's own UID and an ONLINE_ORDER message are both ignored,
		// so order 101 is not downloaded.
		plugin.ticketReceived(List.of("101"), TerminalUtil.getSystemUID(), MqttSender.WOOCOMMERCE);
		plugin.ticketReceived(List.of("101"), null, MqttSender.ONLINE_ORDER);
		assertNull(OnlineOrderDAO.getInstance().findByTicketId("101"));

		plugin.ticketReceived(List.of("101"), "another terminal", MqttSender.WOOCOMMERCE);
		waitUntil(() -> orderLabel.getText().equals("New online order: #101"));
		onEdt(() -> {
			orderLabel.setText("");
			return null;
		});
		// The repeated message finds 101 already stored, so the label stays empty.
		plugin.ticketReceived(List.of("101"), "another terminal", MqttSender.WOOCOMMERCE);
		assertEquals("", announced());
	}
}
