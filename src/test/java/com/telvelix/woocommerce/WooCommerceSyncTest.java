/*
 * Exercises the WooCommerce sync dialog end to end against the linked store. Before each test the
 * link is restored, stored online orders are deleted and the last-sync property is removed, so
 * every sync starts as a full first download. After each test any open sync dialog is disposed.
 * Tests read the dialog's log once a sync has finished and compare stored order ids with the
 * store's. Busy SwingWorker threads or a half-sent socket request catch the dialog at a chosen
 * stage.
 */
package com.telvelix.woocommerce;

import static com.telvelix.woocommerce.WooCommerceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelbeno.rest.service.ui.WooCommerceSyncAction;
import com.pelbeno.rest.service.ui.WooCommerceSyncDialog;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.woocommerce.service.WooCommerceDataService;
import com.telvelix.POSConstants;
import com.telvelix.config.TerminalConfig;
import com.telvelix.main.Application;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.swing.WorkerRepaints;
import com.telvelix.ui.views.SwitchboardView;

public class WooCommerceSyncTest {
	/**
	 * This restaurant property records the last sync; once it is set, a sync asks only for orders
	 * changed since then.
	 */
	private static final String LAST_SYNC = "Ticket.woocom.lastUpdateTime";

	@BeforeClass
	public static void start() throws Exception {
		startStoreAndProgram();
	}

	@Before
	public void linkedStoreWithoutOrders() throws Exception {
		linkStore();
		deleteOnlineOrders();
		Restaurant store = RestaurantDAO.getRestaurant();
		store.getProperties().remove(LAST_SYNC);
		RestaurantDAO.getInstance().saveOrUpdate(store);
	}

	@After
	public void closeSyncDialog() throws Exception {
		onEdt(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof WooCommerceSyncDialog) {
					window.dispose();
				}
			}
			return null;
		});
	}

	private static WooCommerceSyncDialog openSyncDialog(boolean autoSync) throws Exception {
		// The action runs later on the event thread because it opens the dialog, and the test
		// thread waits for that window to appear.
		javax.swing.SwingUtilities.invokeLater(() -> new WooCommerceSyncAction(autoSync).actionPerformed(null));
		return waitForWindow(WooCommerceSyncDialog.class);
	}

	/** Waits for the sync to end and returns its log. */
	private static String syncLog(WooCommerceSyncDialog dialog) throws Exception {
		JTextArea log = onEdt(() -> findAll(dialog, JTextArea.class, area -> true).get(0));
		// Close is also enabled before any sync, so a non-blank log is required too, since the log
		// gets its text when a sync ends.
		waitUntil(() -> button(dialog, "Close").isEnabled() && !log.getText().isBlank());
		return onEdt(() -> log.getText().trim());
	}

	private static String saved(int count) {
		// Builds the log line the dialog writes. For example, 1 gives "Successfully saved 1
		// order." and 3 gives "Successfully saved 3 order's.".
		return "Successfully saved " + count + " order" + (count > 1 ? "'s." : ".");
	}

	private static List<String> storedOrderIds() {
		// The ids are sorted so that comparisons do not depend on the order findAll returns.
		return OnlineOrderDAO.getInstance().findAll().stream().map(order -> ((OnlineOrder) order).getTicketId()).sorted().collect(Collectors.toList());
	}

	/** Keeps every SwingWorker thread busy until the latch is counted down, so a sync waits in line. */
	private static CountDownLatch occupySwingWorkers() {
		CountDownLatch release = new CountDownLatch(1);
		// Ten workers take up all ten threads of the JDK SwingWorker pool, so a sync worker
		// submitted afterward queues until the latch opens.
		for (int i = 0; i < 10; i++) {
			new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					release.await();
					return null;
				}
			}.execute();
		}
		return release;
	}

	@Test
	public void syncDownloadsAllOrdersThenOnlyThoseChangedSince() throws Exception {
		// Components repainted from SwingWorker threads are recorded; the list must stay empty,
		// showing the sync changes the UI only on the event thread.
		List<JComponent> offEventThread = WorkerRepaints.record();
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured so the test can check that no logged request includes the
		// consumer secret.
		System.setOut(new PrintStream(requests, true));
		WooCommerceSyncDialog dialog = openSyncDialog(false);
		List<String> labels = onEdt(() -> findAll(dialog, JLabel.class, label -> true).stream().map(JLabel::getText).collect(Collectors.toList()));
		assertTrue(labels.contains("<html><center>Connected</center></html>"));
		assertTrue(labels.contains("<html>&nbsp;" + RestaurantDAO.getRestaurant().getName() + "</html>"));

		click(button(dialog, "Sync"));
		assertEquals(saved(storeOrderIds().size()), syncLog(dialog));
		System.setOut(out);
		assertFalse(requests.toString().contains("consumer_secret"));
		assertEquals(List.of(), offEventThread);
		assertEquals(storeOrderIds(), storedOrderIds());
		// Downloaded orders are saved with the WOOCOMMERCE sender name as their source.
		assertEquals(MqttSender.WOOCOMMERCE.name(), ((OnlineOrder) OnlineOrderDAO.getInstance().findAll().get(0)).getSource());
		assertNotNull(RestaurantDAO.getRestaurant().getProperty(LAST_SYNC));

		click(button(dialog, "Sync"));
		// With the last-sync time now recorded, a second sync finds nothing changed.
		assertEquals("Nothing to download. Everything is up to date.", syncLog(dialog));

		// Pausing over a second places the new order at least a second after the recorded sync, so
		// the changed-since query picks it up.
		Thread.sleep(1100);
		String id = placeOrder("Cleo");
		click(button(dialog, "Sync"));
		assertEquals(saved(1), syncLog(dialog));
		assertEquals(storeOrderIds(), storedOrderIds());
		assertTrue(storedOrderIds().contains(id));
	}

	@Test
	public void syncOpenedForAutoSyncRunsByItself() throws Exception {
		assertEquals(saved(storeOrderIds().size()), syncLog(openSyncDialog(true)));
	}

	@Test
	public void cancelBeforeTheDownloadStartsLeavesNothingDownloaded() throws Exception {
		WooCommerceSyncDialog dialog = openSyncDialog(false);
		// the sync waits in line until it is cancelled
		CountDownLatch release = occupySwingWorkers();
		onEdt(() -> {
			// Sync and Cancel are pressed in one event-thread task. The cancel therefore arrives
			// while the sync worker is still queued behind the busy ones.
			button(dialog, "Sync").doClick();
			button(dialog, "Cancel").doClick();
			return null;
		});
		release.countDown();
		// After release, the cancelled sync ends without downloading: Close and Sync are enabled
		// again and Cancel is hidden. The log stays empty, no orders are stored and no last-sync
		// time is set.
		waitUntil(() -> button(dialog, "Close").isEnabled() && button(dialog, "Sync").isEnabled() && !button(dialog, "Cancel").isVisible());
		assertEquals("", onEdt(() -> findAll(dialog, JTextArea.class, area -> true).get(0).getText()));
		assertEquals(List.of(), storedOrderIds());
		assertNull(RestaurantDAO.getRestaurant().getProperty(LAST_SYNC));
	}

	@Test
	public void cancelDuringTheDownloadKeepsSyncAndCloseOffUntilItEnds() throws Exception {
		WooCommerceSyncDialog dialog = openSyncDialog(false);
		CountDownLatch release = occupySwingWorkers();
		click(button(dialog, "Sync"));
		// Close turns off as soon as the sync is queued, before it can run.
		waitUntil(() -> !button(dialog, "Close").isEnabled());
		// the stand-in serves one request at a time: a request begun and left holds up the download
		try (Socket busy = new Socket("localhost", new URL(url).getPort())) {
			// Writing one byte starts a request that is never finished, so the download blocks
			// until the try block closes the socket.
			busy.getOutputStream().write('G');
			release.countDown();
			waitUntil(() -> !findAll(dialog, JLabel.class, label -> "Downloading Woocommerce Order..".equals(label.getText())).isEmpty());
			onEdt(() -> {
				button(dialog, "Cancel").doClick();
				return null;
			});
			// While the download is stuck, Cancel must not re-enable Sync or Close; both come back
			// only after the sync really ends.
			assertFalse(onEdt(() -> button(dialog, "Sync").isEnabled() || button(dialog, "Close").isEnabled()));
		}
		waitUntil(() -> button(dialog, "Sync").isEnabled() && button(dialog, "Close").isEnabled());
	}

	@Test
	public void refusedKeyShowsNotConnectedAndOffersNoSync() throws Exception {
		// The URL and key are correct but the secret is wrong; even opened for auto-sync, the
		// dialog must download nothing.
		setStoreLink(url, key, "cs_wrong", key);
		WooCommerceSyncDialog dialog = openSyncDialog(true);
		waitUntil(() -> !findAll(dialog, JLabel.class, label -> "Not connected".equals(label.getText())).isEmpty());
		assertFalse(onEdt(() -> button(dialog, "Sync").isEnabled()));
		assertEquals(List.of(), storedOrderIds());
	}

	@Test
	public void ticketListAddsStoredOrdersNewestFirstWhileTheToggleIsOn() throws Exception {
		// These filters let every order type show and include WooCommerce orders in the ticket
		// list.
		TerminalConfig.setOrderTypeFilter(POSConstants.ALL);
		TerminalConfig.setSelectedWoocommerceOrderFilter(true);
		WooCommerceDataService.get().downloadWoocommerceOrders();
		WooCommerceServiceImpl plugin = new WooCommerceServiceImpl();
		Application.getInstance().getPlugins().add(0, plugin);
		SwitchboardView switchboard = onEdt(SwitchboardView::new);
		PaginatedTableModel model = (PaginatedTableModel) switchboard.getTicketListView().getTable().getModel();
		assertNewestFirst(model);

		AbstractButton toggle = button(switchboard, "WooCommerce");
		// The refresh button is the first button with an icon, and it must hide while the
		// WooCommerce toggle is off.
		AbstractButton refresh = findAll(switchboard, AbstractButton.class, button -> button.getIcon() != null).get(0);
		onEdt(() -> {
			toggle.doClick();
			return null;
		});
		assertFalse(TerminalConfig.isSelectedWoocommerceOrderFilter());
		assertEquals(List.of(), wooCommerceRows(model));
		assertFalse(refresh.isVisible());

		onEdt(() -> {
			toggle.doClick();
			return null;
		});
		String id = placeOrder("Dora");
		// Refresh opens the sync dialog. Its log confirms the save, and closing it returns to the
		// list.
		click(refresh);
		WooCommerceSyncDialog dialog = waitForWindow(WooCommerceSyncDialog.class);
		assertTrue(syncLog(dialog).startsWith("Successfully saved"));
		onEdt(() -> {
			button(dialog, "Close").doClick();
			return null;
		});
		// The list reloads after Close, so the test waits for the new order's row to appear.
		waitUntil(() -> wooCommerceRows(model).contains(id));
		assertNewestFirst(model);

		// A DINE IN filter hides WooCommerce orders. The filter and plugin list are reset
		// afterward because later tests share the running program.
		TerminalConfig.setOrderTypeFilter("DINE IN");
		onEdt(() -> {
			switchboard.refresh();
			return null;
		});
		assertEquals(List.of(), wooCommerceRows(model));
		TerminalConfig.setOrderTypeFilter(POSConstants.ALL);
		Application.getInstance().getPlugins().remove(plugin);
	}

	private static void assertNewestFirst(PaginatedTableModel model) throws Exception {
		List<Ticket> rows = onEdt(() -> wooCommerceTickets(model));
		assertEquals(storeOrderIds(), rows.stream().map(Ticket::getId).sorted().collect(Collectors.toList()));
		for (int i = 1; i < rows.size(); i++) {
			// No row's create date is later than the row above it, so the rows run newest first.
			assertFalse(rows.get(i).getCreateDate().after(rows.get(i - 1).getCreateDate()));
		}
		// Order 102 must be listed above 101.
		assertTrue(rows.indexOf(find(rows, "102")) < rows.indexOf(find(rows, "101")));
	}

	private static Ticket find(List<Ticket> rows, String id) {
		return rows.stream().filter(ticket -> ticket.getId().equals(id)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	private static List<Ticket> wooCommerceTickets(PaginatedTableModel model) {
		// getRows returns an untyped list, hence the unchecked cast; only WooCommerce tickets are
		// kept, in table order.
		return ((List<Ticket>) model.getRows()).stream().filter(Ticket::isSourceWoocomerce).collect(Collectors.toList());
	}

	private static List<String> wooCommerceRows(PaginatedTableModel model) {
		return wooCommerceTickets(model).stream().map(Ticket::getId).collect(Collectors.toList());
	}
}
