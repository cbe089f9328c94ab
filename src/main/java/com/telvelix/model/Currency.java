package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A currency of an outlet. The main currency has the exchange rate 1; others give how many of
 * them make one of the main currency.
 */
@Entity
public class Currency {
	@Id
	private String id;
	private String name;
	private String symbol;
	/**
	 * A rate of 110 means 110 of this currency make one of the main currency, so 5 in the main
	 * currency is 550 here. New currencies start at 1.
	 */
	private double exchangeRate = 1;
	private boolean main;
	/**
	 * Each currency belongs to one outlet, named by its id.
	 */
	private String outletId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public String getOutletId() {
		return outletId;
	}

	public void setOutletId(String outletId) {
		this.outletId = outletId;
	}
}
