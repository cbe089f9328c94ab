package com.telvelix.model;

/**
 * A line of a kitchen ticket: an item, or a modifier or cooking instruction printed under its item.
 */
public class KitchenTicketItem {
	private final KitchenTicket kitchenTicket;
	private final String menuItemNameDisplay;
	private final boolean modifierItem;
	private final boolean cookingInstruction;

	/**
	 * Neither flag set means an item line; fromTicket sets at most one of them.
	 */
	public KitchenTicketItem(KitchenTicket kitchenTicket, String menuItemNameDisplay, boolean modifierItem, boolean cookingInstruction) {
		this.kitchenTicket = kitchenTicket;
		// Printed as given; fromTicket adds the "  - " or "  * " prefix itself.
		this.menuItemNameDisplay = menuItemNameDisplay;
		this.modifierItem = modifierItem;
		this.cookingInstruction = cookingInstruction;
	}

	public KitchenTicket getKitchenTicket() {
		return kitchenTicket;
	}

	public String getMenuItemNameDisplay() {
		return menuItemNameDisplay;
	}

	public boolean isModifierItem() {
		return modifierItem;
	}

	public boolean isCookingInstruction() {
		return cookingInstruction;
	}
}
