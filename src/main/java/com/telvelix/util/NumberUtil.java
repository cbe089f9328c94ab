package com.telvelix.util;

import java.text.DecimalFormat;

import com.telvelix.model.Currency;
import com.telvelix.model.dao.CurrencyDAO;
import com.telvelix.model.util.DataProvider;

/**
 * Rounding, zero checks and amount formats. Amounts within 0.0001 of zero count as zero, and so
 * does a missing amount.
 */
public class NumberUtil {
	private static final double ZERO = 0.0001;

	public static boolean isZero(Double value) {
		return value == null || Math.abs(value) < ZERO;
	}

	public static boolean isFractional(Double value) {
		// For example, 2.00005 is not fractional, but 2.5 is.
		return value != null && Math.abs(value - Math.rint(value)) >= ZERO;
	}

	/**
	 * Rounds to two decimal places, halves away from zero; null counts as 0.
	 */
	public static double round(Double value) {
		return value == null ? 0 : roundToTwoDigit(value);
	}

	public static double roundToTwoDigit(double value) {
		// Rounding the absolute value and then restoring the sign handles negative halves: -0.125
		// gives -0.13, while Math.round alone would give -0.12.
		return Math.signum(value) * Math.round(Math.abs(value) * 100) / 100.0;
	}

	/**
	 * The amount with the symbol of the current outlet's main currency; without a symbol when the outlet has none.
	 */
	public static String getCurrencyFormat(Double value) {
		// Looked up on every call, for whichever outlet is current at that moment.
		Currency mainCurrency = CurrencyDAO.getInstance().getMainCurrencyByOutletId(DataProvider.get().getCurrentOutletId());
		String amount = getCurrencyFormatWithoutCurrencySymbol(round(value));
		return mainCurrency == null ? amount : mainCurrency.getSymbol() + amount;
	}

	public static String getCurrencyFormatWithoutCurrencySymbol(double value) {
		// For example, 1234.5 gives 1,234.50 in an English locale; the grouping mark follows the
		// default locale.
		return new DecimalFormat("#,##0.00").format(round(value)); //$NON-NLS-1$
	}
}
