/*
 * Plugs WooCommerce online orders into the POS as an online-order plugin and as a listener for
 * MQTT data. When the UI starts, it attaches the shared notification panel to the POS status bar
 * and then connects the MQTT client for the current store. Incoming WooCommerce ticket messages
 * are downloaded, and the orders not yet stored are handed to the notification panel. The ticket
 * list merges stored online orders into its page, newest first, while a toggle button in the
 * filter panel controls whether that merge happens. It also adds back-office menu items and
 * order-management buttons to the switchboard and order-info panels.
 */
package com.telvelix.woocommerce;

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
import com.telvelix.woocommerce.manager.ui.WooComOrderMgmtActionButtons;
import com.pelbeno.common.util.TerminalUtil;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.pelbeno.telvelix.mqtt.OroMqttDataListener;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.telvelix.mqtt.ui.NotificationPanel;
import com.pelbeno.rest.service.ui.WooCommerceConfigAction;
import com.pelbeno.rest.service.ui.WooCommerceSyncAction;
import com.pelbeno.woocommerce.service.WooCommerceDataService;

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

import net.miginfocom.swing.MigLayout;
import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.commons.lang.StringUtils;

@PluginImplementation
public class WooCommerceServiceImpl extends OnlineOrderPlugin implements OroMqttDataListener {
	public static final String ID = "fp-woocommerce-plugin"; //$NON-NLS-1$
	public static final String PRODUCT_NAME = "WooCommerce for FP"; //$NON-NLS-1$
	public static final String PRODUCT_VERSION = "1.0.0"; //$NON-NLS-1$

	private NotificationPanel notificationPanel;
	private JPanel statusBar;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return "This extension enables Woocomerce order receivation in Floreant POS."; //$NON-NLS-1$
	}

	@Override
	public void initBackoffice() {
		BackOfficeWindow backOfficeWindow = POSUtil.getBackOfficeWindow();
		JMenuBar menuBar = backOfficeWindow.getBackOfficeMenuBar();

		// The config action is always added, but the sync action is added only when the cloud is
		// configured, so the menu holds one or two items.
		JMenu explorerMenu = new JMenu(WoocommerceMessages.getString("WooCommerceServiceImpl.0")); //$NON-NLS-1$

		if (WooCommerceDataService.get().isCloudConfigured()) {
			explorerMenu.add(new JMenuItem(new WooCommerceSyncAction(false)));
		}

		explorerMenu.add(new JMenuItem(new WooCommerceConfigAction()));

		menuBar.add(explorerMenu);

	}

	@Override
	public void initConfigurationView(JDialog configDialog) {

	}

	/**
	 * Valid only when a license is present and reports itself valid, so a missing license counts
	 * as invalid without throwing.
	 */
	@Override
	public boolean hasValidLicense() {
		return getLicense() != null && getLicense().isValid();
	}

	@Override
	public List<AbstractAction> getSpecialFunctionActions() {
		return new ArrayList<AbstractAction>();
	}

	@Override
	public void restartPOS(boolean restart) {
		if (restart) {
			try {
				Main.restart();
			} catch (Exception e) {
				PosLog.error(getClass(), e);
			}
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
		return POSUtil.getFocusedWindow();
	}

	@Override
	public boolean requireLicense() {
		return true;
	}

	@Override
	public String getSecurityCode() {
		return "-954770338";
	}

	@Override
	public void initUI() {
		// The panel must be assigned before initMqtt runs, because the connection callbacks called
		// at the end of initMqtt use it.
		notificationPanel = NotificationPanel.getInstance();
		statusBar = Application.getPosWindow().getStatusBar();
		statusBar.setVisible(true);
		statusBar.add(notificationPanel);

		initMqtt();
	}

	/**
	 * Skips all MQTT setup when there is no store or its WooCommerce schema property is blank. Any
	 * failure is logged with its message only, so startup goes on without MQTT.
	 */
	public void initMqtt() {
		try {
			Restaurant store = RestaurantDAO.getRestaurant();

			if (store == null || StringUtils.isBlank(store.getProperty("woocommerce.web.service.schema"))) {
				return;
			}

			OroMqttClient oroMqttClient = OroMqttClient.getInstance();
			// The client is keyed by this terminal's UID, the store's schema value with a trailing
			// slash, and the store UUID with a trailing slash.
			oroMqttClient.initMqttClient(TerminalUtil.getSystemUID(), getWoocommerceStoreUuid(store), getStoreUuid(store));
			// Registering this object routes connection events and ticketReceived calls back into
			// this class.
			oroMqttClient.addDataListener(this);

			StringBuilder stringBuilder = new StringBuilder();
			if (store != null) {
				stringBuilder.append("Store: " + store.getName() + ", ");
			}
			stringBuilder.append("App: " + AppProperties.getAppName() + ", ");
			stringBuilder.append("Version: " + AppProperties.getVersion() + ", ");
			stringBuilder.append("Terminal key: " + TerminalUtil.getSystemUID() + ", ");
			if (getLicense() != null) {
				stringBuilder.append("Licensed to: " + getLicense().getHolderEmail());
			}

			// Publishes a one-line INFO summary of store, app, version, terminal key and, when
			// licensed, the license holder's email.
			oroMqttClient.publishData("INFO", stringBuilder.toString());
			// Publishing does not report connection state, so the panel is set from the client's
			// current state here rather than waiting for a callback.
			if (oroMqttClient.isConnectedToServer()) {
				mqttConnected();
			}
			else {
				mqttConnectionLost();
			}
		} catch (Exception e) {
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
	public void ticketReceived(List<String> ticketIds, String sourceTerminalKey, MqttSender sender) {

		if (sender != MqttSender.WOOCOMMERCE)
			return;

		String terminalKey = TerminalUtil.getSystemUID();
		if (StringUtils.isNotBlank(sourceTerminalKey) && sourceTerminalKey.equals(terminalKey)) {
			return;
		}

		if (ticketIds.isEmpty()) {
			return;
		}
		List<Object> tickets = new ArrayList<Object>();
		try {
			// Each order is downloaded even when it already exists, but it is offered to the panel
			// only if no OnlineOrder matched its id before the download. For ids [A, B] where A is
			// already stored, only B's ticket is shown. An exception ends the loop, and the
			// tickets gathered so far are still shown.
			for (String ticketId : ticketIds) {
				OnlineOrder onlineOrder = OnlineOrderDAO.getInstance().findByTicketId(ticketId);
				Ticket ticket = WooCommerceDataService.get().downloadWoocommerceOrder(ticketId);
				if (onlineOrder == null) {
					tickets.add(ticket);
				}
			}
		} catch (Exception e) {
			PosLog.error(NotificationPanel.class, e);
		}

		if (!tickets.isEmpty()) {
			notificationPanel.ticketReceived(tickets);
		}
	}

	/**
	 * Merges stored WooCommerce orders into the rows already loaded in the model, and works only
	 * when the order-type filter is ALL and the WooCommerce filter is selected.
	 */
	public void loadTickets(PaginatedTableModel ticketListTableModel) {

		String orderTypeFilter = TerminalConfig.getOrderTypeFilter();
		if (!orderTypeFilter.equals(POSConstants.ALL)) {
			return;
		}
		if (!TerminalConfig.isSelectedWoocommerceOrderFilter()) {
			return;
		}

		int onlineOrdersRowCount = OnlineOrderDAO.getInstance().getNumOfOnlineOrders(MqttSender.WOOCOMMERCE.name());
		// Raises the row count so paging covers every online order. With 30 stored orders and 20
		// rows, the count becomes 30, and a larger count is left unchanged.
		if (onlineOrdersRowCount > ticketListTableModel.getNumRows()) {
			int adjustableCount = onlineOrdersRowCount - ticketListTableModel.getNumRows();
			ticketListTableModel.setNumRows(ticketListTableModel.getNumRows() + adjustableCount);
		}

		List<OnlineOrder> orderHistoryList = OnlineOrderDAO.getInstance().loadData(ticketListTableModel, MqttSender.WOOCOMMERCE.name());
		List<Ticket> tickets = new ArrayList<Ticket>();

		// The model's rows are taken as tickets through a raw list, so they are assumed to be
		// Ticket objects.
		List localDataList = ticketListTableModel.getRows();
		if (localDataList != null && localDataList.size() > 0) {
			tickets.addAll(localDataList);
		}

		if (orderHistoryList != null && orderHistoryList.size() > 0) {
			for (OnlineOrder orderHistory : orderHistoryList) {
				String ticketJson = orderHistory.getTicketJson();
				// Orders with no stored JSON are skipped, and one that fails to parse is logged
				// and left out instead of stopping the load.
				if (StringUtils.isBlank(ticketJson)) {
					continue;
				}
				try {
					Ticket ticket = OrgJsonUtil.fromWooCommerceJsonToTicket(ticketJson);
					tickets.add(ticket);
				} catch (Exception e) {
					PosLog.error(getClass(), e);
				}
			}
		}
		// Sorts by create date in descending order, newest first, across local and online tickets
		// alike.
		Collections.sort(tickets, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket o1, Ticket o2) {
				return o2.getCreateDate().compareTo(o1.getCreateDate());
			}
		});

		ticketListTableModel.setRows(tickets);
	}

	@Override
	public POSToggleButton initFilterButton(Container filterOrderPanel, ITicketList ticketList) {
		// Returns null when the cloud is not configured, so callers must handle a missing filter
		// button.
		if (!WooCommerceDataService.get().isCloudConfigured()) {
			return null;
		}


		final JPanel filterByOnlineOrderPanel = new JPanel(new MigLayout("hidemode 3,ins 0", "[grow,fill][]", ""));

		final PosButton btnSync = new PosButton();
		btnSync.setIcon(IconFactory.getIcon("refresh-16.png"));
		btnSync.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new WooCommerceSyncAction(true).actionPerformed(null);
				updateTicketListView(ticketList);
			}
		});

		final POSToggleButton btnWoocommerceOrder = new POSToggleButton(WoocommerceMessages.getString("WooCommerceServiceImpl.1")); //$NON-NLS-1$
		btnWoocommerceOrder.setSelected(TerminalConfig.isSelectedWoocommerceOrderFilter());
		btnWoocommerceOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The sync button is shown only while the WooCommerce filter is on, and the choice
				// is saved to the terminal config before the list reloads, because loadTickets
				// reads that setting.
				btnSync.setVisible(btnWoocommerceOrder.isSelected());
				TerminalConfig.setSelectedWoocommerceOrderFilter(btnWoocommerceOrder.isSelected());
				updateTicketListView(ticketList);

				TicketListView ticketListView = (TicketListView) ticketList;
				// Walks three containers up from the ticket list to reach the switchboard, and
				// refreshes its buttons only when that ancestor is a SwitchboardView.
				Container parent = ticketListView.getParent().getParent().getParent();
				if (parent instanceof SwitchboardView) {
					SwitchboardView switchboardView = (SwitchboardView) parent;
					switchboardView.updateButtonsView();
				}
			}
		});
		filterByOnlineOrderPanel.add(btnWoocommerceOrder);

		btnSync.setVisible(btnWoocommerceOrder.isSelected());
		filterByOnlineOrderPanel.add(btnSync);

		filterOrderPanel.add(filterByOnlineOrderPanel);

		return btnWoocommerceOrder;
	}

	@Override
	public void initSwitchboardActionButtons(JPanel onlineOrdersActionButtonPanel, ITicketList iTicketList, RefreshableView refreshableView) {
		// These buttons get a no-op refresh view instead of the supplied one, and they are
		// registered as a selection listener so they follow the selected table row.
		WooComOrderMgmtActionButtons orderMgmtActionButtons = new WooComOrderMgmtActionButtons(false,iTicketList,new RefreshableView() {
			@Override
			public void refresh() {
			}
		});
		TicketListView ticketListView = (TicketListView) iTicketList;
		orderMgmtActionButtons.initSwitchboardActionButtons(onlineOrdersActionButtonPanel);
		ticketListView.getTable().getSelectionModel().addListSelectionListener(orderMgmtActionButtons);
	}

	@Override
	public void initOrderInfoActionButtons(JPanel panel, ITicketList iTicketList, RefreshableView refreshableView) {
		// Unlike the switchboard buttons, these are built with the caller's refresh view, so
		// actions taken here can refresh that view.
		WooComOrderMgmtActionButtons orderMgmtActionButtons = new WooComOrderMgmtActionButtons(true,iTicketList, refreshableView);
		orderMgmtActionButtons.initOrderInfoButtons(panel);
	}

	/**
	 * Assumes the list is a TicketListView, so another ITicketList implementation would throw a
	 * ClassCastException.
	 */
	private void updateTicketListView(ITicketList ticketList) {
		ticketList.updateTicketList();
		((TicketListView) ticketList).updateButtonStatus();
	}

	/**
	 * A null store gets a random UUID path, so each call gives a different value. In this class it
	 * is only called after initMqtt has checked that the store is not null.
	 */
	private String getWoocommerceStoreUuid(Restaurant store) {
		if (store != null) {
			return store.getProperty("woocommerce.web.service.schema") + "/";
		}
		return UUID.randomUUID().toString() + "/";
	}

	/**
	 * Needs a non-null store, since it reads the UUID directly.
	 */
	private String getStoreUuid(Restaurant store) {
		return store.getUuid() + "/";
	}

	@Override
	public boolean isSourceMatched(Ticket ticket) {
		return ticket.isSourceWoocomerce();
	}
}
