package com.telvelix.report;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import com.telvelix.model.ITicketItem;
import com.telvelix.model.Store;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;

/**
 * A receipt's item rows: the ticket's items (ITicketItem), voided ones only when asked for.
 */
public class TicketDataSource extends AbstractReportDataSource {
	/** The shop's colour (store property) for voided and returned items; red when not set. */
	public static final String PROP_VOID_ITEM_COLOR = "receipt.voidItemColor"; //$NON-NLS-1$
	public static final String RED = "#ff0000"; //$NON-NLS-1$

	/**
	 * All the items, voided ones included, as shown on screen.
	 */
	public TicketDataSource(Ticket ticket) {
		this(ticket, true);
	}

	public TicketDataSource(Ticket ticket, boolean showVoidedItems) {
		// The items are picked once here; voiding an item later does not change the rows.
		super(ticket.getTicketItems().stream().filter(item -> showVoidedItems || !item.isVoided()).collect(Collectors.toList()));
	}

	/**
	 * The colour of a row: the void colour for a voided or returned item, null (the default colour)
	 * for any other.
	 */
	public String getColorCode(Store store, ITicketItem ticketItem) {
		// Only TicketItem rows can take the void colour; other ITicketItem kinds always get null.
		if (ticketItem instanceof TicketItem && (((TicketItem) ticketItem).isVoided() || ((TicketItem) ticketItem).isReturned())) {
			// No store, or an empty or unset property, gives red.
			return StringUtils.defaultIfEmpty(store == null ? null : store.getProperty(PROP_VOID_ITEM_COLOR), RED);
		}
		return null;
	}
}
