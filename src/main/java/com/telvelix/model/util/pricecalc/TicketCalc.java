/*
 * Declares ticket-level operations: recomputing price and refund totals, building ticket
 * discounts, voiding and restoring items, and merging one ticket into another. Each one takes the
 * ticket it acts on as a parameter.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.Discount;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketDiscount;
import com.telvelix.model.TicketItem;

public interface TicketCalc {
  void calculatePrice(Ticket ticket);

  void calculateRefundAmount(Ticket ticket);

  double applyFloridaTaxRuleV2(Ticket ticket, double inclusiveTaxRate, double exclusiveTaxRate);

  TicketDiscount convertToTicketDiscount(Discount discount, Ticket ticket);

  TicketDiscount buildLoyaltyDiscount(Ticket ticket);

  double calculateDiscountFromType(Ticket ticket, TicketDiscount discount, double subtotalAmount);

  /**
   * The wastage and printQty pair passed here is also taken by markVoided and createVoidItem in
   * TicketItemCalc.
   */
  void voidItem(Ticket currentTicket, TicketItem itemToVoid, String entityId, boolean wastage, double printQty);

  void voidReturnedItem(TicketItem itemReturn, String entityId, boolean wastage);

  TicketItem undoVoidItem(Ticket currentTicket, TicketItem item);

  void mergeTicket(Ticket currentTicket, Ticket ticketToBeMerged);
}
