/*
 * Starts the whole program with test plug-ins on the class path and checks its window, ticket
 * list, plug-in hooks, back office and restart. The static running flag makes TestPlugin report
 * that it needs no licence only while this test runs. LicensedPlugin always asks for a licence,
 * and reaching its initUI fails the test. TestPlugin's hooks append their names to the shared
 * calls list, which the test compares with the expected startup order.
 */
package com.telvelix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telvelix.ITicketList;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.model.dao.TerminalDAO;
import com.telvelix.model.dao.TicketDAO;
import com.telvelix.swing.POSToggleButton;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.ui.RefreshableView;
import com.telvelix.ui.TicketListView;
import com.telvelix.util.POSUtil;

import net.xeoh.plugins.base.annotations.PluginImplementation;

public class ApplicationTest {
	/**
	 * The hooks append to this list in the order they are called; it is static because the test
	 * never creates the plug-in instances itself.
	 */
	static final List<String> calls = new ArrayList<>();
	/** The test plug-ins sit on every test's class path: outside this test they require a licence, so none starts. */
	static boolean running;

	@Test
	public void startShowsTicketsNewestFirstStartsOnlyUnlicensedPluginsAndRestarts() throws Exception {
		// Set before the program starts, so TestPlugin's requireLicense returns false and the
		// plug-in may start.
		running = true;
		// Tickets are saved oldest, newest, then middle, so the list order can only come from
		// sorting by creation date. Each ticket also gets as many payments as its hours ago: 2, 0
		// or 1.
		for (int hoursAgo : new int[] { 2, 0, 1 }) {
			Ticket ticket = new Ticket();
			ticket.setCreateDate(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
			for (int i = 0; i < hoursAgo; i++) {
				PosTransaction payment = new PosTransaction();
				payment.setTicket(ticket);
				ticket.getTransactions().add(payment);
			}
			TicketDAO.getInstance().save(ticket);
		}
		// Main.main builds Swing components, so it runs on the event thread while the test waits
		// for it to finish.
		SwingUtilities.invokeAndWait(() -> Main.main(new String[0]));
		PosWindow window = Application.getPosWindow();
		assertTrue(window.isVisible());
		assertNotNull(window.getStatusBar().getParent());
		TicketListView ticketList = window.getSwitchboardView().getTicketListView();
		// The ticket list sits three containers deep inside the switchboard view.
		assertSame(window.getSwitchboardView(), ticketList.getParent().getParent().getParent());

		// The rows are read from the paginated model, which the plug-in's loadTickets also fills.
		List<Ticket> rows = ticketList.getTable().getModel() instanceof PaginatedTableModel
				? ((PaginatedTableModel) ticketList.getTable().getModel()).getRows()
				: null;
		// Three saved tickets plus the one row the plug-in appends.
		assertEquals(4, rows.size());
		assertTrue(rows.get(0).getCreateDate().after(rows.get(1).getCreateDate()));
		assertTrue(rows.get(1).getCreateDate().after(rows.get(2).getCreateDate()));
		// The plug-in's row comes after the sorted tickets, so loadTickets runs once the stored
		// tickets are in the model.
		assertEquals("plug-in row", rows.get(3).getId());
		// Only TestPlugin's hooks ran, in this order; LicensedPlugin's initUI would have thrown.
		assertEquals(List.of("initUI", "initFilterButton", "initSwitchboardActionButtons", "loadTickets"), calls);

		// The back-office button is nested inside the window, so button searches the whole
		// component tree for it.
		SwingUtilities.invokeAndWait(() -> button(window, "Back office").doClick());
		// The menu added by initBackoffice is expected first on the back-office bar.
		assertEquals("Test", POSUtil.getBackOfficeWindow().getBackOfficeMenuBar().getMenu(0).getText());
		assertEquals("initBackoffice", calls.get(calls.size() - 1));

		// Kept to check that the restart reuses the same terminal.
		String terminalId = Application.getInstance().getTerminal().getId();
		SwingUtilities.invokeAndWait(() -> Main.restart());
		// The old window is disposed and a new one is shown in its place.
		assertFalse(window.isDisplayable());
		assertTrue(Application.getPosWindow().isVisible());
		assertEquals(terminalId, Application.getInstance().getTerminal().getId());
		// The restart adds no second restaurant or terminal, and it loads the plug-in only once.
		assertEquals(1, RestaurantDAO.getInstance().findAll().size());
		assertEquals(1, TerminalDAO.getInstance().findAll().size());
		assertEquals(1, Application.getInstance().getPlugins().size());
	}

	/**
	 * Searches a container's tree depth first and returns the first button, in component order,
	 * whose text equals the given text, or null if none matches.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			// A component that is not a matching button but is a container is searched
			// recursively, and a nested match ends the loop at once.
			AbstractButton button = component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
					? (AbstractButton) component
					: component instanceof Container ? button((Container) component, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Asks for a licence even while the test runs. Its initUI fails the test, so a run in which it
	 * is started cannot pass.
	 */
	@PluginImplementation
	public static class LicensedPlugin extends TestPlugin {
		@Override
		public boolean requireLicense() {
			return true;
		}

		@Override
		public void initUI() {
			throw new AssertionError("a plug-in without a valid licence must not start");
		}
	}

	/**
	 * Records each startup hook it is given. Most of its other members return null or do nothing.
	 */
	@PluginImplementation
	public static class TestPlugin extends OnlineOrderPlugin {

		@Override
		public String getId() {
			// The simple class name gives the two plug-ins different ids.
			return getClass().getSimpleName();
		}

		@Override
		public boolean requireLicense() {
			// Outside this test the flag is false and the plug-in asks for a licence, so other
			// tests on the same class path do not start it.
			return !running;
		}

		@Override
		public boolean hasValidLicense() {
			// Counts as licensed only when a licence is present and reports itself valid.
			return getLicense() != null && getLicense().isValid();
		}

		@Override
		public void initUI() {
			calls.add("initUI");
		}

		@Override
		public void initBackoffice() {
			calls.add("initBackoffice");
			// Adds the menu that the test later finds by its text.
			POSUtil.getBackOfficeWindow().getBackOfficeMenuBar().add(new JMenu("Test"));
		}

		@Override
		public POSToggleButton initFilterButton(Container parent, ITicketList ticketList) {
			calls.add("initFilterButton");
			return null;
		}

		@Override
		public void initSwitchboardActionButtons(JPanel parent, ITicketList ticketList, RefreshableView refreshableView) {
			calls.add("initSwitchboardActionButtons");
		}

		@Override
		public void loadTickets(PaginatedTableModel tableModel) {
			calls.add("loadTickets");
			// Appends a marker row to a copy of the current rows and sets the whole list back, so
			// the stored tickets stay ahead of it.
			Ticket ticket = new Ticket();
			ticket.setId("plug-in row");
			List<Ticket> rows = new ArrayList<>(tableModel.getRows());
			rows.add(ticket);
			tableModel.setRows(rows);
		}

		@Override
		public void initOrderInfoActionButtons(JPanel parent, ITicketList ticketList, RefreshableView refreshableView) {
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public void initConfigurationView(JDialog configDialog) {
		}

		@Override
		public String getProductName() {
			return getId();
		}

		@Override
		public String getProductVersion() {
			return null;
		}

		@Override
		public String getSecurityCode() {
			return null;
		}

		@Override
		public Component getParent() {
			return null;
		}

		@Override
		public List<AbstractAction> getSpecialFunctionActions() {
			return null;
		}

		@Override
		public void restartPOS(boolean restart) {
		}

		@Override
		public boolean isSourceMatched(Ticket ticket) {
			return false;
		}
	}
}
