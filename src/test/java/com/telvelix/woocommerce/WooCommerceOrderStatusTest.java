/*
 * Tests the switchboard's WooCommerce order buttons against the linked store. Store orders are
 * downloaded once, the plugin is registered at the head of the plugin list, and a SwitchboardView
 * is built on the event thread. Each action is checked three ways: the status the store reports
 * over its REST endpoint, the ticket rebuilt from the stored order JSON, and which of the four
 * buttons stay enabled. JUnit fixes no test order, so tests placing their own orders do so rather
 * than reuse 101, which one test completes.
 */
package com.telvelix.woocommerce;

import static com.telvelix.woocommerce.WooCommerceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.woocommerce.service.WooCommerceDataService;
import com.telvelix.PosException;
import com.telvelix.main.Application;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.woocommerce.manager.WooCommerceOrderManagerService;

public class WooCommerceOrderStatusTest {
	/**
	 * These option pane text keys let answer pick Yes or No in a confirmation box.
	 */
	private static final String YES = "OptionPane.yesButtonText";
	private static final String NO = "OptionPane.noButtonText";
	private static TicketListView ticketList;
	private static JPanel switchboard;

	@BeforeClass
	public static void switchboardWithStoredOrders() throws Exception {
		startStoreAndProgram();
		linkStore();
		WooCommerceDataService.get().downloadWoocommerceOrders();
		// The plugin is registered before the view is created, so the view is built with it in
		// place.
		Application.getInstance().getPlugins().add(0, new WooCommerceServiceImpl());
		SwitchboardView view = onEdt(SwitchboardView::new);
		ticketList = view.getTicketListView();
		switchboard = view;
	}

	private static String storeStatus(String id) throws Exception {
		// Reads the order's status straight from the store, not from local data.
		return new JSONObject(storeRequest("GET", "/" + id, null)).getString("status");
	}

	private static Ticket storedTicket(String id) throws Exception {
		// Rebuilds a Ticket from the JSON kept with the stored online order, which shows what was
		// saved locally.
		return OrgJsonUtil.fromWooCommerceJsonToTicket(OnlineOrderDAO.getInstance().findByTicketId(id).getTicketJson());
	}

	private static void select(String id) throws Exception {
		onEdt(() -> {
			// Reloads the list so newly downloaded orders appear, then selects the row whose id
			// matches. If no row matches, the selection is left unchanged.
			ticketList.updateTicketList();
			JTable table = ticketList.getTable();
			List<?> rows = ((PaginatedTableModel) table.getModel()).getRows();
			for (int i = 0; i < rows.size(); i++) {
				if (id.equals(((Ticket) rows.get(i)).getId())) {
					table.setRowSelectionInterval(i, i);
				}
			}
			return null;
		});
	}

	private static List<Boolean> enabled() throws Exception {
		// Returns the enabled state of the four action buttons, always in this order.
		return onEdt(() -> List.of("Hold", "Complete", "Cancel order", "Delivery failed").stream().map(text -> button(switchboard, text).isEnabled())
				.collect(Collectors.toList()));
	}

	@Test
	public void holdThenCompleteAskSendTheStatusAndStoreTheReturnedOrder() throws Exception {
		select("101");
		// A new order starts with all four buttons enabled. After Hold only Hold turns off, and
		// after Complete all four are off.
		assertEquals(List.of(true, true, true, true), enabled());

		click(button(switchboard, "Hold"));
		assertEquals("Put this order on hold?", answer(YES));
		// The status change completes asynchronously, so the test waits for the selected ticket to
		// show it before querying the store.
		waitUntil(() -> ticketList.getSelectedTicket().getTicketStatus() == TicketStatus.HOLD);
		assertEquals("on-hold", storeStatus("101"));
		assertEquals(TicketStatus.HOLD, storedTicket("101").getTicketStatus());
		assertEquals(List.of(false, true, true, true), enabled());

		click(button(switchboard, "Complete"));
		assertEquals("Mark this order as completed?", answer(YES));
		waitUntil(() -> ticketList.getSelectedTicket().getTicketStatus() == TicketStatus.Completed);
		assertEquals("completed", storeStatus("101"));
		assertEquals(List.of(false, false, false, false), enabled());
	}

	@Test
	public void cancelAndDeliveryFailedSendWithoutAsking() throws Exception {
		// Each row holds a freshly placed order, the button to press and the store status it must
		// reach. The orders are downloaded afterward so they can be selected.
		String[][] cases = { { placeOrder("Eva"), "Cancel order", "cancelled" }, { placeOrder("Finn"), "Delivery failed", "failed" } };
		WooCommerceDataService.get().downloadWoocommerceOrders();
		for (String[] testCase : cases) {
			select(testCase[0]);
			click(button(switchboard, testCase[1]));
			// These actions ask for no confirmation, so the test waits for the pressed button to
			// disable itself.
			waitUntil(() -> !button(switchboard, testCase[1]).isEnabled());
			assertEquals(testCase[2], storeStatus(testCase[0]));
			assertEquals(List.of(false, false, false, false), enabled());
		}
	}

	@Test
	public void answeringNoSendsNothing() throws Exception {
		select("102");
		click(button(switchboard, "Complete"));
		// Declining the confirmation sends nothing, so 102 stays on hold at the store.
		answer(NO);
		assertEquals("on-hold", storeStatus("102"));
	}

	@Test
	public void theStatusTheOrderHasIsRefusedAndAStoreRefusalIsReported() throws Exception {
		Ticket onHold = storedTicket("102");
		try {
			// Requesting the status an order already has is refused locally with a PosException.
			WooCommerceOrderManagerService.setHoldOrder(onHold);
			fail();
		} catch (PosException e) {
			assertEquals("The order already has the status: On hold", e.getMessage());
		}

		// A global id the store does not know makes the request fail with a 404 that appears in
		// the exception message. Order 102 itself is left untouched.
		onHold.setGlobalId("999");
		try {
			WooCommerceOrderManagerService.setCompleted(onHold);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().endsWith("Status: 404"));
		}
		assertEquals("on-hold", storeStatus("102"));
	}

	@Test
	public void updateTicketFetchesTheOrderAgain() throws Exception {
		String id = placeOrder("Gus");
		WooCommerceDataService.get().downloadWoocommerceOrders();
		Ticket ticket = storedTicket(id);
		// The status is changed at the store directly. updateTicket must fetch the order again and
		// update both the ticket passed in and the stored copy.
		storeRequest("PUT", "/" + id, "{\"status\": \"on-hold\"}");

		WooCommerceDataService.get().updateTicket(ticket);
		assertEquals(TicketStatus.HOLD, ticket.getTicketStatus());
		assertEquals(TicketStatus.HOLD, storedTicket(id).getTicketStatus());
	}

	@Test
	public void orderInfoButtonsShowByStatus() throws Exception {
		JPanel panel = new JPanel();
		// Each row holds an order id and the visible buttons expected for it; an order already on
		// hold shows no Hold button.
		String[][] cases = { { placeOrder("Hal"), "[Hold, Complete, Cancel order, Delivery failed]" }, { "102", "[Complete, Cancel order, Delivery failed]" } };
		WooCommerceDataService.get().downloadWoocommerceOrders();
		for (String[] testCase : cases) {
			select(testCase[0]);
			onEdt(() -> {
				panel.removeAll();
				// The panel is cleared and rebuilt for each selected order, and an empty callback
				// is passed.
				new WooCommerceServiceImpl().initOrderInfoActionButtons(panel, ticketList, () -> {
				});
				return null;
			});
			// Only visible buttons are listed, in their panel order, using the List string form.
			assertEquals(testCase[1], String.valueOf(findAll(panel, AbstractButton.class, AbstractButton::isVisible).stream().map(AbstractButton::getText)
					.collect(Collectors.toList())));
		}
	}
}
