/*
 * Walks orders through the switchboard's status actions. It checks that only the actions allowed
 * by each order's status are enabled, that each change is stored with a raised version, and that a
 * version conflict is reported. Three orders are downloaded, the second made Ready for pickup, and
 * the plug-in then builds the switchboard. The helpers select a row by order id, read the enabled
 * status buttons, answer the follow-up dialogs and wait for the new status to show in the list.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.json.JSONObject;
import org.junit.Test;

import com.pelbeno.rest.service.MenugreatOrderDataService;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.swing.IntegerTextField;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.views.SwitchboardView;

public class MenugreatStatusButtonsTest {
	/**
	 * The status actions in the order the panel shows them; enabled lists are compared as a whole,
	 * so the order matters.
	 */
	private static final List<String> BUTTONS = List.of("Confirm", "Prepare", "Ready", "On the way", "Complete", "Cancel order", "Delivery failed");

	private SwitchboardView switchboard;
	private TicketListView list;

	/**
	 * Selects the row whose ticket has the given id, and fails naming the id when none does.
	 */
	private void select(String id) throws Exception {
		List<?> rows = ((PaginatedTableModel) list.getTable().getModel()).getRows();
		for (int i = 0; i < rows.size(); i++) {
			if (((Ticket) rows.get(i)).getId().equals(id)) {
				int row = i;
				edt(() -> list.getTable().setRowSelectionInterval(row, row));
				return;
			}
		}
		throw new AssertionError(id);
	}

	private List<String> enabled(JPanel panel) {
		List<String> names = new ArrayList<>();
		// Only enabled, visible status buttons count; any other buttons in the panel are ignored.
		for (AbstractButton button : all(panel, AbstractButton.class, b -> BUTTONS.contains(b.getText()) && b.isEnabled() && b.isVisible())) {
			names.add(button.getText());
		}
		return names;
	}

	private void buttons(List<String> expected) throws Exception {
		// The failure message names the buttons that were enabled when the wait began.
		waitUntil("the buttons " + expected + ", not " + enabled(actionPanel()), () -> enabled(actionPanel()).equals(expected));
	}

	private JPanel actionPanel() {
		// The panel is found through the Prepare button, which is located even when disabled.
		return (JPanel) button(switchboard, "Prepare").getParent();
	}

	/**
	 * Clicks the action and answers its question with Yes, then waits for the order's new status.
	 */
	private void act(String action, TicketStatus status) throws Exception {
		click(button(actionPanel(), action));
		answer("Order status");
		shown(status);
	}

	/**
	 * Waits for the selected order's row to show the status, once the action is done.
	 */
	private void shown(TicketStatus status) throws Exception {
		// Column 3 of the list shows the status's display text for the selected row.
		waitUntil(status.name(), () -> status.getDisplayString().equals(list.getTable().getValueAt(list.getTable().getSelectedRow(), 3)));
		// the action's event ends with rebuilding the row
		edt(() -> {
		});
	}

	private void withNote(String action, String note, TicketStatus status) throws Exception {
		click(button(actionPanel(), action));
		// Cancelling or failing a delivery first asks for a reason in a text area.
		JDialog dialog = dialog(action.equals("Cancel order") ? "Why is the order canceled?" : "Why did the delivery fail?");
		edt(() -> find(dialog.getContentPane(), JTextArea.class).setText(note));
		click(button(dialog, "OK"));
		shown(status);
	}

	/**
	 * Leaves waiting for the status to the caller, because in the conflict case a message appears
	 * first.
	 */
	private void confirm(String minutes) throws Exception {
		click(button(actionPanel(), "Confirm"));
		JDialog dialog = dialog("Ready in");
		edt(() -> find(dialog.getContentPane(), IntegerTextField.class).setText(minutes));
		click(button(dialog, "Confirm"));
	}

	private static JSONObject stored(String id) {
		return new JSONObject(OnlineOrderDAO.getInstance().findByTicketId(id).getTicketJson());
	}

	@Test
	public void statusButtonsSendTheStatusWithTheVersionAndFollowTheOrder() throws Exception {
		JSONObject data = data(3);
		// The second order is made Ready and marked for pickup, which changes the actions offered
		// for it.
		data.getJSONArray("orders").getJSONObject(1).put("ticketStatus", "Ready").put("customerWillPickup", true);
		String url = startCloud(data);
		startProgram();
		configure(url, "a");
		MenugreatOrderDataService.get().downloadMenugreatOrders();
		switchboard = startPlugin(new MenugreatServiceImpl());
		list = switchboard.getTicketListView();

		select("mg-1");
		buttons(List.of("Confirm", "Cancel order"));
		JPanel orderInfo = new JPanel();
		// The order info panel is expected to offer the same actions as the switchboard for the
		// selected order.
		edt(() -> new MenugreatServiceImpl().initOrderInfoActionButtons(orderInfo, list, () -> {
		}));
		assertEquals(List.of("Confirm", "Cancel order"), all(orderInfo, AbstractButton.class, AbstractButton::isVisible).stream().map(AbstractButton::getText).toList());

		click(button(actionPanel(), "Confirm"));
		JDialog empty = dialog("Ready in");
		// Confirming with no minutes is rejected, and the dialog stays open until it is cancelled.
		click(button(empty, "Confirm"));
		assertEquals("Please enter the minutes until the order is ready.", answer("Error"));
		click(button(empty, "Cancel"));
		waitUntil("the dialog to close", () -> !empty.isShowing());
		confirm("20");
		shown(TicketStatus.Confirmed);
		// Each accepted change raises the version by one: 2 after Confirm, then 3, 4 and 5 after
		// Prepare, Ready and On the way, and 6 after Delivery failed.
		assertEquals(2, list.getSelectedTicket().getVersion());
		assertEquals("Confirmed", stored("1").getString("ticketStatus"));
		// the row is the order as stored from the service's answer
		assertEquals("20", list.getSelectedTicket().getProperty("deliveryTime", null));
		buttons(List.of("Prepare", "Complete", "Cancel order"));

		act("Prepare", TicketStatus.Preparing);
		act("Ready", TicketStatus.Ready);
		buttons(List.of("On the way", "Complete", "Cancel order"));
		act("On the way", TicketStatus.OnTheWay);
		withNote("Delivery failed", "Nobody home", TicketStatus.DeliveryFailed);
		assertEquals(6, list.getSelectedTicket().getVersion());
		assertEquals("Nobody home", stored("1").getString("reason"));
		// Once the delivery has failed, no status action remains.
		buttons(List.of());

		select("mg-2");
		// A Ready order marked for pickup offers no On the way.
		buttons(List.of("Complete", "Cancel order"));
		withNote("Cancel order", "Closed early", TicketStatus.Canceled);

		select("mg-3");
		// Changing mg-3 directly through the service raises its version, so the confirm from the
		// list, which still holds the old version, is rejected.
		MenugreatOrderDataService.get().uploadTicketStatus(OrgJsonUtil.fromJsonToTicket(stored("3").toString()), TicketStatus.Confirmed, "5", "");
		confirm("30");
		assertEquals("The order was changed elsewhere since it was loaded. Reload it and try again.", answer("Message"));
		// After the conflict, the row shows the order as changed elsewhere, Confirmed at version
		// 2, and Complete then succeeds from there.
		shown(TicketStatus.Confirmed);
		assertEquals(2, list.getSelectedTicket().getVersion());
		act("Complete", TicketStatus.Completed);
	}
}
