package com.telvelix.model;

/**
 * A discount given on one ticket item.
 */
public class TicketItemDiscount {
}
