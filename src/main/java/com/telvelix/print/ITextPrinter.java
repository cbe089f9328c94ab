package com.telvelix.print;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.telvelix.model.ITicketItem;
import com.telvelix.model.KitchenTicketItem;
import com.telvelix.model.Store;
import com.telvelix.model.util.DataProvider;
import com.telvelix.report.AbstractReportDataSource;
import com.telvelix.report.KitchenTicketDataSource;
import com.telvelix.report.TicketDataSource;

/**
 * Lays a receipt or kitchen ticket out as text in a panel, in the order and with the rules of the
 * printed one: the header, the rows (items with their amounts right-aligned, or kitchen lines with
 * a separator between main items), the total rows (a row whose value is missing or 0.00 left out,
 * except subtotal, total, paid and due) and the footer. The fields are HTML fragments.
 */
public class ITextPrinter {
	/**
	 * The table width is a fixed pixel value. Unlike the printed receipt, the panel layout ignores
	 * textLength.
	 */
	private static final int WIDTH = 320;
	/** Label and value fields of the total rows; "!" marks a row shown whatever its value. */
	private static final String[] TOTAL_ROWS = { "totalText grandSubtotal !", "discountText discountAmount", "taxText taxAmount", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"serviceChargeText serviceCharge", "deliveryChargeText deliveryCharge", "-", "netAmountText netAmount !", "paidAmountText paidAmount !", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"refundAmountText refundAmount", "tenderAmountText tenderAmount", "dueAmountText dueAmount !", "changeAmountText changedAmount", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"tipsText tipAmount", "feeAmountText feeAmount" }; //$NON-NLS-1$ //$NON-NLS-2$
	private final JEditorPane pane = new JEditorPane();

	public static ITextPrinter create() {
		return new ITextPrinter();
	}

	/**
	 * Lays the report out; the name is given to the component that shows it.
	 */
	public void createReport(String reportName, Map params, AbstractReportDataSource dataSource) {
		// Every line is a table row, so labels and amounts sit in two cells without space padding.
		StringBuilder html = new StringBuilder("<html><body style='font-family:monospaced; font-size:11pt'><table width=" + WIDTH + " cellspacing=0 cellpadding=1>"); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing headerLine1 leaves only "<b></b>", which line() drops because it checks the
		// text with tags removed.
		line(html, "center", "<b>" + field(params, "headerLine1") + "</b>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		line(html, "center", field(params, "ticketHeader")); //$NON-NLS-1$ //$NON-NLS-2$
		line(html, "left", field(params, "additionalOrderInfo")); //$NON-NLS-1$ //$NON-NLS-2$
		separator(html);
		List rows = dataSource.getRows();
		// Any other data source goes to the kitchen branch, and its rows are cast to
		// KitchenTicketItem.
		if (dataSource instanceof TicketDataSource) {
			Store store = DataProvider.get().getStore();
			for (Object row : rows) {
				ITicketItem item = (ITicketItem) row;
				if (StringUtils.isNotEmpty(item.getNameDisplay())) {
					String color = ((TicketDataSource) dataSource).getColorCode(store, item);
					// The name is escaped through text(), while the amount is inserted as given.
					row(html, colored(color, text(item.getNameDisplay())), colored(color, item.getSubTotalAmountDisplay()));
				}
			}
			separator(html);
			for (String totalRow : TOTAL_ROWS) {
				String[] fields = totalRow.split(" "); //$NON-NLS-1$
				// fields[1] is the value key. A one-element entry ("-") is the separator marker.
				Object value = fields.length > 1 ? params.get(fields[1]) : null;
				if (fields.length == 1) {
					separator(html);
				}
				else if (fields.length == 3 || !(value == null || value.equals("null") || value.equals("0.00"))) { //$NON-NLS-1$ //$NON-NLS-2$
					row(html, field(params, fields[0]), String.valueOf(value));
				}
			}
			// Nothing here builds tax breakdown, multi-currency or payment text, so only values
			// already in params are shown.
			line(html, "right", field(params, "additionalProperties")); //$NON-NLS-1$ //$NON-NLS-2$
			line(html, "right", field(params, "additionalPaymentProperties")); //$NON-NLS-1$ //$NON-NLS-2$
			// Shown whenever present, with no card-payment check.
			line(html, "left", field(params, "approvalCode")); //$NON-NLS-1$ //$NON-NLS-2$
			line(html, "left", field(params, "bottomMessage")); //$NON-NLS-1$ //$NON-NLS-2$
			line(html, "center", field(params, "copyType")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			boolean first = true;
			// first turns false after any row, a modifier included, which matches how the printed
			// ticket counts rows. Rows with empty names are not skipped here.
			for (Object row : rows) {
				KitchenTicketItem item = (KitchenTicketItem) row;
				boolean mainItem = !item.isModifierItem() && !item.isCookingInstruction();
				if (mainItem && !first) {
					separator(html);
				}
				first = false;
				String color = ((KitchenTicketDataSource) dataSource).getColorCode(item, item.getKitchenTicket().getOrderTypeId());
				String name = colored(color, text(item.getMenuItemNameDisplay()));
				// Main items are bold and one size larger, in place of the enlarged printed style.
				line(html, "left", mainItem ? "<b><font size=+1>" + name + "</font></b>" : name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			separator(html);
			line(html, "left", field(params, "printerName")); //$NON-NLS-1$ //$NON-NLS-2$
			line(html, "left", field(params, "bottomMessage")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		line(html, "center", field(params, "footerMessage")); //$NON-NLS-1$ //$NON-NLS-2$
		// The content type is set before setText so the string is parsed as HTML.
		pane.setContentType("text/html"); //$NON-NLS-1$
		pane.setEditable(false);
		pane.setName(reportName);
		pane.setText(html.append("</table></body></html>").toString()); //$NON-NLS-1$
	}

	/**
	 * Shows the laid-out report as the panel's only content.
	 */
	public void rendererReport(JPanel reportPanel) {
		// Clears whatever the panel held, so each call replaces the previous report.
		reportPanel.removeAll();
		reportPanel.setLayout(new BorderLayout());
		reportPanel.add(pane, BorderLayout.CENTER);
		reportPanel.revalidate();
		reportPanel.repaint();
	}

	private static String field(Map params, String name) {
		Object value = params.get(name);
		// Missing values become "", whereas String.valueOf in EscPosPrintService yields "null".
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	/**
	 * Plain text as HTML, keeping its line breaks and indents.
	 */
	private static String text(String plain) {
		// Each pair of spaces becomes two non-breaking spaces so runs keep their width. An odd
		// leftover space stays an ordinary space.
		return StringEscapeUtils.escapeHtml(plain).replace("\n", "<br>").replace("  ", "&nbsp;&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String colored(String color, String html) {
		// A null color leaves the HTML uncolored. The code goes into the attribute unescaped.
		return color == null ? html : "<font color='" + color + "'>" + html + "</font>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void line(StringBuilder html, String align, String content) {
		// Content that is blank after stripping tags adds no row, so empty fields leave no gap.
		if (StringUtils.isNotBlank(content.replaceAll("<.*?>", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
			html.append("<tr><td colspan=2 align=").append(align).append('>').append(content).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void row(StringBuilder html, String label, String amount) {
		// valign=top keeps the amount level with the first line of a multi-line name.
		html.append("<tr><td valign=top>").append(label).append("</td><td align=right valign=top>").append(amount).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void separator(StringBuilder html) {
		html.append("<tr><td colspan=2><hr></td></tr>"); //$NON-NLS-1$
	}
}
