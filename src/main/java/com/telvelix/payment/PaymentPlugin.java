/*
 * Declares the contract a payment plugin fulfils: paying a ticket through a listener and voiding a
 * transaction inside a Hibernate session. The default setTransactionAmounts fills in a
 * transaction's tender, applied amount and change from the ticket's due amount.
 */
package com.telvelix.payment;

import com.telvelix.extension.FloreantPlugin;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.User;
import com.telvelix.util.NumberUtil;

import org.hibernate.Session;

public interface PaymentPlugin extends FloreantPlugin {
  String getName();

  public void pay(PaymentListener listener, Ticket ticket, double amount, User user) throws Exception;

  public void voidPayment(PosTransaction transaction, Session session);

  default void setTransactionAmounts(Ticket ticket, PosTransaction transaction, Double tenderAmount) {
    transaction.setTenderAmount(tenderAmount);

    // The applied amount is capped at the due amount: a tender of 50 against 42.30 due applies
    // 42.30, while a tender of 20 applies all 20.
    if (tenderAmount >= ticket.getDueAmount()) {
      transaction.setAmount(ticket.getDueAmount());
    }
    else {
      transaction.setAmount(tenderAmount);
    }

    // With the figures above, the change comes to 7.70 in the first case and 0 in the second.
    double changeAmount = NumberUtil.round(tenderAmount - transaction.getAmount());

    // a difference within the ticket's tolerance is absorbed instead of being returned as change
    if (Math.abs(changeAmount) <= ticket.getToleranceFactor()) {
      // With a tolerance of 0.01 and a computed difference of 0.01, the transaction records 0.01
      // as tolerance and 0 as change.
      transaction.setToleranceAmount(changeAmount);
      transaction.setChangeAmount(0.0);
    }
    else {
      transaction.setChangeAmount(changeAmount);
    }
  }
}
