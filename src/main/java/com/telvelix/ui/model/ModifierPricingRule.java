/*
 * Serializable bean holding one quantity range, from and to, with a price, plus string constants
 * that name its three properties.
 */
package com.telvelix.ui.model;

import java.io.Serializable;

public class ModifierPricingRule implements Serializable {

	/**
	 * Boxed types let each value stay null until it is set.
	 */
	private Integer fromQty;
	private Integer toQty;
	private Double price;
	
	public static final String PROP_FROM_QTY = "fromQty"; //$NON-NLS-1$
	public static final String PROP_TO_QTY = "toQty"; //$NON-NLS-1$
	public static final String PROP_PRICE = "price"; //$NON-NLS-1$

	public Integer getFromQty() {
		return fromQty;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in fromQty.
	 */
	public void setFromQty(Integer priceBeginQty) {
		this.fromQty = priceBeginQty;
	}

	public Integer getToQty() {
		return toQty;
	}

	public void setToQty(Integer priceEndQty) {
		this.toQty = priceEndQty;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
	
}
