package com.telvelix.model;

/**
 * A unit a menu item is sold or stocked in.
 */
public interface IUnit {
}
