package com.telvelix.report;

import com.telvelix.model.Currency;

/**
 * PROVISIONAL (issue 4): only the nested PaymentByCurrency that SettleProcessor uses; the receipt
 * printing members come with the owner's version.
 */
public class ReceiptPrintService {

	/**
	 * The cash given back in one currency, in that currency's units.
	 */
	public static class PaymentByCurrency {
		public Currency currency;
		public double cashBackAmount;

		public PaymentByCurrency(Currency currency, double cashBackAmount) {
			this.currency = currency;
			this.cashBackAmount = cashBackAmount;
		}
	}
}
