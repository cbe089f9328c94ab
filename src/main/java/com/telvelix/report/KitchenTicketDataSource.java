package com.telvelix.report;

import com.telvelix.model.KitchenTicket;
import com.telvelix.model.KitchenTicketItem;
import com.telvelix.model.Store;
import com.telvelix.model.util.DataProvider;

/**
 * A kitchen ticket's rows (KitchenTicketItem): each item followed by its modifiers and cooking
 * instructions.
 */
public class KitchenTicketDataSource extends AbstractReportDataSource {
	/** Store property prefix, followed by an order type id: that order type's colour on kitchen tickets. */
	public static final String PROP_ORDER_TYPE_COLOR = "kitchen.orderTypeColor."; //$NON-NLS-1$

	public KitchenTicketDataSource(KitchenTicket kitchenTicket) {
		// The kitchen ticket must not be null. Its item list becomes the rows as is.
		super(kitchenTicket.getTicketItems());
	}

	/**
	 * Cooking instructions print red; other rows in the order type's colour, or the default colour
	 * (null) when the order type has none.
	 */
	public String getColorCode(KitchenTicketItem ticketItem, String orderTypeId) {
		if (ticketItem.isCookingInstruction()) {
			return TicketDataSource.RED;
		}
		Store store = DataProvider.get().getStore();
		// With no store or no order type id, the lookup is skipped and null, the default colour,
		// is returned.
		return store == null || orderTypeId == null ? null : store.getProperty(PROP_ORDER_TYPE_COLOR + orderTypeId);
	}
}
