/*
 * Callbacks for a cloud payment's outcome; the discount and gratuity updates default to empty
 * bodies, so implementers may leave them out.
 */
package com.telvelix.payment;

public interface CloudPaymentListener {
  public void paymentDone();

  public void paymentCanceled();

  public void paymentDataChanged();

  default void discountUpdated() {

  }

  default void gratuityUpdated() {

  }
}
