package com.telvelix.model;

/**
 * A kind of order (for example dine in or take out).
 */
public class OrderType {
}
