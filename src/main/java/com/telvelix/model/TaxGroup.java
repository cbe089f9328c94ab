package com.telvelix.model;

/**
 * A group of taxes applied to an item.
 */
public class TaxGroup {
}
