package com.telvelix.model;

/**
 * A category of the menu.
 */
public class MenuCategory {
}
