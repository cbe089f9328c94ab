package com.telvelix.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * What one kitchen station (the items' category) gets of a ticket: its items, each followed by its
 * modifiers and cooking instructions.
 */
public class KitchenTicket {
	private Ticket parentTicket;
	private String categoryName;
	private boolean voided;
	private final List<KitchenTicketItem> ticketItems = new ArrayList<>();

	/**
	 * The kitchen tickets of the ticket, one per item category in the items' order: of the voided
	 * items when voided is true, of the others when it is false.
	 */
	public static List<KitchenTicket> fromTicket(Ticket ticket, boolean voided) {
		// Insertion order keeps kitchen tickets in the order their category's first item appears.
		Map<String, KitchenTicket> byCategory = new LinkedHashMap<>();
		for (TicketItem item : ticket.getTicketItems()) {
			if (item.isVoided() != voided) {
				continue;
			}
			// A null category is keyed as empty text, so it shares a kitchen ticket with empty
			// categories.
			KitchenTicket kitchenTicket = byCategory.computeIfAbsent(StringUtils.defaultString(item.getCategoryName()), category -> new KitchenTicket());
			kitchenTicket.parentTicket = ticket;
			// Set anew for each item, so with null and empty categories mixed it holds the last
			// item's value.
			kitchenTicket.categoryName = item.getCategoryName();
			kitchenTicket.voided = voided;
			// Item line first, then its modifiers, then its instructions, so each prints under its
			// item.
			kitchenTicket.ticketItems.add(new KitchenTicketItem(kitchenTicket, item.getNameDisplay(), false, false));
			for (TicketItemModifier modifier : item.getTicketItemModifiers()) {
				kitchenTicket.ticketItems.add(new KitchenTicketItem(kitchenTicket, "  - " + modifier.getName(), true, false)); //$NON-NLS-1$
			}
			for (String instruction : item.getCookingInstructions()) {
				kitchenTicket.ticketItems.add(new KitchenTicketItem(kitchenTicket, "  * " + instruction, false, true)); //$NON-NLS-1$
			}
		}
		// Empty when no item has the asked voided state.
		return new ArrayList<>(byCategory.values());
	}

	public Ticket getParentTicket() {
		return parentTicket;
	}

	public void setParentTicket(Ticket parentTicket) {
		this.parentTicket = parentTicket;
	}

	public String getOrderTypeId() {
		return parentTicket == null ? null : parentTicket.getOrderTypeId();
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean isVoided() {
		return voided;
	}

	public List<KitchenTicketItem> getTicketItems() {
		return ticketItems;
	}
}
