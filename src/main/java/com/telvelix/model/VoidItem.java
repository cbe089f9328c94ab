package com.telvelix.model;

/**
 * A record of a voided ticket item.
 */
public class VoidItem {
}
