/*
 * Moves a WooCommerce order ticket to hold, completed, canceled or delivery-failed. Each public
 * setter first rejects a ticket that already has the requested status, throwing a PosException
 * that names the status. It then passes the ticket and the new status to
 * WooCommerceDataService.uploadTicketStatus. No ticket field is changed in this class; the status
 * update is left to the service.
 */
package com.telvelix.woocommerce.manager;

import com.telvelix.PosException;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.woocommerce.WoocommerceMessages;
import com.pelbeno.woocommerce.service.WooCommerceDataService;

public class WooCommerceOrderManagerService {

	public static void setHoldOrder(Ticket ticket) throws Exception {
		checkTicketStatus(ticket, TicketStatus.HOLD);
		doUpdateAndPublishOrder(ticket, TicketStatus.HOLD);
	}

	public static void setCompleted(Ticket ticket) throws Exception {
		checkTicketStatus(ticket, TicketStatus.Completed);
		doUpdateAndPublishOrder(ticket, TicketStatus.Completed);
	}

	public static void setCanceled(Ticket ticket) throws Exception {
        checkTicketStatus(ticket, TicketStatus.Canceled);
        doUpdateAndPublishOrder(ticket, TicketStatus.Canceled);
	}

	public static void setDeliveryFailed(Ticket ticket) throws Exception {
        checkTicketStatus(ticket, TicketStatus.DeliveryFailed);
        doUpdateAndPublishOrder(ticket, TicketStatus.DeliveryFailed);
	}

	/**
	 * Only a matching status is rejected. Other transitions, such as completed to hold, pass this
	 * check.
	 */
	private static void checkTicketStatus(Ticket ticket, TicketStatus selectedStatus) {
		if (ticket.getTicketStatus().equals(selectedStatus)) {
			throw new PosException(WoocommerceMessages.getString("WooCommerceOrderManagerService.0") + selectedStatus.getDisplayString()); //$NON-NLS-1$
		}
	}

	private static void doUpdateAndPublishOrder(Ticket ticket, TicketStatus ticketStatus) throws Exception {
		WooCommerceDataService.get().uploadTicketStatus(ticket, ticketStatus);
	}

}
