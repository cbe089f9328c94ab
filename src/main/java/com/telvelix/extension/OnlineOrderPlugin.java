package com.telvelix.extension;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.telvelix.ITicketList;
import com.telvelix.license.LicenseServer;
import com.telvelix.model.Ticket;
import com.telvelix.swing.POSToggleButton;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.ui.RefreshableView;

/**
 * A plug-in that brings orders from an online shop into the ticket list. The host starts it (initUI) only when
 * it needs no licence or holds a valid one, then calls initBackoffice when the back office opens,
 * initFilterButton and initSwitchboardActionButtons on the switchboard, and loadTickets on each list load.
 */
public abstract class OnlineOrderPlugin implements FloreantPlugin {

	public abstract String getDescription();

	public abstract void initUI();

	public abstract void initBackoffice();

	public abstract void initConfigurationView(JDialog configDialog);

	/**
	 * When true, the host skips the plug-in unless hasValidLicense is true; the check is made on
	 * each start.
	 */
	public abstract boolean requireLicense();

	public abstract boolean hasValidLicense();

	public abstract String getProductName();

	public abstract String getProductVersion();

	public abstract String getSecurityCode();

	public abstract Component getParent();

	public abstract List<AbstractAction> getSpecialFunctionActions();

	public abstract void restartPOS(boolean restart);

	public abstract boolean isSourceMatched(Ticket ticket);

	/**
	 * Called with the list's rows already in the model; implementations may add rows and replace
	 * the row list.
	 */
	public abstract void loadTickets(PaginatedTableModel tableModel);

	/**
	 * May return null when the plug-in adds no button.
	 */
	public abstract POSToggleButton initFilterButton(Container parent, ITicketList ticketList);

	public abstract void initSwitchboardActionButtons(JPanel parent, ITicketList ticketList, RefreshableView refreshableView);

	public abstract void initOrderInfoActionButtons(JPanel parent, ITicketList ticketList, RefreshableView refreshableView);

	/**
	 * Empty by default, so plug-ins without messaging need not override it.
	 */
	public void initMqtt() {
	}

	/**
	 * The licence of this plug-in's product, or null when none is held.
	 */
	public License getLicense() {
		// Looked up on each call with the id, product name and security code; nothing is cached
		// here.
		return LicenseServer.getLicense(getId(), getProductName(), getSecurityCode());
	}
}
