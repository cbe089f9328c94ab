package com.telvelix.model;

import javax.persistence.Entity;

/**
 * Cash paid out of a cash drawer.
 */
@Entity
public class PayOutTransaction extends PosTransaction {

	/**
	 * A payout is made at the terminal of the drawer it is drawn from.
	 */
	@Override
	public void setCashDrawer(CashDrawer cashDrawer) {
		super.setCashDrawer(cashDrawer);
		// A null drawer clears the terminal id too, so no earlier terminal is kept.
		setTerminalId(cashDrawer == null ? null : cashDrawer.getTerminalId());
	}
}
