package com.telvelix.model;

/**
 * A modifier added to a ticket item.
 */
public class TicketItemModifier {
}
