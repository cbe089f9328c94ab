/*
 * Base class for payment plugins that supplies two ticket helpers: the amount refundable on an
 * overpaid ticket and the tax total of the counted transactions.
 */
package com.telvelix.payment;

import com.telvelix.model.PosTransaction;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.util.NumberUtil;

public abstract class AbstractPaymentPlugin implements PaymentPlugin {
  @Override
  public String getId() {
    return null;
  }

  protected double getRefundableAmount(Ticket ticket) {
    // A due amount of zero or more means nothing was overpaid; a due amount of -7.25 gives 7.25
    // refundable.
    if (ticket.getDueAmount() >= 0.0) {
      return 0.00;
    }

    return NumberUtil.roundToTwoDigit(Math.abs(ticket.getDueAmount()));
  }

  protected double calculateTaxAmount(Ticket ticket) {
    double totalTransactionTaxAmount = 0;
    for (PosTransaction t : ticket.getTransactions()) {
      // Refunds and voided transactions are skipped, so only tax from the remaining payments is
      // summed.
      if (t instanceof RefundTransaction || t.isVoided()) {
        continue;
      }

      totalTransactionTaxAmount += t.getTaxAmount();
    }
    return totalTransactionTaxAmount;
  }
}
