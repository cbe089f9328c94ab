package com.telvelix.model.ext;

/**
 * The price of a menu item in one of its units.
 */
public class UnitBaseItemPrice {
}
