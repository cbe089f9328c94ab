/*
 * Declares item-level operations on a ticket item: pricing it and its combo parts, applying
 * discounts, adding, counting and deleting modifiers within a modifier group spec, and recording
 * voids. Each one takes the ticket item it acts on as its first parameter.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.CashDrawer;
import com.telvelix.model.MenuItemModifierSpec;
import com.telvelix.model.MenuModifier;
import com.telvelix.model.Multiplier;
import com.telvelix.model.OrderType;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketItemModifier;
import com.telvelix.model.User;
import com.telvelix.model.VoidItem;

public interface TicketItemCalc {
  void calculatePrice(TicketItem ticketItem);

  void updateModifiersUnitPriceByGroup(TicketItem ticketItem, MenuItemModifierSpec spec);

  double calculateDiscount(TicketItem ticketItem, double covers);

  void doCalculateComboItemPrice(TicketItem ticketItem, boolean includeTax);

  /**
   * Overloaded form that adds a VAT-registration flag beside includeTax.
   */
  void doCalculateComboItemPrice(TicketItem ticketItem, boolean includeTax, boolean vatRegistered);

  TicketItemModifier addTicketItemModifier(TicketItem ticketItem, MenuModifier menuModifier, int group, OrderType orderType, Multiplier multiplier,
          double quantity);

  /**
   * The only void method here that takes a cash drawer; setVoidProperties takes the performer but
   * no drawer, and markVoided takes neither.
   */
  VoidItem createVoidItem(TicketItem ticketItem, String entityId, boolean wastage, double printQty, User performer, CashDrawer cashDrawer);

  void markVoided(TicketItem ticketItem, String entityId, boolean wastage, double printQty, boolean voidParentOnly);

  void setVoidProperties(TicketItem ticketItem, String entityId, boolean wastage, double printQty, boolean voidParentOnly, User performer);

  /**
   * Both the count and the required-modifier check are scoped to a single modifier group spec.
   */
  int countModifierFromGroup(TicketItem ticketItem, MenuItemModifierSpec groupSpec);

  boolean requiredModifiersAdded(TicketItem ticketItem, MenuItemModifierSpec spec);

  /**
   * Deletes by the selected modifier object, while the method below deletes by matching name; both
   * report through a boolean.
   */
  boolean deleteTicketItemModifier(TicketItem ticketItem, TicketItemModifier currentSelectedModifier);

  boolean deleteTicketItemModifierByName(TicketItem ticketItem, TicketItemModifier modifier);
}
