/*
 * Declares the price calculation for a single ticket item modifier.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.TicketItemModifier;

public interface TicketItemModifierCalc {
  void calculatePrice(TicketItemModifier ticketItemModifier);
}
