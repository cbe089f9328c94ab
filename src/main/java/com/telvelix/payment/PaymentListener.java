package com.telvelix.payment;

/**
 * The host's side of a plug-in payment, handed to {@link PaymentPlugin#pay}.
 */
public interface PaymentListener {
}
