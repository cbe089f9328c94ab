/*
 * Supplies four order-action buttons (hold, complete, cancel, delivery failed) for WooCommerce
 * tickets and keeps them in step with the selected ticket of an ITicketList. Each click reads the
 * selected ticket, asks for confirmation for hold and complete, and calls
 * WooCommerceOrderManagerService. It then refreshes the buttons and the surrounding views. The
 * orderInfoView flag picks the mode: in the order info view, buttons are shown or hidden by
 * status; elsewhere they stay visible and are enabled or disabled. A Hibernate StaleStateException
 * opens a dialog whose reload button re-syncs the ticket through WooCommerceDataService.
 */
package com.telvelix.woocommerce.manager.ui;

import com.telvelix.ITicketList;
import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.RefreshableView;
import com.telvelix.ui.TicketListView;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.util.POSUtil;
import com.telvelix.woocommerce.WoocommerceMessages;
import com.telvelix.woocommerce.manager.WooCommerceOrderManagerService;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.woocommerce.service.WooCommerceDataService;

import java.awt.Container;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.StaleStateException;

public class WooComOrderMgmtActionButtons implements ListSelectionListener {

	private PosButton btnHold = new PosButton(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.0")); //$NON-NLS-1$
	private PosButton btnComplete = new PosButton(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.1")); //$NON-NLS-1$
	private PosButton btnCancel = new PosButton(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.2")); //$NON-NLS-1$
	private PosButton btnDeliveryFailed = new PosButton(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.3")); //$NON-NLS-1$
	private ITicketList ticketList;
	private RefreshableView refreshableView;
	/**
	 * Chooses between showing or hiding the buttons (true) and enabling or disabling them (false)
	 * in updateView.
	 */
	private boolean orderInfoView;

	/**
	 * Listeners are attached only here, so the init methods just place the buttons. Each button
	 * reads the selection when clicked, not at construction.
	 */
	public WooComOrderMgmtActionButtons(boolean orderInfoView , ITicketList ticketList, RefreshableView refreshableView) {
		super();
		this.ticketList = ticketList;
		this.orderInfoView = orderInfoView;
		this.refreshableView = refreshableView;
		
		btnHold.addActionListener(e -> doPromptToHoldOrder());
		btnComplete.addActionListener(e -> doPromptToDeliveryCompleted());
		btnCancel.addActionListener(e -> doPromptToCancelOrder());
		btnDeliveryFailed.addActionListener(e -> doPromptToDeliveryFailed());
	}

	/**
	 * Use one init method per instance. A Swing component has only one parent, so calling both
	 * would move the buttons to the second panel.
	 */
	public void initSwitchboardActionButtons(JPanel onlineOrdersActionButtonPanel) {

		
		onlineOrdersActionButtonPanel.add(btnHold);
		onlineOrdersActionButtonPanel.add(btnComplete);
		onlineOrdersActionButtonPanel.add(btnCancel);
		onlineOrdersActionButtonPanel.add(btnDeliveryFailed);
		
		updateView();
	}

	public void initOrderInfoButtons(JPanel panel) {

		panel.add(btnHold);
		panel.add(btnComplete);
		panel.add(btnCancel);
		panel.add(btnDeliveryFailed);
		
		updateView();
	}

	/**
	 * A null selection or a No answer returns without calling the service. A PosException, such as
	 * the already-on-hold rejection, shows only its message, and a StaleStateException offers a
	 * reload.
	 */
	private void doPromptToHoldOrder() {
		Ticket ticket = ticketList.getSelectedTicket();
		try {
			if (ticket == null) {
				return;
			}

			if (!confirm(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.4"))) { //$NON-NLS-1$
				return;
			}
			
			WooCommerceOrderManagerService.setHoldOrder(ticket);
			updateView();
			fireDataChanged();

		} catch (PosException e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
		} 
		catch (StaleStateException e) {
			reloadTicket(e);
		}
		catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
		}
	}

	private void doPromptToDeliveryCompleted() {
		
		Ticket ticket = ticketList.getSelectedTicket();
		try {
			if (ticket == null) {
				return;
			}

			if (!confirm(WoocommerceMessages.getString("WooComOrderMgmtActionButtons.5"))) { //$NON-NLS-1$
				return;
			}
			
			WooCommerceOrderManagerService.setCompleted(ticket);
			updateView();
			fireDataChanged();

		} catch (PosException e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
		} 
		catch (StaleStateException e) {
			reloadTicket(e);
		}
		catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
		}
	}

	/**
	 * Unlike hold and complete, cancel runs without a confirmation prompt.
	 */
	private void doPromptToCancelOrder() {
		Ticket ticket = ticketList.getSelectedTicket();
		try {
			if (ticket == null) {
				return;
			}
			
			WooCommerceOrderManagerService.setCanceled(ticket);
			updateView();
			fireDataChanged();

		} catch (PosException e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
		} 
		catch (StaleStateException e) {
			reloadTicket(e);
		}
		catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
		}
	}

	/**
	 * Follows the same flow as cancel, with no confirmation prompt.
	 */
	private void doPromptToDeliveryFailed() {
		try {
			Ticket ticket = ticketList.getSelectedTicket();
			if (ticket == null) {
				return;
			}
			
			WooCommerceOrderManagerService.setDeliveryFailed(ticket);
			updateView();
			fireDataChanged();

		} catch (PosException e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
		} 
		catch (StaleStateException e) {
			reloadTicket(e);
		}
		catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
		}
	}
	
	/**
	 * Shows the stale-state message with a reload button. When pressed, the callback reads the
	 * selection at that moment, so it acts on whichever ticket is selected then. It passes that
	 * ticket to updateTicket and refreshes the buttons and views.
	 */
	private void reloadTicket(StaleStateException e) {
		POSMessageDialog.showMessageDialogWithReloadButton(POSUtil.getFocusedWindow(), new RefreshableView() {
			
			@Override
			public void refresh() {
				try {					
					Ticket ticket = ticketList.getSelectedTicket();
					if (ticket == null) {
						return;
					}
					
					WooCommerceDataService.get().updateTicket(ticket);
					updateView();
					fireDataChanged();

				} catch (PosException e) {
					POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
				} 
				catch (Exception e) {
					POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
				}
			}
		}, 	e.getMessage());	
	}

	/**
	 * Any answer other than YES_OPTION counts as a refusal.
	 */
	private boolean confirm(String msg) {
		return POSMessageDialog.showYesNoQuestionDialog(POSUtil.getFocusedWindow(), msg, WoocommerceMessages.getString("WooComOrderMgmtActionButtons.6")) == JOptionPane.YES_OPTION; //$NON-NLS-1$
	}


	/**
	 * Skips events fired while the selection is still being adjusted, so the buttons update once
	 * per finished change.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		setEnabledFields();
	}

	public void updateView() {
		updateView(ticketList.getSelectedTicket());
	}

	/**
	 * In the order info view all four buttons are hidden first. Pending then shows all four, and
	 * HOLD shows every button except hold. Any other status, or no ticket, leaves them all hidden.
	 * Outside that view the argument is ignored, and setEnabledFields reads the current selection
	 * itself.
	 */
	public void updateView(Ticket selectedTicket) {
		if (!orderInfoView) {
			setEnabledFields();
			return;
		}
		
		btnHold.setVisible(false);
		btnCancel.setVisible(false);
		btnComplete.setVisible(false);
		btnDeliveryFailed.setVisible(false);

		if (selectedTicket == null) {
			return;
		}

		TicketStatus ticketStatus = selectedTicket.getTicketStatus();
		if (ticketStatus == TicketStatus.Pending) {
			btnHold.setVisible(true);
			btnComplete.setVisible(true);
			btnCancel.setVisible(true);
			btnDeliveryFailed.setVisible(true);
		}
		else if (ticketStatus == TicketStatus.HOLD) {
			btnComplete.setVisible(true);
			btnCancel.setVisible(true);
			btnDeliveryFailed.setVisible(true);
		}
	}

	/**
	 * First it walks three levels up from a TicketListView (its parent, then that parent's
	 * grandparent). If that container is a SwitchboardView, it updates its own buttons. Then
	 * Pending enables all four buttons, HOLD enables all but hold, and the three final statuses
	 * disable all. A null selection or any other status leaves the enabled states unchanged.
	 */
	private void setEnabledFields() {
		Ticket selectedTicket = ticketList.getSelectedTicket();
		if (ticketList instanceof TicketListView) {
			TicketListView ticketListView = (TicketListView) ticketList;
			Container ticketListParent = ticketListView.getParent();
			if (ticketListParent != null) {
				Container parent = ticketListParent.getParent() == null ? null : ticketListParent.getParent().getParent();
				if (parent instanceof SwitchboardView) {
					SwitchboardView switchboardView = (SwitchboardView) parent;
					switchboardView.updateButtonsView();
				}
			}
		}
		
		if (selectedTicket == null) {
			return;
		}

		TicketStatus ticketStatus = selectedTicket.getTicketStatus();
		if (ticketStatus == TicketStatus.Pending) {
			btnHold.setEnabled(true);
			btnComplete.setEnabled(true);
			btnCancel.setEnabled(true);
			btnDeliveryFailed.setEnabled(true);
		}
		else if (ticketStatus == TicketStatus.HOLD) {
			btnHold.setEnabled(false);
			btnComplete.setEnabled(true);
			btnCancel.setEnabled(true);
			btnDeliveryFailed.setEnabled(true);
		}

		else if (ticketStatus == TicketStatus.Completed ||
				ticketStatus == TicketStatus.Canceled ||
				ticketStatus == TicketStatus.DeliveryFailed) {
			
			btnHold.setEnabled(false);
			btnComplete.setEnabled(false);
			btnCancel.setEnabled(false);
			btnDeliveryFailed.setEnabled(false);
		}
	}


	/**
	 * Rebuilds the ticket from the stored online order's JSON instead of reusing the in-memory
	 * selection, so the views show the order as saved. The steps run in order: look up the order
	 * by the selected ticket's id, refresh the view, replace the row in a TicketListView, then
	 * update the buttons. When no online order exists the ticket is null, which hides all buttons
	 * in the order info view. Any failure, including no selection at getUniqueId, is only logged.
	 */
	private void fireDataChanged() {
		try {
			OnlineOrder onlineOrder = OnlineOrderDAO.getInstance().findByTicketId(ticketList.getSelectedTicket().getUniqueId());
			Ticket updatedTicket = onlineOrder == null ? null : OrgJsonUtil.fromWooCommerceJsonToTicket(onlineOrder.getTicketJson());

			refreshableView.refresh();

			if (ticketList instanceof TicketListView) {
				TicketListView ticketListView = (TicketListView) ticketList;
				if (onlineOrder != null) {
					ticketListView.updateTicket(updatedTicket);
				}
			}
			
			updateView(updatedTicket);
			
		} catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

}
