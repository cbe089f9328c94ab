package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.json.JSONArray;
import org.junit.Test;

import com.pelbeno.rest.service.MenugreatOrderDataService;
import com.telvelix.config.TerminalConfig;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.TicketDAO;
import com.telvelix.swing.POSToggleButton;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.views.SwitchboardView;

public class MenugreatTicketListTest {

	/**
	 * Reads the ticket ids in the table model's row order, so assertions check sorting as well as
	 * content.
	 */
	private static List<String> rows(TicketListView list) {
		List<String> ids = new ArrayList<>();
		for (Object row : ((PaginatedTableModel) list.getTable().getModel()).getRows()) {
			ids.add(((Ticket) row).getId());
		}
		return ids;
	}

	@Test
	public void onlineOrdersJoinTheListNewestFirstWhileTheToggleIsOn() throws Exception {
		String url = startCloud(data(3));
		startProgram();
		configure(url, "a");
		MenugreatOrderDataService.get().downloadMenugreatOrders();
		Ticket local = new Ticket();
		local.setId("local");
		// The base time plus 150 s falls between mg-2 (base plus 120 s) and mg-3 (base plus 180
		// s), so newest first puts it between them.
		local.setCreateDate(new Date(1714521600000L + 150_000L));
		TicketDAO.getInstance().save(local);

		SwitchboardView switchboard = startPlugin(new MenugreatServiceImpl());
		TicketListView list = switchboard.getTicketListView();
		assertEquals(List.of("mg-3", "local", "mg-2", "mg-1"), rows(list));
		assertEquals("Pending", list.getTable().getModel().getValueAt(0, 3));

		POSToggleButton toggle = find(switchboard, POSToggleButton.class);
		// The refresh button is taken as the first PosButton beside the toggle, under the same
		// parent.
		AbstractButton refresh = all(toggle.getParent(), PosButton.class, b -> true).get(0);
		assertTrue(toggle.isSelected() && refresh.isVisible());
		// edt waits for the click to finish on the event thread, so the list is already updated
		// when the assertions run.
		edt(toggle::doClick);
		assertEquals(List.of("local"), rows(list));
		assertFalse(TerminalConfig.isSelectedMenugreatOrderFilter());
		assertFalse(refresh.isVisible());
		edt(toggle::doClick);
		assertTrue(TerminalConfig.isSelectedMenugreatOrderFilter());

		TerminalConfig.setOrderTypeFilter("TAKE OUT");
		edt(list::updateTicketList);
		assertEquals(List.of("local"), rows(list));
		TerminalConfig.setOrderTypeFilter("All");

		// The current time is later than every seeded order, so mg-4 is expected at the top after
		// the sync.
		placeOrders(url, new JSONArray().put(order(4, System.currentTimeMillis())));
		// click only queues the click, because refresh opens the modal sync dialog and waiting on
		// it would block the test.
		click(refresh);
		JDialog sync = dialog("Menugreat order sync");
		waitUntil("the sync on opening", () -> find(sync.getContentPane(), JTextArea.class).getText().contains("success") && button(sync, "Close").isEnabled());
		click(button(sync, "Close"));
		// Five rows means the three seeded orders, the local ticket and mg-4.
		waitUntil("the list to reload", () -> rows(list).size() == 5);
		assertEquals(List.of("mg-4", "mg-3", "local", "mg-2", "mg-1"), rows(list));
	}
}
