package com.telvelix.model;

/**
 * Kind of product a ticket item sells; ticket items keep it by name.
 */
public enum ProductType {
	GOODS, SERVICES, PATHOLOGY;

	public static boolean match(String productType, ProductType type) {
		// Exact and case-sensitive; a null productType gives false.
		return type.name().equals(productType);
	}
}
