package com.telvelix.model;

/**
 * A multiplier applied to a modifier's price (for example extra or half).
 */
public class Multiplier {
}
