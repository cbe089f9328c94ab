package com.telvelix.model;

/**
 * An item of the menu.
 */
public class MenuItem {
}
