/*
 * Checks the order sync dialog. With a wrong stored password it refuses to sync and stores
 * nothing. Opened with auto-sync, it downloads all 150 orders in two requests, sends no password
 * and repaints nothing off the event thread. A later manual sync fetches only the order added
 * since the recorded sync time, and a second one finds nothing. open runs the blocking action on
 * its own thread, and close waits for Close to be enabled before pressing it.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.json.JSONArray;
import org.junit.Test;

import com.pelbeno.rest.client.ui.CloudSyncAction;
import com.pelbeno.rest.service.CloudDataDownloader;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.WorkerRepaints;
import com.telvelix.util.AESencrp;

public class MenugreatSyncTest {

	private static JDialog open(boolean autoSync) throws Exception {
		new Thread(() -> new CloudSyncAction(autoSync).actionPerformed(null)).start();
		return dialog("Menugreat order sync");
	}

	private static String log(JDialog dialog) {
		return find(dialog.getContentPane(), JTextArea.class).getText();
	}

	private static void close(JDialog dialog) throws Exception {
		waitUntil("the sync to end", () -> button(dialog, "Close").isEnabled());
		click(button(dialog, "Close"));
		waitUntil("the sync dialog to close", () -> !dialog.isShowing());
	}

	private static int orders() {
		return OnlineOrderDAO.getInstance().getNumOfOnlineOrders(MqttSender.ONLINE_ORDER.name());
	}

	@Test
	public void syncsOnOpeningInPagesThenOnlyNewerOrders() throws Exception {
		String url = startCloud(data(150));
		startProgram();
		configure(url, "a");
		var restaurant = RestaurantDAO.getRestaurant();
		// A wrong password, stored encrypted as the configuration stores it, makes the connection
		// check fail.
		restaurant.addProperty("menugreat.web.service.password", AESencrp.encrypt("wrong"));
		RestaurantDAO.getInstance().saveOrUpdate(restaurant);
		JDialog refused = open(true);
		assertFalse(button(refused, "Sync").isEnabled());
		assertFalse(all(refused.getContentPane(), JLabel.class, l -> "Not connected".equals(l.getText())).isEmpty());
		close(refused);
		assertEquals(0, orders());

		configure(url, "a");
		// Collects components repainted off the event thread during the sync; the list must stay
		// empty.
		List<JComponent> offEventThread = WorkerRepaints.record();
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured so that the requests to the fake cloud can be counted in it.
		System.setOut(new PrintStream(requests, true));
		JDialog dialog = open(true);
		waitUntil("the sync on opening", () -> log(dialog).contains("success"));
		System.setOut(out);
		assertEquals(150, orders());
		// Splitting on the request path gives one more piece than there are matches, so 150 orders
		// are expected to take two requests.
		assertEquals(2, requests.toString().split("GET /service/data/store/bistro/menugreatOrders\\?").length - 1);
		assertFalse(requests.toString().contains("password"));
		assertEquals(List.of(), offEventThread);
		assertTrue(log(dialog).contains("(150)"));
		// The store link shown in the dialog is the server address followed by /store/ and the
		// stored store url.
		assertEquals(url + "/store/bistro-web", button(dialog, url + "/store/bistro-web").getText());
		assertNotNull(RestaurantDAO.getRestaurant().getProperty("Ticket.lastUpdateTime"));
		close(dialog);

		placeOrders(url, new JSONArray().put(order(151, System.currentTimeMillis())));
		// the recorded sync time has whole seconds: an order of the same second comes again
		Thread.sleep(1100);
		JDialog manual = open(false);
		// A dialog opened without auto-sync starts with an empty log, and nothing is synced until
		// Sync is pressed.
		assertEquals("", log(manual));
		click(button(manual, "Sync"));
		waitUntil("the sync", () -> log(manual).contains("success"));
		assertTrue(log(manual).contains("(1)"));
		assertEquals(151, orders());
		waitUntil("the sync to end", () -> button(manual, "Sync").isEnabled());
		click(button(manual, "Sync"));
		// With nothing newer than the recorded time, a second sync downloads nothing and the count
		// stays at 151.
		waitUntil("the second sync", () -> log(manual).contains("Nothing to download"));
		assertEquals(151, orders());
		close(manual);
		new CloudDataDownloader(null, new Date(), null).downloadAllData(0);
	}
}
