/*
 * Prints tickets, payment transactions and kitchen tickets as ESC/POS text on a receipt printer,
 * and renders on-screen previews through ITextPrinter. Each print call goes through doPrint.
 * doPrint sizes the columns from the "textLength" property, opens a PrinterService for a network,
 * serial or AWT printer, and writes the header, the item rows and the totals. The header and
 * totals are read from the properties map. The column widths live in the instance fields
 * totalCharLength and colLeftFieldLength, which calculateTextLength resets at the start of each
 * doPrint. getText callers, wrapLine and the separators read them, so every call on one instance
 * shares them. Property values may hold simple HTML-like markup such as <br>, <b>, <storeLogo> and
 * <barcode>, which addText splits on and strips before printing.
 */
package com.telvelix.print;

import com.telvelix.Messages;
import com.telvelix.POSConstants;
import com.telvelix.PosLog;
import com.telvelix.main.Application;
import com.telvelix.model.CardReader;
import com.telvelix.model.ComboTicketItem;
import com.telvelix.model.ITicketItem;
import com.telvelix.model.KitchenTicket;
import com.telvelix.model.KitchenTicketItem;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.ReceiptParam;
import com.telvelix.model.Store;
import com.telvelix.model.Ticket;
import com.telvelix.model.util.DataProvider;
import com.telvelix.report.AbstractReportDataSource;
import com.telvelix.report.KitchenTicketDataSource;
import com.telvelix.report.ReceiptPrintService;
import com.telvelix.report.TicketDataSource;
import com.telvelix.report.TicketPrintProperties;
import com.telvelix.util.POSUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;

import io.github.escposjava.PrinterService;
import io.github.escposjava.print.Commands;
import io.github.escposjava.print.NetworkPrinter;
import io.github.escposjava.print.SerialPortPrinter;

import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class EscPosPrintService extends ReceiptPrintServiceProvider {
	/**
	 * Width of the amount column on the right. The item text gets whatever is left, so the default
	 * of 42 columns leaves 29 for names.
	 */
	public static final int COL_RIGHT_FIELD_LENGTH = 13;
	/**
	 * Set by calculateTextLength at the start of each doPrint. It stays 0 until the first print.
	 */
	public int totalCharLength;
	public int colLeftFieldLength;

	/**
	 * Ticket, refund and void prints share one layout and one data source. Any difference between
	 * them comes only from the entries in map.
	 */
	@Override
	public void printTicket(Ticket ticket, HashMap map, String deviceName) throws Exception {
		doPrint(deviceName, map, ticket, new TicketDataSource(ticket, false));
	}

	@Override
	public void printTransaction(Ticket ticket, HashMap map, PosTransaction transaction, String deviceName) throws Exception {
		doPrint(deviceName, map, ticket, transaction, new TicketDataSource(ticket, false));
	}

	@Override
	public void printRefundTicket(Ticket ticket, HashMap map, String deviceName) throws Exception {
		doPrint(deviceName, map, ticket, new TicketDataSource(ticket, false));
	}

	@Override
	public void printVoidTicket(Ticket ticket, HashMap map, String deviceName) throws Exception {
		doPrint(deviceName, map, ticket, new TicketDataSource(ticket, false));
	}

	@Override
	public void printKitchenTicket(KitchenTicket kitchenTicket, HashMap map, Ticket ticket, String printerName, String deviceName) throws Exception {
		doPrint(deviceName, map, ticket, new KitchenTicketDataSource(kitchenTicket));
	}

	@Override
	public void printVoidKitchenTicket(KitchenTicket kitchenTicket, HashMap map, String printerName, String deviceName) throws Exception {
		// The kitchen branch of doPrint never reads the ticket, so null is passed here.
		doPrint(deviceName, map, null, new KitchenTicketDataSource(kitchenTicket));
	}

	@Override
	public void rendererTicketReceipt(Ticket ticket, JPanel reportPanel) throws Exception {
		TicketPrintProperties ticketPrintProperties = new TicketPrintProperties(null, false, true, true);
		HashMap parametersMap = ReceiptPrintService.populateTicketProperties(ticket, ticketPrintProperties, null);
		ITextPrinter textPrinter = ITextPrinter.create();
		textPrinter.createReport(null, parametersMap, new TicketDataSource(ticket));
		textPrinter.rendererReport(reportPanel);
	}

	@Override
	public void rendererPosTransactionReceipt(PosTransaction posTransaction, JPanel reportPanel) throws Exception {
		try {
			Ticket ticket = posTransaction.getTicket();

			TicketPrintProperties ticketPrintProperties = new TicketPrintProperties(Messages.getString("ReceiptPrintService.3"), true, true, true); //$NON-NLS-1$
			ticketPrintProperties.setPrintCookingInstructions(false);
			HashMap parametersMap = ReceiptPrintService.populateTicketProperties(ticket, ticketPrintProperties, posTransaction);
			// Set before the card check, so both rendering branches receive it.
			parametersMap.put("IS_IGNORE_PAGINATION", true);
			if (posTransaction != null && posTransaction.isCard()) {
				CardReader cardReader = CardReader.fromString(posTransaction.getCardReader());
				// Card payments taken on an external terminal render nothing, and the panel is
				// left as it was.
				if (cardReader == CardReader.EXTERNAL_TERMINAL) {
					return;
				}
				parametersMap.put("copyType", Messages.getString("ReceiptPrintService.5"));
						
				ITextPrinter textPrinter = ITextPrinter.create();
				textPrinter.createReport(null, parametersMap, new TicketDataSource(ticket));
				textPrinter.rendererReport(reportPanel);

			}
			else {
				ITextPrinter textPrinter = ITextPrinter.create();
				textPrinter.createReport(null, parametersMap, new TicketDataSource(ticket));
				textPrinter.rendererReport(reportPanel);	
			}
		} catch (Exception e) {
			// Failures are logged rather than rethrown, so the caller never sees an exception from
			// this method.
			ReceiptPrintService.getLogger().error(POSConstants.PRINT_ERROR, e);
		}
	}

	@Override
	public void rendererKitchenReceipt(Ticket ticket, JPanel reportPanel) throws Exception {
		List<KitchenTicket> kitchenTicketList = KitchenTicket.fromTicket(ticket, false);

		KitchenTicket kitchenTicket;
		// The loop returns after the first kitchen ticket, so only that one is previewed. An empty
		// list renders nothing.
		for (Iterator iterator = kitchenTicketList.iterator(); iterator.hasNext();) {
			kitchenTicket = (KitchenTicket) iterator.next();
			// Links each kitchen ticket back to its ticket before its properties are built.
			kitchenTicket.setParentTicket(ticket);
			Map parametersMap = ReceiptPrintService.populateKitchenTicketProperties(kitchenTicket, "", "", true);
			ITextPrinter textPrinter = ITextPrinter.create();
			textPrinter.createReport(null, parametersMap, new KitchenTicketDataSource(kitchenTicket));
			textPrinter.rendererReport(reportPanel);
			return;
		}
	}

	private void doPrint(String deviceName, Map<String, Object> properties, Ticket ticket, AbstractReportDataSource dataSource) throws Exception {
		doPrint(deviceName, properties, ticket, null, dataSource);
	}

	private void doPrint(String deviceName, Map<String, Object> properties, Ticket ticket, PosTransaction transaction, AbstractReportDataSource dataSource) throws Exception {
		// Must run first, because the separators, getText padding and wrapLine below all read the
		// widths it sets.
		calculateTextLength(properties);

		PrinterService ps = createPrintService(deviceName, properties);

		addBoldText(ps, properties, "headerLine1", Commands.TXT_ALIGN_CT);

		addText(ps, properties, "ticketHeader", Commands.TXT_ALIGN_CT);

		br(ps);
		addText(ps, properties, "additionalOrderInfo", Commands.TXT_ALIGN_LT);

		// Kitchen tickets use a left-aligned separator, and customer receipts a right-aligned one.
		if (dataSource instanceof KitchenTicketDataSource) {
			addSeparatorLeftAlign(ps);
		}
		else {
			addSeparatorRightAlign(ps);
		}

		Store store = DataProvider.get().getStore();

		List rows = dataSource.getRows();

		if (rows != null) {
			if (dataSource instanceof TicketDataSource) {
				TicketDataSource ticketDataSource = (TicketDataSource) dataSource;
				for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
					ITicketItem ticketItem = (ITicketItem) iterator.next();
					// Rows with no display name produce no output at all, not even a blank line.
					if (StringUtils.isEmpty(ticketItem.getNameDisplay())) {
						continue;
					}

					String colorCode = ticketDataSource.getColorCode(store, ticketItem);
					renderTextColor(ps, colorCode);

					// getText pads but never truncates. A name longer than colLeftFieldLength
					// stays long, and the length check further down detects that.
					String itemName = getText(ticketItem.getNameDisplay(), "left", colLeftFieldLength); //$NON-NLS-1$
					String item = itemName;

					String subTotalAmountDisplay = ticketItem.getSubTotalAmountDisplay();

					if (StringUtils.isNotEmpty(subTotalAmountDisplay)) {
						if (ticketItem instanceof ComboTicketItem) {
							// A combo name with embedded newlines prints its first line with the
							// subtotal, then each further line with a blank amount column. The
							// continue skips the shared print at the end of the loop.
							int index = itemName.indexOf("\n");
							if (index != -1) {
								String beforeLine = itemName.substring(0, index);
								String wrapLine = wrapLine(getText(beforeLine, "left", colLeftFieldLength), colLeftFieldLength, subTotalAmountDisplay);
								ps.printRight(wrapLine);
								br(ps);
								String substring = itemName.substring(index);
								// The substring starts at the newline, so the split yields a
								// leading empty element, which the isBlank check skips.
								String[] lines = substring.split("\n");
								if (lines.length > 0) {
									for (String tempItemName : lines) {
										if (StringUtils.isBlank(tempItemName)) {
											continue;
										}
										wrapLine = wrapLine(getText(tempItemName, "left", colLeftFieldLength), colLeftFieldLength, " ");
										ps.printRight(wrapLine);
										br(ps);
									}
								}

								continue;
							}
						}
						// With 29 columns, a 35-character name goes through wrapLine, which splits
						// it on spaces and puts the amount on the first line only.
						if (itemName.length() > colLeftFieldLength) {
							item = wrapLine(itemName, colLeftFieldLength, subTotalAmountDisplay);
						}
						else {
							// For example, "Coffee" padded to 29 plus "$3.50" right-aligned in 13
							// gives one 42-character line.
							item += getText(subTotalAmountDisplay, "right", COL_RIGHT_FIELD_LENGTH);
						}
					}
					else {
						// Thirteen spaces keep the line at full width when there is no amount.
						item += getText(" ", "right", COL_RIGHT_FIELD_LENGTH);
					}
					ps.printRight(item);
					br(ps);
				}
			}
			else if (dataSource instanceof KitchenTicketDataSource) {
				KitchenTicketDataSource kitchenTicketDataSource = (KitchenTicketDataSource) dataSource;
				// Counts printed rows, so a separator appears between menu items but never before
				// the first.
				int i = 0;
				for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
					KitchenTicketItem ticketItem = (KitchenTicketItem) iterator.next();
					if (StringUtils.isEmpty(ticketItem.getMenuItemNameDisplay())) {
						continue;
					}

					// Modifiers and cooking instructions get no separator, so they stay grouped
					// under their item.
					if (!ticketItem.isModifierItem() && !ticketItem.isCookingInstruction()) {
						if (i > 0) {
							ps.write(Commands.TXT_NORMAL);
							addSeparatorLeftAlign(ps);
						}
					}

					// Sends the ESC ! print-mode command before every kitchen row. TXT_NORMAL is
					// written before each separator and after the loop to leave that mode.
					ps.write(new byte[] { 0x1b, 0x21, (byte) (0x02 | 0x04 | 0x10) });
					String colorCode = kitchenTicketDataSource.getColorCode(ticketItem, ticketItem.getKitchenTicket().getOrderTypeId());
					renderTextColor(ps, colorCode);

					ps.printLeft(ticketItem.getMenuItemNameDisplay());
					ps.lineBreak();
					i++;
				}
				ps.write(Commands.TXT_NORMAL);
				addSeparatorLeftAlign(ps);
			}
		}

		// Item rows may have switched to red or another mode, so the totals start from black
		// normal text.
		ps.setTextColor(Commands.COLOR_BLACK);
		ps.setTextNormal();

		if (dataSource instanceof TicketDataSource) {
			addSeparatorRightAlign(ps);

			// Passing false prints the row even when the value is missing. A missing value or
			// label then prints as the text "null".
			addRow(ps, properties, "totalText", "grandSubtotal", false);

			addRow(ps, properties, "discountText", "discountAmount");

			// A missing flag becomes the string "null", which parses as false.
			boolean isShowTaxBreakdown = Boolean.parseBoolean(String.valueOf(properties.get("isShowTaxBreakdown")));

			if (!isShowTaxBreakdown) {
				addRow(ps, properties, "taxText", "taxAmount");
			}
			else {
				// The breakdown is built with the same column widths and stored back into the map,
				// so the addText call below prints it like any other field.
				properties.put("taxBreakdownText", ReceiptPrintService.getTaxBreakdown(ticket, colLeftFieldLength, COL_RIGHT_FIELD_LENGTH, true, store));
				addText(ps, properties, "taxBreakdownText", Commands.TXT_ALIGN_RT);
			}

			addRow(ps, properties, "serviceChargeText", "serviceCharge");

			addRow(ps, properties, "deliveryChargeText", "deliveryCharge");

			addSeparatorRightAlign(ps);

			addRow(ps, properties, "netAmountText", "netAmount", false);

			addRow(ps, properties, "paidAmountText", "paidAmount", false);

			addRow(ps, properties, "refundAmountText", "refundAmount");

			addRow(ps, properties, "tenderAmountText", "tenderAmount");

			addRow(ps, properties, "dueAmountText", "dueAmount", false);

			// A change row is only printed when a tender amount was given.
			if (properties.get("tenderAmount") != null) {
				addRow(ps, properties, "changeAmountText", "changedAmount");
			}

			addRow(ps, properties, "tipsText", "tipAmount");
			if (properties.get("showTips") != null) {
				br(ps);
				addText(ps, properties, "showTips", Commands.TXT_ALIGN_CT);
			}

			addRow(ps, properties, "feeAmountText", "feeAmount");

			// With multi-currency on, a single transaction's breakdown replaces
			// additionalProperties. Without a transaction, the breakdown covers all of the
			// ticket's transactions. A null result keeps whatever value the map already had.
			if (Application.getInstance().getTerminal().isEnableMultiCurrency()) {
				if (transaction != null) {
					Set<PosTransaction> transactions = new HashSet<>();
					transactions.add(transaction);
					StringBuilder multiCurrencyBreakdownCashBack = ReceiptPrintService.buildAllMultiCurrency(ticket, transactions, true);
					if (multiCurrencyBreakdownCashBack != null) {
						properties.put("additionalProperties", multiCurrencyBreakdownCashBack.toString());
					}
				}
				else {
					StringBuilder multiCurrencyTotalAmount = ReceiptPrintService.buildAllMultiCurrency(ticket, ticket.getTransactions(), true);
					if (multiCurrencyTotalAmount != null) {
						properties.put("additionalProperties", multiCurrencyTotalAmount.toString());
					}
				}
			}

			addText(ps, properties, "additionalProperties", Commands.TXT_ALIGN_RT);
			
			// The payment lines are rebuilt only when the caller already put a non-null value
			// under this key. Otherwise addText finds nothing and prints nothing.
			if(properties.get("additionalPaymentProperties") != null) {
				properties.put("additionalPaymentProperties", ReceiptPrintService.buildPayments(ticket, true));
			}
			
			addText(ps, properties, "additionalPaymentProperties", Commands.TXT_ALIGN_RT);

			boolean cardPayment = Boolean.parseBoolean(String.valueOf(properties.get("cardPayment")));
			// The tip and signature lines need both a card payment and the showTipsBlock flag.
			boolean showTipsSection = cardPayment && Boolean.parseBoolean(String.valueOf(properties.get("showTipsBlock")));
			if (showTipsSection) {
				addTextWithUnderline(ps, getText(Messages.getString("EscPosPrintService.4"), "left", colLeftFieldLength));
				addTextWithUnderline(ps, getText(Messages.getString("EscPosPrintService.5"), "left", colLeftFieldLength));
				addTextWithUnderline(ps, getText(Messages.getString("EscPosPrintService.6"), "left", colLeftFieldLength));
			}
			if (cardPayment) {
				addText(ps, properties, "approvalCode", Commands.TXT_ALIGN_LT);
			}
			addText(ps, properties, "bottomMessage", Commands.TXT_ALIGN_LT);

			br(ps);

			addText(ps, properties, "copyType", Commands.TXT_ALIGN_CT);
			addText(ps, properties, "footerMessage", Commands.TXT_ALIGN_CT);
		}
		else {
			// Kitchen tickets end with the printer name and messages instead of totals.
			addText(ps, properties, "printerName", Commands.TXT_ALIGN_LT);
			addText(ps, properties, "bottomMessage", Commands.TXT_ALIGN_LT);
			addText(ps, properties, "footerMessage", Commands.TXT_ALIGN_CT);
		}

		// Feeds three lines before close cuts the paper.
		ps.lineBreak(3);
		close(ps);
	}

	public PrinterService createPrintService(String deviceName, Map<String, Object> properties) {

		// valueOf turns a missing type into "", so an unset printerType falls through to the AWT
		// printer named by deviceName.
		String printerType = valueOf(properties.get("printerType"));

		PrinterService ps = null;
		if (printerType.equals(PrinterType.NETWORK.getName())) {
			ps = new PrinterService(getNetworkPrinter(properties));
		}
		else if (printerType.equals(PrinterType.SERIAL.getName())) {
			ps = new PrinterService(new SerialPortPrinter(String.valueOf(properties.get("serialPort"))));
		}
		else {
			ps = new PrinterService(new AwtReceiptPrinter(deviceName));
		}
		// The service is opened and initialised here. Callers must finish with close, which also
		// cuts the paper.
		ps.open();
		ps.init();
		return ps;
	}

	public static NetworkPrinter getNetworkPrinter(Map props) {
		// A missing address becomes an empty string.
		String ip = valueOf(props.get("ipAddress"));
		int port = POSUtil.parseInteger(String.valueOf(props.get("ipPort")));
		return new NetworkPrinter(ip, port);
	}

	public void close(PrinterService ps) throws Exception {
		// Cuts the paper before the connection is closed.
		ps.cutFull();
		ps.close();
	}

	private void renderTextColor(PrinterService ps, String colorCode) {
		// Only the RED code, compared without case, gives red text. An empty or unknown code gives
		// black.
		if (StringUtils.isEmpty(colorCode)) {
			ps.setTextColor(Commands.COLOR_BLACK);
			return;
		}

		if (colorCode.equalsIgnoreCase(TicketDataSource.RED)) {
			ps.setTextColor(Commands.COLOR_RED);
		}
		else {
			ps.setTextColor(Commands.COLOR_BLACK);
		}
	}

	/**
	 * Greedy word wrap. Words are added while they fit in lineLength, each line is padded to
	 * colLeftFieldLength, and only the first line carries the amount. For example, "Grilled
	 * chicken sandwich with extra cheese" at width 29 gives "Grilled chicken sandwich " plus the
	 * amount, then "with extra cheese " plus 13 spaces.
	 */
	private String wrapLine(String s, int lineLength, String subtotalAmount) {
		String linebreak = "\n";
		if (s.length() == 0) {
			return "";
		}

		if (s.length() <= lineLength) {
			return s + getText(subtotalAmount, "right", COL_RIGHT_FIELD_LENGTH);
		}

		String[] words = s.split(" ");
		StringBuilder allLines = new StringBuilder();
		StringBuilder trimmedLine = new StringBuilder();

		for (String word : words) {
			// The + 1 accounts for the trailing space appended after each word. A single word
			// longer than the width still ends up on its own unbroken line.
			if (trimmedLine.length() + 1 + word.length() <= lineLength) {
				trimmedLine.append(word).append(" ");
			}
			else {
				allLines.append(getText(trimmedLine.toString(), "left", colLeftFieldLength) + getText(subtotalAmount, "right", COL_RIGHT_FIELD_LENGTH)).append(linebreak);
				trimmedLine = new StringBuilder();
				trimmedLine.append(word).append(" ");
				// Once the first line is emitted, the amount column is blank for the lines that
				// follow.
				subtotalAmount = " ";
			}
		}
		if (trimmedLine.length() > 0) {
			allLines.append(getText(trimmedLine.toString(), "left", colLeftFieldLength) + getText(subtotalAmount, "right", COL_RIGHT_FIELD_LENGTH));
		}

		return allLines.toString();
	}

	private void calculateTextLength(Map<String, Object> properties) {
		totalCharLength = POSUtil.getInteger(properties.get("textLength"));
		if (totalCharLength <= 0) {
			// A zero or negative textLength falls back to 42 columns, which leaves 29 for item
			// text.
			totalCharLength = 42;
		}
		colLeftFieldLength = totalCharLength - COL_RIGHT_FIELD_LENGTH;
	}

	private void br(PrinterService ps) {
		ps.lineBreak();
	}

	private void addImage(Map<String, Object> properties, PrinterService ps) {
		// Expects an AWT Image under this key. The logo is converted to black and white before
		// printing, and a failure is only logged.
		Image image = (Image) properties.get("storeLogoIcon");
		if (image != null) {
			try {
				ps.printImage(POSUtil.convertBlackAndWhiteImage(image));
			} catch (Exception e) {
				PosLog.error(ReceiptPrintService.class, e);
			}
		}
	}

	private void addBarcode(Map<String, Object> properties, PrinterService ps) {
		Object barcode = properties.get(ReceiptParam.BARCODE.getParamName());
		if (barcode != null) {
			// Barcode failures are logged and the rest of the receipt still prints.
			try {
				ps.printBarcode(barcode.toString(), "CODE128", 255, 2, "OFF", "A");
			} catch (Exception e) {
				PosLog.error(ReceiptPrintService.class, e);
			}
		}
	}

	private void addRow(PrinterService ps, Map<String, Object> properties, String label, String field) {
		addRow(ps, properties, label, field, true);
	}

	/**
	 * When checkIfValueIsNull is true, rows whose value is null, the string "null" or "0.00" are
	 * skipped. The label is not padded, so only the amount column has a fixed width.
	 */
	private void addRow(PrinterService ps, Map<String, Object> properties, String label, String field, boolean checkIfValueIsNull) {
		Object value = properties.get(field);
		if (checkIfValueIsNull) {
			if (value == null || value.equals("null") || value.equals("0.00")) {
				return;
			}
		}
		ps.printRight(properties.get(label) + getText(String.valueOf(properties.get(field)), "right", COL_RIGHT_FIELD_LENGTH));
		br(ps);
	}

	/**
	 * Pads with spaces but never truncates. Text already wider than width comes back unchanged,
	 * and an unknown align returns null. For center, each pass adds one space on each side, so
	 * "ab" at width 7 gets two passes and becomes 6 characters.
	 */
	public String getText(String txt, String align, int width) {
		if (txt == null)
			txt = "";
		if (align.equals("center")) {
			int space = (width - txt.length()) / 2;
			for (int i = 1; i <= space; i++) {
				txt = " " + txt + " ";
			}
			return txt;
		}
		else if (align.equals("right")) {
			int space = (width - txt.length());
			for (int i = 1; i <= space; i++) {
				txt = " " + txt;
			}
			return txt;
		}
		else if (align.equals("left")) {
			int space = (width - txt.length());
			for (int i = 1; i <= space; i++) {
				txt = txt + " ";
			}
			return txt;
		}
		return null;
	}

	/**
	 * The separator is as wide as the whole line.
	 */
	private void addSeparatorRightAlign(PrinterService ps) {
		String sep = "";
		for (int i = 0; i < totalCharLength; i++) {
			sep += "-";
		}
		ps.printLn(Commands.TXT_ALIGN_RT, sep);
	}

	private void addSeparatorLeftAlign(PrinterService ps) {
		String sep = "";
		for (int i = 0; i < totalCharLength; i++) {
			sep += "-";
		}
		ps.printLn(Commands.TXT_ALIGN_LT, sep);
	}

	public void addBoldText(PrinterService ps, Map<String, Object> properties, String field, byte[] align) {
		// Bold is switched on around the text and off afterwards, followed by a line break.
		ps.setTextTypeBold();
		addText(ps, properties, field, align, true);
		ps.setTextTypeNormal();
		br(ps);
	}

	public void addText(PrinterService ps, Map<String, Object> properties, String field, byte[] align) {
		addText(ps, properties, field, align, false);
	}

	public void addText(PrinterService ps, Map<String, Object> properties, String field, byte[] align, boolean bold) {
		// A missing key gives the string "null", which is treated as empty.
		String text = String.valueOf(properties.get(field));
		if (StringUtils.isEmpty(text) || text.equals("null")) {
			return;
		}

		// filter out html tag
		if (text.contains("<strike>")) {
			// Only this exact opening sequence is replaced with the localized message. The
			// remaining tags are stripped later.
			text = text.replaceAll("<div><span><strike>", Messages.getString("EscPosPrintService.25"));
		}

		// Each <br>-separated segment is printed on its own line, and an empty segment becomes a
		// blank line.
		String[] splitTexts = text.split("<br>");
		if (splitTexts.length > 0) {
			for (int i = 0; i < splitTexts.length; i++) {
				String s = splitTexts[i];
				if (StringUtils.isEmpty(s)) {
					ps.print("\n");
				}
				else {
					// A segment containing a store logo tag prints only the logo image, and its
					// other text is dropped.
					if (s.contains("<storeLogo")) {
						addImage(properties, ps);
					}
					else if (s.contains("<barcode>")) {
						// The barcode segment's text is printed without a newline, directly
						// followed by the barcode.
						addText(ps, align, bold, s, false);
						addBarcode(properties, ps);
					}
					else {
						addText(ps, align, bold, s);
					}
				}
			}
		}

	}

	private void addText(PrinterService ps, byte[] align, boolean bold, String s) {
		addText(ps, align, bold, s, true);
	}

	private void addText(PrinterService ps, byte[] align, boolean bold, String s, boolean withNewLine) {
		// Bold comes from a <b> tag or the bold flag. Normal text is restored here only if the
		// segment contains </b>.
		if (s.contains("<b>")) {
			ps.setTextTypeBold();
		}
		else if (bold) {
			ps.setTextTypeBold();
		}

		// Strips every tag, any stray "</" and "&nbsp;", so only plain text reaches the printer.
		String displayText = s.replaceAll("<.*?>", "").replaceAll("</", "").replaceAll("&nbsp;", " ");
		if (StringUtils.isBlank(displayText)) {
			return;
		}
		if (withNewLine) {
			ps.printLn(align, displayText);
		}
		else {
			ps.print(align, displayText);
		}

		if (s.contains("</b>")) {
			ps.setTextTypeNormal();
		}
	}

	/**
	 * Blank lines surround the underlined, right-aligned line, which gives space for a handwritten
	 * entry.
	 */
	private void addTextWithUnderline(PrinterService ps, String s) {
		br(ps);
		
		ps.setTextTypeUnderline();
		ps.printLn(Commands.TXT_ALIGN_RT, s);
		ps.setTextTypeNormal();
		
		br(ps);
	}

	/**
	 * Appends i single-space paragraphs to an iText document. Zero or a negative i adds none.
	 */
	public void addLine(Document document, int i) throws DocumentException {
		for (int j = 0; j < i; j++) {
			document.add(new Paragraph(" "));
		}
	}

	@Override
	public void testPrinter(HashMap<String, Object> map, String deviceName) throws Exception {
		// Prints the title in bold and the data in plain text, then cuts. No column widths are
		// needed, because addText does not read them.
		PrinterService pService = createPrintService(deviceName, map);
		addBoldText(pService, map, "title", Commands.TXT_ALIGN_CT);

		addText(pService, map, "data", Commands.TXT_ALIGN_LT);
		close(pService);
	}

	/**
	 * Maps null to an empty string, so the equals checks on printer settings never meet null.
	 */
	public static String valueOf(Object object) {
		if (object == null) {
			return "";
		}
		return object.toString();
	}

}
