/*
 * Declares discount arithmetic for single ticket items and whole tickets, in double and BigDecimal
 * forms, with conversions between discount amounts and percentages of a subtotal.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.Ticket;
import com.telvelix.model.TicketDiscount;
import com.telvelix.model.TicketItemDiscount;

import java.math.BigDecimal;

public interface DiscountCalculator {
  double calculateDiscount(TicketItemDiscount discount, double itemSubtotal);

  double calculatePercentageForTotal(Double taxAmount, Double taxableSubtotal);

  Double calculateDiscountPercentageFromAmount(Double totalDiscountAmount, Double subtotalAmount);

  /**
   * BigDecimal counterpart of calculateDiscount above, for callers that need exact decimal
   * results.
   */
  BigDecimal calculateDiscountAmount(TicketItemDiscount discount, BigDecimal itemSubtotal);

  Double calculateRepriceDiscount(Ticket ticket, Double subtotalAmount);

  Double calculateDiscountAmount(double subtotal, TicketDiscount discount);
}
