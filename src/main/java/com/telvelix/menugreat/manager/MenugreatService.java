/*
 * Sends order status changes for a ticket to the online order service. Each public setter maps one
 * action to a TicketStatus, and they all end in uploadStatus, which passes the status, a note and
 * an extra message to MenugreatOrderDataService. Plain steps send empty strings for both texts.
 * Confirm puts its text in the note slot, while cancel and delivery-failed put theirs in the
 * extra-message slot. Every method is static, and the class keeps no state.
 */
package com.telvelix.menugreat.manager;

import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.pelbeno.rest.service.MenugreatOrderDataService;

public class MenugreatService {

	public static void setCompleted(Ticket ticket) throws Exception {
		updateStatus(ticket, TicketStatus.Completed);
	}

	private static void doNothing() {}

	public static void setReady(Ticket ticket) throws Exception {
		updateStatus(ticket, TicketStatus.Ready);
	}

	public static void setDeliveryFailed(Ticket ticket, String note) throws Exception {
		uploadStatus(ticket, TicketStatus.DeliveryFailed, "", note);
	}

	public static void setCanceled(Ticket ticket, String note) throws Exception {
		uploadStatus(ticket, TicketStatus.Canceled, "", note);
	}

	public static void setConfirm(Ticket ticket, String note) throws Exception {
		doConfirmOrder(ticket, note);
	}

	/**
	 * Returns the very ticket object it was given, after the upload call has finished without
	 * throwing.
	 */
	public static Ticket doConfirmOrder(Ticket ticket, String note) throws Exception {
		uploadStatus(ticket, TicketStatus.Confirmed, note, "");
		return ticket;
	}

	public static void setOnTheWay(Ticket ticket) throws Exception {
		updateStatus(ticket, TicketStatus.OnTheWay);
	}

	public static void setPrepare(Ticket ticket) throws Exception {
		updateStatus(ticket, TicketStatus.Preparing);
	}

	/**
	 * Serves the status changes that carry no text: both the note and the extra message are sent
	 * as empty strings.
	 */
	private static void updateStatus(Ticket ticket, TicketStatus ticketStatus) throws Exception {
		uploadStatus(ticket, ticketStatus, "", "");
	}

	/**
	 * Only a ticket whose source is online reaches the data service; for any other source nothing
	 * is sent and no exception is raised. Exceptions from the upload pass straight up to the
	 * caller.
	 */
	private static void uploadStatus(Ticket ticket, TicketStatus ticketStatus, String note, String extraMessage) throws Exception {
		if (ticket.isSourceOnline()) {
			MenugreatOrderDataService.get().uploadTicketStatus(ticket, ticketStatus, note, extraMessage);
		}
		else if (ticket.isSourceWoocomerce()) {
		}
	}
}
