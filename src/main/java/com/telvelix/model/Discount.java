package com.telvelix.model;

/**
 * A discount that can be given on a ticket or an item.
 */
public class Discount {
}
