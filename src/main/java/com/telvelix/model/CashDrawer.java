package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A cash drawer. The cash the drawer must hold (begin cash plus cash taken in, less cash paid out)
 * is worked out by UserDAO.getCashDrawerWithCashBalance and is not stored.
 */
@Entity
public class CashDrawer {
	@Id
	private String id;
	private double beginCash;
	/**
	 * Computed and never persisted, so it is zero until set; it stays zero after loading unless
	 * UserDAO fills it in.
	 */
	@Transient
	private double drawerAccountable;
	/**
	 * The terminal is held by its id string only, not as an entity link.
	 */
	private String terminalId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getBeginCash() {
		return beginCash;
	}

	public void setBeginCash(double beginCash) {
		this.beginCash = beginCash;
	}

	public double getDrawerAccountable() {
		return drawerAccountable;
	}

	public void setDrawerAccountable(double drawerAccountable) {
		this.drawerAccountable = drawerAccountable;
	}

	/**
	 * The terminal the drawer is in.
	 */
	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
}
