package com.telvelix.model;

import javax.persistence.Entity;

/**
 * A payment to a vendor on a purchase order.
 */
@Entity
public class PurchaseTransaction extends PosTransaction {
}
