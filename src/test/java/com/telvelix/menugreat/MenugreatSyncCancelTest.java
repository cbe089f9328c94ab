/*
 * Checks that cancelling a running order sync stops it part way. With 3000 orders on the fake
 * cloud, the test cancels once at least a hundred are stored and presses Sync again at once. It
 * then checks that the count stops growing, that no sync time is recorded and that the controls
 * return.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.Test;

import com.pelbeno.rest.client.ui.CloudSyncAction;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;

public class MenugreatSyncCancelTest {
	/**
	 * Large enough that the sync cannot finish before the cancel.
	 */
	private static final int ORDERS = 3000;

	private static int orders() {
		return OnlineOrderDAO.getInstance().getNumOfOnlineOrders(MqttSender.ONLINE_ORDER.name());
	}

	@Test
	public void cancelStopsARunningSync() throws Exception {
		String url = startCloud(data(ORDERS));
		startProgram();
		configure(url, "a");
		new Thread(() -> new CloudSyncAction(false).actionPerformed(null)).start();
		JDialog dialog = dialog("Menugreat order sync");
		waitUntil("the connection check", () -> button(dialog, "Sync").isEnabled());
		click(button(dialog, "Sync"));
		// Waiting for a hundred stored orders makes the cancel land during the sync.
		waitUntil("the first page", () -> orders() >= 100);
		edt(() -> button(dialog, "Cancel").doClick());
		// pressed again at once, the old sync still running
		click(button(dialog, "Sync"));
		waitUntil("the sync to stop", () -> !all(dialog.getContentPane(), JLabel.class, l -> "Sync canceled.".equals(l.getText())).isEmpty());
		waitUntil("the controls", () -> button(dialog, "Sync").isEnabled() && button(dialog, "Close").isEnabled());
		int stored = orders();
		// The count must not change during the pause, so no sync keeps storing orders in the
		// background.
		Thread.sleep(500);
		assertTrue(stored < ORDERS);
		assertEquals(stored, orders());
		// A canceled sync is expected to leave no last-update time recorded.
		assertNull(RestaurantDAO.getRestaurant().getProperty("Ticket.lastUpdateTime"));
		assertFalse(button(dialog, "Cancel").isVisible());
	}

}
