/*
 * Lays out the POS main view, then lets each plug-in add its filter buttons above the ticket list
 * and its action buttons beside it. The list is loaded for the first time only after every plug-in
 * has added its buttons. Later, refresh reloads the tickets, and updateButtonsView lays out the
 * action buttons again after they change.
 */
package com.telvelix.ui.views;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.main.Application;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.RefreshableView;
import com.telvelix.ui.TicketListView;
import com.telvelix.util.POSUtil;

import net.miginfocom.swing.MigLayout;

/**
 * The POS window's main view: the ticket list with the plug-ins' filter buttons above it and their action
 * buttons beside it. The list sits three containers below this view, as the plug-ins expect.
 */
public class SwitchboardView extends JPanel implements RefreshableView {
	private TicketListView ticketListView = new TicketListView();
	private JPanel filterPanel = new JPanel(new MigLayout("ins 0")); //$NON-NLS-1$
	/**
	 * Each action button gets its own row ("wrap 1") and is stretched to the width of the single
	 * column.
	 */
	private JPanel actionButtonPanel = new JPanel(new MigLayout("ins 0, wrap 1", "[fill,grow]")); //$NON-NLS-1$ //$NON-NLS-2$

	public SwitchboardView() {
		super(new BorderLayout());
		JPanel ticketsPanel = new JPanel(new BorderLayout());
		ticketsPanel.setBorder(BorderFactory.createTitledBorder("Tickets")); //$NON-NLS-1$
		ticketsPanel.add(filterPanel, BorderLayout.NORTH);
		ticketsPanel.add(ticketListView, BorderLayout.CENTER);

		JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
		centerPanel.add(ticketsPanel, BorderLayout.CENTER);
		centerPanel.add(actionButtonPanel, BorderLayout.EAST);
		add(centerPanel, BorderLayout.CENTER);

		PosButton btnBackOffice = new PosButton("Back office"); //$NON-NLS-1$
		// getBackOfficeWindow builds the window on its first call and shows it on every call. The
		// window it returns is not needed here.
		btnBackOffice.addActionListener(e -> POSUtil.getBackOfficeWindow());
		// The "push" gap before the only column moves the back office button to the right edge.
		JPanel bottomPanel = new JPanel(new MigLayout("ins 0", "push[]")); //$NON-NLS-1$ //$NON-NLS-2$
		bottomPanel.add(btnBackOffice);
		add(bottomPanel, BorderLayout.SOUTH);

		for (OnlineOrderPlugin plugin : Application.getInstance().getPlugins()) {
			plugin.initFilterButton(filterPanel, ticketListView);
			plugin.initSwitchboardActionButtons(actionButtonPanel, ticketListView, this);
		}
		// This runs after the plug-in loop, so the first load happens with every plug-in's buttons
		// in place.
		ticketListView.updateTicketList();
	}

	public TicketListView getTicketListView() {
		return ticketListView;
	}

	/**
	 * revalidate and repaint make Swing lay out and redraw the action panel after its buttons
	 * change.
	 */
	public void updateButtonsView() {
		ticketListView.updateButtonStatus();
		actionButtonPanel.revalidate();
		actionButtonPanel.repaint();
	}

	@Override
	public void refresh() {
		ticketListView.updateTicketList();
	}
}
