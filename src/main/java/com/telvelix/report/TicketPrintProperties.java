package com.telvelix.report;

/**
 * What a ticket receipt shows besides its items and totals: a title under the header, the shop's
 * header and footer, and the items' cooking instructions.
 */
public class TicketPrintProperties {
	/**
	 * Title, header and footer are fixed at construction; only the cooking-instructions flag can
	 * change afterwards.
	 */
	private final String receiptTitle;
	private boolean printCookingInstructions;
	private final boolean showHeader;
	private final boolean showFooter;

	/**
	 * The title is printed under the header even when the header is off.
	 */
	public TicketPrintProperties(String receiptTitle, boolean printCookingInstructions, boolean showHeader, boolean showFooter) {
		this.receiptTitle = receiptTitle;
		this.printCookingInstructions = printCookingInstructions;
		this.showHeader = showHeader;
		this.showFooter = showFooter;
	}

	public String getReceiptTitle() {
		return receiptTitle;
	}

	public boolean isPrintCookingInstructions() {
		return printCookingInstructions;
	}

	public void setPrintCookingInstructions(boolean printCookingInstructions) {
		this.printCookingInstructions = printCookingInstructions;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public boolean isShowFooter() {
		return showFooter;
	}
}
