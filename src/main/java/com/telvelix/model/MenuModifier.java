package com.telvelix.model;

/**
 * A modifier that can be added to a menu item.
 */
public class MenuModifier {
}
