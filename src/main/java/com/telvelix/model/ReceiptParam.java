package com.telvelix.model;

/**
 * Receipt parameters that receipt templates refer to by name.
 */
public enum ReceiptParam {
	/**
	 * Templates use paramName, not the constant's name, so keep that string stable.
	 */
	BARCODE("barcode"); //$NON-NLS-1$

	private final String paramName;

	ReceiptParam(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}
}
