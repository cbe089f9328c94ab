/*
 * Swing button set that moves the selected online order through its status steps, which are
 * confirm, prepare, ready, on the way, complete, cancel and delivery failed. Each button handler
 * reads the selected ticket from the ITicketList, asks the user to confirm or to type a note,
 * calls the matching MenugreatService setter, and then calls refreshAfterAction. The ticket status
 * decides which buttons apply. In switchboard mode updateView hides the buttons that don't apply;
 * otherwise updateButtonStates disables them. valueChanged reruns the button check on each final
 * selection change, and stale-data errors offer a reload through MenugreatOrderDataService.
 */
package com.telvelix.menugreat.manager.ui;

import com.telvelix.ITicketList;
import com.telvelix.POSConstants;
import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.menugreat.manager.MenugreatService;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.RefreshableView;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.dialog.NotesDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.util.POSUtil;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.rest.service.MenugreatOrderDataService;

import java.awt.Color;
import java.awt.Container;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.StaleStateException;

public class MenugreatActionButtons implements ListSelectionListener {

	/**
	 * All seven buttons are built once per instance, and both init methods add these same objects.
	 * Swing lets a component have only one parent, so adding them to a second panel takes them out
	 * of the first.
	 */
	private PosButton confirmButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.0")); //$NON-NLS-1$
	private PosButton deliveryFailedButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.1")); //$NON-NLS-1$
	private PosButton completeButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.2")); //$NON-NLS-1$
	private PosButton prepareButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.3")); //$NON-NLS-1$
	private PosButton readyButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.4")); //$NON-NLS-1$
	private PosButton onTheWayButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.5")); //$NON-NLS-1$
	private PosButton cancelButton = new PosButton(MenugreatConnectorMessages.getString("MenugreatActionButtons.6")); //$NON-NLS-1$

	/**
	 * ticketList supplies the selected ticket, and refreshableView is refreshed after each
	 * successful action.
	 */
	private ITicketList ticketList;
	private RefreshableView refreshableView;
	/**
	 * switchboardMode chooses how buttons are governed: hidden and shown by updateView when true,
	 * enabled and disabled when false. It also decides two button colours.
	 */
	private boolean switchboardMode;

	public MenugreatActionButtons(boolean switchboardMode, ITicketList orderListView, RefreshableView refreshableView) {
		this.ticketList = orderListView;
		this.switchboardMode = switchboardMode;
		this.refreshableView = refreshableView;

		// Confirm applies only to Pending tickets. The user must enter a number of minutes in the
		// confirm dialog, and that text is sent as the note through setConfirm.
		confirmButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				// A ticket in any other status gets an information message and no dialog. For
				// example, clicking confirm on a Confirmed ticket shows message .7 and sends
				// nothing.
				if (ticket.getTicketStatus() != TicketStatus.Pending) {
					POSMessageDialog.showMessage(MenugreatConnectorMessages.getString("MenugreatActionButtons.7"));
					return;
				}
				MenugreatTicketConfirmDialog dialog = new MenugreatTicketConfirmDialog(POSConstants.CONFIRM, ticket);
				dialog.setSize(400, 350);
				dialog.open();

				// Closing or cancelling the dialog sends nothing. Its OK button refuses blank
				// input, so text that gets past this point is never blank.
				if (dialog.isCanceled()) {
					return;
				}
				MenugreatService.setConfirm(ticket, dialog.getTfMinute().getText());
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		// The prepare, ready, on-the-way and complete handlers follow one pattern: a yes/no
		// question, then a status change that carries no text, then a refresh.
		prepareButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				// Any answer but Yes, including closing the question window, returns without
				// sending anything.
				if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.8"))) {
					return;
				}
				MenugreatService.setPrepare(ticket);
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		readyButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.9"))) {
					return;
				}
				MenugreatService.setReady(ticket);
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		onTheWayButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.10"))) {
					return;
				}
				MenugreatService.setOnTheWay(ticket);
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		completeButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.11"))) {
					return;
				}
				MenugreatService.setCompleted(ticket);
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		// Cancel asks for a note in a NotesDialog and sends it as the extra message with the
		// Canceled status. A cancelled notes dialog sends nothing.
		cancelButton.addActionListener(e -> {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			try {
				NotesDialog dialog = new NotesDialog();
				dialog.setTitle(MenugreatConnectorMessages.getString("MenugreatActionButtons.12"));
				dialog.setTitlePaneText(MenugreatConnectorMessages.getString("MenugreatActionButtons.13"));
				dialog.open();
				if (dialog.isCanceled()) {
					return;
				}
				MenugreatService.setCanceled(ticket, dialog.getNote());
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		// Unlike the other handlers, this one reads the selection inside the try, so an exception
		// from getSelectedTicket is also shown to the user.
		deliveryFailedButton.addActionListener(e -> {
			try {
				Ticket ticket = ticketList.getSelectedTicket();
				if (ticket == null) {
					return;
				}
				NotesDialog dialog = new NotesDialog();
				dialog.setTitle(MenugreatConnectorMessages.getString("MenugreatActionButtons.14"));
				dialog.setTitlePaneText(MenugreatConnectorMessages.getString("MenugreatActionButtons.15"));
				dialog.open();
				if (dialog.isCanceled()) {
					return;
				}
				MenugreatService.setDeliveryFailed(ticket, dialog.getNote());
				refreshAfterAction();
			} catch (PosException ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
			} catch (StaleStateException ex) {
				showReloadDialog(ex);
			} catch (Exception ex) {
				POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
			}
		});

		// Prepare and ready turn green only in switchboard mode, while complete and confirm always
		// get their colours.
		if (switchboardMode) {
			readyButton.setBackground(Color.GREEN);
			prepareButton.setBackground(Color.GREEN);
		}
		completeButton.setBackground(Color.GREEN);
		confirmButton.setBackground(Color.YELLOW);
	}

	/**
	 * Adds all seven buttons in workflow order, then calls updateView so that they match the
	 * current selection at once.
	 */
	public void initSwitchboardActionButtons(JPanel buttonPanel) {
		buttonPanel.add(confirmButton);
		buttonPanel.add(prepareButton);
		buttonPanel.add(readyButton);
		buttonPanel.add(onTheWayButton);
		buttonPanel.add(completeButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(deliveryFailedButton);

		updateView();
	}

	/**
	 * Adds the same buttons with complete first, and likewise syncs them right away through
	 * updateView.
	 */
	public void initOrderInfoButtons(JPanel buttonPanel) {
		buttonPanel.add(completeButton);
		buttonPanel.add(confirmButton);
		buttonPanel.add(prepareButton);
		buttonPanel.add(readyButton);
		buttonPanel.add(onTheWayButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(deliveryFailedButton);

		updateView();
	}

	private void confirmOrder() {
		MenugreatTicketConfirmDialog dialog;
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			if (ticket.getTicketStatus() != TicketStatus.Pending) {
				POSMessageDialog.showMessage(MenugreatConnectorMessages.getString("MenugreatActionButtons.7"));
				return;
			}
			dialog = new MenugreatTicketConfirmDialog(POSConstants.CONFIRM, ticket);
			dialog.setSize(400, 350);
			dialog.open();

			if (dialog.isCanceled()) {
				return;
			}
			MenugreatService.setConfirm(ticket, dialog.getTfMinute().getText());
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void prepareOrder() {
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.8"))) {
				return;
			}
			MenugreatService.setPrepare(ticket);
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void markReady() {
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.9"))) {
				return;
			}
			MenugreatService.setReady(ticket);
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void markOnTheWay() {
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.10"))) {
				return;
			}
			MenugreatService.setOnTheWay(ticket);

			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void completeOrder() {
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			if (!askConfirmation(MenugreatConnectorMessages.getString("MenugreatActionButtons.11"))) {
				return;
			}
			MenugreatService.setCompleted(ticket);
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void cancelOrder() {
		Ticket ticket = ticketList.getSelectedTicket();
		if (ticket == null) {
			return;
		}
		try {
			NotesDialog dialog = new NotesDialog();
			dialog.setTitle(MenugreatConnectorMessages.getString("MenugreatActionButtons.12"));
			dialog.setTitlePaneText(MenugreatConnectorMessages.getString("MenugreatActionButtons.13"));
			dialog.open();
			if (dialog.isCanceled()) {
				return;
			}
			MenugreatService.setCanceled(ticket, dialog.getNote());
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	private void failDelivery() {
		try {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			NotesDialog dialog = new NotesDialog();
			dialog.setTitle(MenugreatConnectorMessages.getString("MenugreatActionButtons.14"));
			dialog.setTitlePaneText(MenugreatConnectorMessages.getString("MenugreatActionButtons.15"));
			dialog.open();
			if (dialog.isCanceled()) {
				return;
			}
			MenugreatService.setDeliveryFailed(ticket, dialog.getNote());
			refreshAfterAction();
		} catch (PosException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		} catch (StaleStateException ex) {
			showReloadDialog(ex);
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	/**
	 * The reload callback reads the selection when the user clicks reload, not when the error
	 * happened. It re-fetches that ticket through updateTicket and then runs the usual refresh.
	 * Errors during the reload are only shown; a second StaleStateException falls to the generic
	 * handler.
	 */
	private void showReloadDialog(StaleStateException ex) {
		POSMessageDialog.showMessageDialogWithReloadButton(POSUtil.getFocusedWindow(), new RefreshableView() {

			@Override
			public void refresh() {
				try {
					Ticket ticket = ticketList.getSelectedTicket();
					if (ticket == null) {
						return;
					}
					MenugreatOrderDataService.get().updateTicket(ticket);
					refreshAfterAction();
				} catch (PosException ex) {
					POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
				} catch (Exception ex) {
					POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
				}
			}
		}, ex.getMessage());
	}

	/**
	 * Only JOptionPane.YES_OPTION counts as consent; No, closing the window or any other value
	 * gives false.
	 */
	private static boolean askConfirmation(String message) {
		int option = POSMessageDialog.showYesNoQuestionDialog(POSUtil.getFocusedWindow(), message, MenugreatConnectorMessages.getString("MenugreatActionButtons.16")); //$NON-NLS-1$
		if (option == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events fired while the selection is still changing are skipped, so the buttons update
		// once, for the final selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		updateButtonStates();
	}

	/**
	 * Outside switchboard mode this only enables or disables buttons. In switchboard mode every
	 * button is hidden first and then shown by status, so nothing lingers from the previous
	 * selection. With no selection, or a status not listed below such as Completed, all stay
	 * hidden.
	 */
	public void updateView() {
		if (!switchboardMode) {
			updateButtonStates();
			return;
		}

		Ticket ticket = ticketList.getSelectedTicket();

		confirmButton.setVisible(false);
		cancelButton.setVisible(false);
		completeButton.setVisible(false);
		readyButton.setVisible(false);
		onTheWayButton.setVisible(false);
		deliveryFailedButton.setVisible(false);
		prepareButton.setVisible(false);

		if (ticket == null) {
			return;
		}

		TicketStatus ticketStatus = ticket.getTicketStatus();

		if (ticketStatus == TicketStatus.Pending) {
			confirmButton.setVisible(true);
			cancelButton.setVisible(true);
		}
		else if (ticketStatus == TicketStatus.Confirmed) {
			completeButton.setVisible(true);
			prepareButton.setVisible(true);
			cancelButton.setVisible(true);
		}
		else if (ticketStatus == TicketStatus.Preparing) {
			completeButton.setVisible(true);
			readyButton.setVisible(true);
			cancelButton.setVisible(true);
		}
		else if (ticketStatus == TicketStatus.Ready || ticketStatus == TicketStatus.DriverAssigned) {
			completeButton.setVisible(true);
			if (!ticket.isCustomerWillPickup())
				onTheWayButton.setVisible(true);
			cancelButton.setVisible(true);
		}
		else if (ticketStatus == TicketStatus.OnTheWay) {
			completeButton.setVisible(true);
			deliveryFailedButton.setVisible(true);
			cancelButton.setVisible(true);
		}
	}

	/**
	 * Before setting its own buttons, this asks an enclosing SwitchboardView, if there is one, to
	 * update its buttons. It then disables all seven buttons and enables the ones that fit the
	 * status, using the same table as updateView.
	 */
	private void updateButtonStates() {
		Ticket ticket = ticketList.getSelectedTicket();

		if (ticketList instanceof TicketListView) {
			TicketListView ticketListView = (TicketListView) ticketList;
			Container parent = ticketListView.getParent();
			if (parent != null) {
				// The null check on parent.getParent() guards the second getParent call. The
				// container looked for sits three levels above the list, and any other nesting
				// skips the switchboard update.
				Container grandparent = parent.getParent() == null ? null : parent.getParent().getParent();
				if (grandparent instanceof SwitchboardView) {
					SwitchboardView switchboardView = (SwitchboardView) grandparent;
					switchboardView.updateButtonsView();
				}
			}
		}

		// Everything starts disabled, so a missing selection or an unlisted status leaves no
		// button enabled.
		confirmButton.setEnabled(false);
		cancelButton.setEnabled(false);
		completeButton.setEnabled(false);
		readyButton.setEnabled(false);
		onTheWayButton.setEnabled(false);
		deliveryFailedButton.setEnabled(false);
		prepareButton.setEnabled(false);

		if (ticket == null) {
			return;
		}

		TicketStatus ticketStatus = ticket.getTicketStatus();

		if (ticketStatus == TicketStatus.Pending) {
			confirmButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
		else if (ticketStatus == TicketStatus.Confirmed) {
			completeButton.setEnabled(true);
			prepareButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
		else if (ticketStatus == TicketStatus.Preparing) {
			completeButton.setEnabled(true);
			readyButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
		else if (ticketStatus == TicketStatus.Ready || ticketStatus == TicketStatus.DriverAssigned) {
			completeButton.setEnabled(true);
			if (!ticket.isCustomerWillPickup())
				onTheWayButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
		else if (ticketStatus == TicketStatus.OnTheWay) {
			completeButton.setEnabled(true);
			deliveryFailedButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}

	}

	/**
	 * The view is refreshed first. Then, for a TicketListView, the stored OnlineOrder for the
	 * selected ticket's unique id is parsed from its ticket JSON and handed to the list, and
	 * updateView runs last. Any exception is only logged and skips updateView. For example, if the
	 * refresh leaves nothing selected, getSelectedTicket() returns null and the id lookup throws,
	 * so the buttons keep their old state.
	 */
	private void refreshAfterAction() {
		try {
			refreshableView.refresh();
			if (ticketList instanceof TicketListView) {
				TicketListView ticketListView = (TicketListView) ticketList;
				OnlineOrder onlineOrder = OnlineOrderDAO.getInstance().findByTicketId(ticketList.getSelectedTicket().getUniqueId());
				// With no stored online order for that id, the list keeps the ticket it has, and
				// the buttons are still updated below.
				if (onlineOrder != null) {
					Ticket updateTicket = OrgJsonUtil.fromJsonToTicket(onlineOrder.getTicketJson());
					ticketListView.updateTicket(updateTicket);
				}
			}
			updateView();
		} catch (Exception ex) {
			PosLog.error(getClass(), ex);
		}
	}
}
