package com.telvelix.model;

import javax.persistence.Entity;

/**
 * A payment to a blood donor, made on a blood bank ticket.
 */
@Entity
public class DonorPaymentTransaction extends PosTransaction {
}
