/*
 * Declares the calculations that turn a menu item into ticket-line data: building a ticket item or
 * item discount, setting its unit price, cost and taxes, and converting prices, costs and
 * quantities between a menu item's units. The interface holds no state, so each call receives the
 * menu item, ticket or units it works on.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.Discount;
import com.telvelix.model.IUnit;
import com.telvelix.model.MenuItem;
import com.telvelix.model.OrderType;
import com.telvelix.model.TaxGroup;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketItemDiscount;
import com.telvelix.model.ext.UnitBaseItemPrice;
import com.telvelix.model.util.ReferralCommissionType;

import java.util.List;

public interface DataUtilCalculator {
  TicketItem convertToTicketItem(MenuItem item, Ticket ticket, double qty, boolean addingOnly, IUnit unit, boolean includingModifier,
          boolean includingConvertedVariant);

  void setTicketItemUnitPriceAndCost(MenuItem item, TicketItem ticketItem, IUnit unit, Ticket ticket, boolean force, boolean stockUnitingMode);

  TicketItemDiscount convertToTicketItemDiscount(Discount discount, TicketItem ticketItem);

  void setItemTaxes(TicketItem ticketItem, TaxGroup taxGroup, OrderType orderType);

  List<IUnit> getUnits(MenuItem menuItem, boolean isSingleOrderTypeSellPrice, boolean qtyOnMarket, boolean multiCurrency);

  /**
   * Overloaded: this form takes the sell price directly, while the form below takes the ticket in
   * its place.
   */
  double getDestinationUnitPrice(MenuItem menuItem, IUnit unit, Double unitSellPrice, double quantity);

  double getDestinationUnitPrice(Ticket ticket, MenuItem menuItem, IUnit destinationUnit, double newQuantity);

  double getPriceFromPriceRule(MenuItem item, Ticket ticket);

  Double getCost(MenuItem menuItem, String cost);

  /**
   * getCost and getVariantCost return a boxed Double, so check the result before unboxing it.
   */
  Double getCost(MenuItem menuItem, IUnit unit);

  Double getVariantCost(MenuItem menuItem, IUnit unit);

  List<UnitBaseItemPrice> buildUnitBasePriceList(MenuItem menuItem, boolean isSingleOrderTypeSellPrice);

  /**
   * Has the same shape as calculatePrice below: a value plus its source and target units, with the
   * menu item passed alongside.
   */
  double calculateCost(Double cost, IUnit fromUnit, IUnit toUnit, MenuItem menuItem);

  double calculatePrice(Double price, IUnit fromUnit, IUnit toUnit, MenuItem menuItem);

  /**
   * getBaseUnitQuantity names the unit by id, while getUnitQuantity takes unit objects for both
   * ends of the conversion.
   */
  double getBaseUnitQuantity(String unitId, MenuItem menuItem);

  double getUnitQuantity(IUnit fromUnit, IUnit toUnit, MenuItem menuItem);

  double calculateReferrerCommissionRate(TicketItem ticketItem, ReferralCommissionType commissionType, MenuItem originalMenuItem);

  double calculateTestItemPrice(Double unitSellPrice, IUnit stockUnit, IUnit destinationUnit);
}
