package com.telvelix.model;

import javax.persistence.Entity;

/**
 * Money given back on a ticket.
 */
@Entity
public class RefundTransaction extends PosTransaction {
}
