/*
 * Connects the point-of-sale application to an online-order cloud service: it adds sync and
 * configuration entries to the back-office menu, a status-bar notification panel, a filter toggle
 * with a refresh button, and action buttons for the switchboard and order-info screens. initUI
 * installs the shared notification panel and then starts MQTT, so the connection callbacks and
 * ticketReceived depend on that panel already being set. Incoming ticket ids are checked against
 * stored online orders, and only the unknown ones reach the panel. loadTickets merges stored
 * online orders into the paginated ticket table, newest first, when the terminal's filter settings
 * allow it.
 */
package com.telvelix.menugreat;

import com.telvelix.ITicketList;
import com.telvelix.IconFactory;
import com.telvelix.POSConstants;
import com.telvelix.PosLog;
import com.telvelix.bo.ui.BackOfficeWindow;
import com.telvelix.config.AppProperties;
import com.telvelix.config.TerminalConfig;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.main.Application;
import com.telvelix.main.Main;
import com.telvelix.menugreat.manager.ui.MenugreatActionButtons;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.POSToggleButton;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.RefreshableView;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.util.POSUtil;
import com.pelbeno.common.util.TerminalUtil;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.pelbeno.telvelix.mqtt.OroMqttDataListener;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.telvelix.mqtt.ui.NotificationPanel;
import com.pelbeno.rest.client.ui.CloudConfigAction;
import com.pelbeno.rest.client.ui.CloudSyncAction;
import com.pelbeno.rest.service.MenugreatOrderDataService;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;
import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.commons.lang.StringUtils;

@PluginImplementation
public class MenugreatServiceImpl extends OnlineOrderPlugin implements OroMqttDataListener {
	/**
	 * Assigned in initUI; mqttConnected, mqttConnectionLost and ticketReceived dereference it, so
	 * they must not run before initUI.
	 */
	private NotificationPanel notificationPanel;
	/**
	 * Status bar of the main POS window; it hosts the notification panel.
	 */
	private JPanel statusPanel;
	
	public static final String ID = "fp-menugreat-plugin";
	public static final String PRODUCT_NAME = "FP Menugreat";
	public static final String PRODUCT_VERSION = "1.0";

	public String getDescription() {
		return "This extension enables menugreat for Floreant POS.";
	}
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public void initBackoffice() {
		final BackOfficeWindow backOfficeWindow = POSUtil.getBackOfficeWindow();
		JMenuBar menuBar = backOfficeWindow.getBackOfficeMenuBar();
		JMenu menu = new JMenu(MenugreatConnectorMessages.getString("Menugreat"));

		// The sync entry is added only when the cloud service is configured; the configuration
		// entry below is added in either case.
		if (MenugreatOrderDataService.get().isCloudConfigured()) {
			JMenuItem menuItem = new JMenuItem(new CloudSyncAction(false));
			menu.add(menuItem);
		}
		
		JMenuItem menuItem = new JMenuItem(new CloudConfigAction());
		menu.add(menuItem);
		menuBar.add(menu);
	}

	@Override
	public void initConfigurationView(JDialog configDialog) {
	}

	@Override
	public boolean hasValidLicense() {
		// A missing license and a license that reports itself invalid both count as unlicensed.
		if (getLicense() == null || !getLicense().isValid()) {
			return false;
		}
		return true;
	}

	@Override
	public List<AbstractAction> getSpecialFunctionActions() {
		List<AbstractAction> actions = new ArrayList<>();

		return actions;
	}

	@Override
	public void restartPOS(boolean restart) {
		// A false argument makes this a no-op; restart failures are logged and not propagated to
		// the caller.
		if (!restart) {
			return;
		}
		try {
			Main.restart();
		} catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	@Override
	public String getProductName() {
		return PRODUCT_NAME;
	}

	@Override
	public String getProductVersion() {
		return PRODUCT_VERSION;
	}

	@Override
	public Component getParent() {
		// Parent is whichever window has focus at call time, not a fixed frame.
		return POSUtil.getFocusedWindow();
	}
	
	@Override
	public boolean requireLicense() {
		return true;
	}
	
	@Override
	public String getSecurityCode() {
		return "1957549442";
	}
	
	@Override
	public void initUI() {
		// Order matters: the panel must be assigned before initMqtt runs, because its connection
		// callbacks forward to it.
		notificationPanel = NotificationPanel.getInstance();
		statusPanel = Application.getPosWindow().getStatusBar();
		statusPanel.setVisible(true);
		statusPanel.add(notificationPanel);
		
		initMqtt();
	}

	@Override
	public void initMqtt() {
		try {
			Restaurant restaurant = RestaurantDAO.getRestaurant();

			// MQTT is skipped entirely when there is no restaurant record or its web service
			// schema property is blank, since that property forms the first segment of the topic
			// prefix.
			if (restaurant == null || StringUtils.isBlank(restaurant.getProperty("menugreat.web.service.schema"))) {
				return;
			}

			OroMqttClient mqttClient = OroMqttClient.getInstance();
			// The client identity is this terminal's system UID. Example: schema s, outlet_id 7
			// and restaurant UUID u give the prefix s/7/ and the restaurant topic u/.
			mqttClient.initMqttClient(TerminalUtil.getSystemUID(), getMqttTopicPrefix(restaurant), getRestaurantTopic(restaurant));
			// Registers this plugin for connection-state and ticket callbacks.
			mqttClient.addDataListener(this);

			// Builds the INFO announcement from the store name, app name, version, terminal key
			// and, when a license exists, the license holder's email.
			StringBuilder builder = new StringBuilder();

			if (restaurant != null) {
				builder.append("Store: " + restaurant.getName() + ", ");
			}
			builder.append("App: " + AppProperties.getAppName() + ", ");
			builder.append("Version: " + AppProperties.getVersion() + ", ");
			builder.append("Terminal key: " + TerminalUtil.getSystemUID() + ", ");
			if (getLicense() != null) {
				builder.append("Licensed to: " + getLicense().getHolderEmail());
			}
			mqttClient.publishData("INFO", builder.toString());

			// Pushes the current connection state to the panel at once instead of waiting for a
			// callback.
			if (mqttClient.isConnectedToServer()) {
				mqttConnected();
			}
			else {
				mqttConnectionLost();
			}
		} catch (Exception e) {
			// Any failure is logged with its message only and does not propagate to initUI.
			PosLog.error(getClass(), "Mqtt initialization failed: " + e.getMessage());
		}
	}
	
	@Override
	public void mqttConnected() {
		notificationPanel.mqttConnected();
	}

	@Override
	public void mqttConnectionLost() {
		notificationPanel.mqttConnectionLost();
	}

	@Override
	public void ticketReceived(List<String> ticketOrderIds, String senderUid, MqttSender mqttSender) {
		// Only messages from the online-order sender are handled here.
		if (mqttSender != MqttSender.ONLINE_ORDER) {
			return;
		}
		String localUid = TerminalUtil.getSystemUID();

		// Messages this terminal published itself are ignored by comparing system UIDs; a blank
		// sender UID is never treated as local.
		if (StringUtils.isNotBlank(senderUid) && senderUid.equals(localUid)) {
			return;
		}
		if (ticketOrderIds.isEmpty()) {
			return;
		}
		List<Ticket> ticketsReceived = new ArrayList<>();

		// An exception on any id ends the loop, but tickets gathered before it are still reported
		// below.
		try {
			for (String ticketOrderId : ticketOrderIds) {
				OnlineOrder onlineOrder = OnlineOrderDAO.getInstance().findByTicketId(ticketOrderId);
				Ticket ticket = MenugreatOrderDataService.get().getTicket(ticketOrderId);

				// Only tickets with no stored online order are collected, so orders that were
				// already imported don't raise a second notification.
				if (onlineOrder == null) {
					ticketsReceived.add(ticket);
				}
			}
		} catch (Exception e) {
			PosLog.error(NotificationPanel.class, e);
		}
		if (!ticketsReceived.isEmpty()) {
			notificationPanel.ticketReceived(ticketsReceived);
		}
	}

	@Override
	public boolean isSourceMatched(Ticket ticket) {
		// Tickets marked as coming from an online source belong to this plugin.
		return ticket.isSourceOnline();
	}

	@Override
	public void loadTickets(PaginatedTableModel tableModel) {
		String orderTypeSelection = TerminalConfig.getOrderTypeFilter();
		// Online orders are merged only when the order-type filter is ALL and the terminal's
		// online filter toggle is selected; otherwise the table keeps the rows it already has.
		if (!orderTypeSelection.equals(POSConstants.ALL)) {
			return;
		}
		if (!TerminalConfig.isSelectedMenugreatOrderFilter()) {
			return;
		}
		int totalOrders = OnlineOrderDAO.getInstance().getNumOfOnlineOrders(MqttSender.ONLINE_ORDER.name());
		// The row count only grows here. For example, 40 stored orders with numRows at 25 sets
		// numRows to 40, while 10 stored orders leaves it at 25.
		if (totalOrders > tableModel.getNumRows()) {
			int additionalRows = totalOrders - tableModel.getNumRows();
			tableModel.setNumRows(tableModel.getNumRows() + additionalRows);
		}

		List<OnlineOrder> orders = OnlineOrderDAO.getInstance().loadData(tableModel, MqttSender.ONLINE_ORDER.name());
		List<Ticket> tickets = new ArrayList<>();
		// Existing table rows are kept, and the decoded online tickets are appended to them before
		// sorting.
		List<Ticket> ticketDataList = (List<Ticket>) tableModel.getRows();

		if (ticketDataList != null && ticketDataList.size() > 0) {
			tickets.addAll(ticketDataList);
		}
		if (orders != null && orders.size() > 0) {
			for (OnlineOrder onlineOrder : orders) {
				String ticketJson = onlineOrder.getTicketJson();

				// Orders without JSON are skipped, and one that fails to parse is logged without
				// stopping the rest.
				if (StringUtils.isBlank(ticketJson)) {
					continue;
				}
				try {
					Ticket ticket = OrgJsonUtil.fromJsonToTicket(ticketJson);
					tickets.add(ticket);
				} catch (Exception e) {
					PosLog.error(getClass(), e);
				}
			}
		}
		// Sorts descending by creation date so the newest ticket comes first.
		Collections.sort(tickets, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket t1, Ticket t2) {
				return t2.getCreateDate().compareTo(t1.getCreateDate());
			}

		});
		tableModel.setRows(tickets);
	}
	
	@Override
	public POSToggleButton initFilterButton(Container parent,
			ITicketList ticketList) {
		// Without cloud configuration no controls are added and null is returned, so callers must
		// handle a missing toggle.
		if (!MenugreatOrderDataService.get().isCloudConfigured()) {
			return null;
		}
		// hidemode 3 makes the refresh button take no space while it is hidden.
		JPanel buttonPanel = new JPanel(new MigLayout("hidemode 3, ins 0", "[grow,fill][]", ""));

		final PosButton button = new PosButton();
		button.setIcon(IconFactory.getIcon("refresh-16.png"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Invokes a cloud sync action directly, with no event, and then reloads the ticket
				// list.
				new CloudSyncAction(true).actionPerformed(null);
				refreshTicketList(ticketList);
			}

		});

		final POSToggleButton toggleButton = new POSToggleButton(MenugreatConnectorMessages.getString("Menugreat"));
		// The initial state mirrors the stored terminal setting, which loadTickets also reads.
		toggleButton.setSelected(TerminalConfig.isSelectedMenugreatOrderFilter());

		toggleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling shows or hides the refresh button, saves the choice to the terminal
				// config and reloads the list. It then updates the switchboard buttons when the
				// list sits three containers below a SwitchboardView.
				button.setVisible(toggleButton.isSelected());
				TerminalConfig.setSelectedMenugreatOrderFilter(toggleButton.isSelected());
				refreshTicketList(ticketList);

				TicketListView ticketListView = (TicketListView) ticketList;
				if (ticketListView.getParent().getParent().getParent() instanceof SwitchboardView) {
					SwitchboardView switchboardView = (SwitchboardView) ticketListView.getParent().getParent().getParent();
					switchboardView.updateButtonsView();
				}
			}
		});

		buttonPanel.add(toggleButton);

		// The refresh button starts visible only if the toggle starts selected.
		button.setVisible(toggleButton.isSelected());
		buttonPanel.add(button);

		parent.add(buttonPanel);

		return toggleButton;
	}

	@Override
	public void initSwitchboardActionButtons(JPanel parent,
			ITicketList ticketList, RefreshableView refreshableView) {
		// These switchboard buttons get a refresh callback that does nothing; they react to table
		// selection changes through the listener registered below.
		MenugreatActionButtons buttons = new MenugreatActionButtons(false, ticketList, new RefreshableView() {

			@Override
			public void refresh() {
			}
		});

		TicketListView ticketListView = (TicketListView) ticketList;
		buttons.initSwitchboardActionButtons(parent);

		ListSelectionModel selectionModel = ticketListView.getTable().getSelectionModel();
		selectionModel.addListSelectionListener(buttons);
	}

	@Override
	public void initOrderInfoActionButtons(JPanel parent,
			ITicketList ticketList, RefreshableView refreshableView) {
		// Unlike the switchboard buttons, the order-info buttons receive the caller's
		// refreshableView.
		MenugreatActionButtons buttons = new MenugreatActionButtons(true, ticketList, refreshableView);
		buttons.initOrderInfoButtons(parent);
	}

	private static void refreshTicketList(final ITicketList ticketList) {
		ticketList.updateTicketList();

		// Assumes the list is a TicketListView; any other ITicketList fails this cast after the
		// list has already been updated.
		TicketListView ticketListView = (TicketListView) ticketList;
		ticketListView.updateButtonStatus();
	}
	
	private static String getMqttTopicPrefix(Restaurant restaurant) {
		if (restaurant != null) {
			// Yields schema/outlet_id/, built from the restaurant's properties.
			return restaurant.getProperty("menugreat.web.service.schema") + "/" + restaurant.getProperty("outlet_id") + "/";
		}
		else {
			// no restaurant information, fall back to a random topic prefix
			return UUID.randomUUID().toString() + "/";
		}
	}
	
	private static String getRestaurantTopic(Restaurant restaurant) {
		// There is no null handling here, unlike the prefix builder; initMqtt calls this only
		// after confirming the restaurant is non-null.
		return restaurant.getUuid() + "/";
	}
}
