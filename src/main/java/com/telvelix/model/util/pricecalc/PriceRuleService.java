/*
 * Declares one lookup that resolves a menu item's price from order type, department, sales area
 * and customer, given the item's base price as a string.
 */
package com.telvelix.model.util.pricecalc;

import com.telvelix.model.Customer;
import com.telvelix.model.Department;
import com.telvelix.model.MenuItem;
import com.telvelix.model.OrderType;
import com.telvelix.model.SalesArea;

public interface PriceRuleService {
  Double getPrice(MenuItem menuItem, OrderType orderType, Department department, SalesArea selectedSalesArea, Customer customer, String menuItemBasePrice);
}
