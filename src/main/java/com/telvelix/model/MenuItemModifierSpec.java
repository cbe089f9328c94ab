package com.telvelix.model;

/**
 * A group of modifiers offered with a menu item.
 */
public class MenuItemModifierSpec {
}
