package com.telvelix.model;

/**
 * A discount given on a whole ticket.
 */
public class TicketDiscount {
}
