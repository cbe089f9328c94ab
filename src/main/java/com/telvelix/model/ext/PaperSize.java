package com.telvelix.model.ext;

/**
 * The paper an outlet prints its receipts on: A4 and A5 sheets, or a thermal roll 80, 72 or 58 mm wide.
 */
public enum PaperSize {
	/**
	 * The roll widths are spelled out in words rather than digits.
	 */
	A4, A5, EIGHTY, SEVENTY_TWO, FIFTY_EIGHT
}
