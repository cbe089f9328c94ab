package com.telvelix.model;

/**
 * An area of the shop with its own prices.
 */
public class SalesArea {
}
