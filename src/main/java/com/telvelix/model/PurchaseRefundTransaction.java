package com.telvelix.model;

import javax.persistence.Entity;

/**
 * Money a vendor pays back on an overpaid purchase order.
 */
@Entity
public class PurchaseRefundTransaction extends PosTransaction {
}
