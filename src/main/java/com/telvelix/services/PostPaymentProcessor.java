package com.telvelix.services;

import com.telvelix.model.PosTransaction;

import org.hibernate.Session;

/**
 * Work done for each saved payment inside the settlement's own session, so it commits or rolls back
 * with the payment.
 */
public interface PostPaymentProcessor {
	/**
	 * Work must go through the given session to commit with the payment.
	 */
	void paymentDone(PosTransaction transaction, Session session);
}
