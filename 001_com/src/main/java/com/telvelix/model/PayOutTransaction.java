package com.telvelix.model;

import javax.persistence.Entity;

/**
 * Cash paid out of a cash drawer.
 */
@Entity
public class PayOutTransaction extends PosTransaction {
}
