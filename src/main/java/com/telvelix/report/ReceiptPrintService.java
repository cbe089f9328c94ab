package com.telvelix.report;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.telvelix.Messages;
import com.telvelix.model.Currency;
import com.telvelix.model.KitchenTicket;
import com.telvelix.model.Outlet;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Store;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.dao.CurrencyDAO;
import com.telvelix.model.util.DataProvider;
import com.telvelix.model.util.DateUtil;
import com.telvelix.util.NumberUtil;

/**
 * Makes the fields of printed receipts and kitchen tickets. Texts are HTML fragments: lines are
 * separated by "&lt;br&gt;", and amounts are formatted as "0.00". In the padded form a row is laid
 * out in a receipt's two columns (the label left, the amount right).
 */
public class ReceiptPrintService {
	/** Stored property of the shop: the tax's name on receipts ("Tax" when not set). */
	public static final String PROP_TAX_NAME = "receipt.taxName"; //$NON-NLS-1$
	/**
	 * A padded row is 42 characters: a 29-character label and a 13-character amount.
	 */
	private static final int TEXT_LENGTH = 42;
	private static final int AMOUNT_LENGTH = 13;
	private static final String BR = "<br>"; //$NON-NLS-1$
	private static final Log logger = LogFactory.getLog(ReceiptPrintService.class);

	/**
	 * Cash back given in one currency while settling.
	 */
	public static class PaymentByCurrency {
		public Currency currency;
		public double cashBackAmount;

		public PaymentByCurrency(Currency currency, double cashBackAmount) {
			this.currency = currency;
			this.cashBackAmount = cashBackAmount;
		}
	}

	public static Log getLogger() {
		return logger;
	}

	/**
	 * The receipt of a ticket, or of one of its payments when a transaction is given: amounts paid,
	 * tendered, given back, tipped and charged as fees are those of that transaction, or of all the
	 * ticket's transactions that are not voided. The tender and change rows appear only when there
	 * is a payment; the tax is broken down by rate when the items have more than one.
	 */
	public static HashMap populateTicketProperties(Ticket ticket, TicketPrintProperties printProperties, PosTransaction transaction) {
		HashMap map = new HashMap();
		Store store = DataProvider.get().getStore();
		if (printProperties.isShowHeader()) {
			// With no store the key is still set, to null.
			map.put("headerLine1", store == null ? null : store.getName()); //$NON-NLS-1$
		}
		List<String> header = new ArrayList<>();
		// The outlet lines come only with the header, but the receipt title below is added either
		// way.
		Outlet outlet = printProperties.isShowHeader() ? DataProvider.get().getOutlet() : null;
		if (outlet != null) {
			header.add(outlet.getAddressLine1());
			header.add(outlet.getAddressLine2());
			header.add(outlet.getTelephone());
		}
		header.add(printProperties.getReceiptTitle());
		// join drops null and blank lines, so missing address parts leave no empty lines.
		map.put("ticketHeader", join(header)); //$NON-NLS-1$

		// orderInfo returns a new list, so the instructions can be appended to it.
		List<String> orderInfo = orderInfo(ticket);
		if (printProperties.isPrintCookingInstructions()) {
			for (TicketItem item : ticket.getTicketItems()) {
				for (String instruction : item.getCookingInstructions()) {
					orderInfo.add(MessageFormat.format(Messages.getString("ReceiptPrintService.27"), item.getName(), instruction)); //$NON-NLS-1$
				}
			}
		}
		map.put("additionalOrderInfo", join(orderInfo)); //$NON-NLS-1$

		// A given transaction is used as is, voided or not; otherwise only unvoided payments are
		// used, oldest first.
		List<PosTransaction> transactions = transaction != null ? List.of(transaction) : payments(ticket);
		double refund = 0, tender = 0, change = 0, tips = 0, fee = 0;
		List<String> approvalCodes = new ArrayList<>();
		boolean card = false;
		for (PosTransaction payment : transactions) {
			// Refunds add only to the refund total, never to tender, change, tips or fees.
			if (payment instanceof RefundTransaction) {
				refund += payment.getAmount();
				continue;
			}
			tender += payment.getTenderAmount();
			change += payment.getChangeAmount();
			tips += payment.getTipsAmount();
			fee += payment.getFeeAmount();
			if (payment.isCard()) {
				card = true;
				// A card payment without an auth code adds null, which join drops.
				approvalCodes.add(payment.getCardAuthCode());
			}
		}
		putAmount(map, "totalText", "ReceiptPrintService.0", "grandSubtotal", ticket.getSubtotalAmountWithoutItemDiscount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "discountText", "ReceiptPrintService.1", "discountAmount", ticket.getDiscountAmount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "taxText", "ReceiptPrintService.2", "taxAmount", ticket.getTaxAmount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With one rate there is no breakdown; the tax row already holds that amount.
		map.put("isShowTaxBreakdown", taxByRate(ticket).size() > 1); //$NON-NLS-1$
		putAmount(map, "serviceChargeText", "ReceiptPrintService.4", "serviceCharge", ticket.getServiceCharge()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "deliveryChargeText", "ReceiptPrintService.6", "deliveryCharge", ticket.getDeliveryCharge()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "netAmountText", "ReceiptPrintService.7", "netAmount", ticket.getTotalAmount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A single payment's receipt shows that payment's amount; otherwise the amount the ticket
		// keeps after refunds.
		putAmount(map, "paidAmountText", "ReceiptPrintService.8", "paidAmount", transaction != null ? transaction.getAmount() : ticket.getPaidAmountAfterRefund()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "refundAmountText", "ReceiptPrintService.9", "refundAmount", refund); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "dueAmountText", "ReceiptPrintService.11", "dueAmount", ticket.getDueAmount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "tipsText", "ReceiptPrintService.13", "tipAmount", tips); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		putAmount(map, "feeAmountText", "ReceiptPrintService.14", "feeAmount", fee); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Tender and change rows need at least one transaction that is not a refund, so a
		// refund-only slip has neither.
		if (transactions.size() > refundCount(transactions)) {
			putAmount(map, "tenderAmountText", "ReceiptPrintService.10", "tenderAmount", tender); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			putAmount(map, "changeAmountText", "ReceiptPrintService.12", "changedAmount", change); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The list of payments is only for a whole-ticket receipt paid in more than one
		// transaction.
		if (transaction == null && transactions.size() > 1) {
			map.put("additionalPaymentProperties", buildPayments(ticket, false)); //$NON-NLS-1$
		}
		map.put("cardPayment", card); //$NON-NLS-1$
		// A card slip without a tip gets the tip and signature lines to be filled in by hand.
		map.put("showTipsBlock", card && NumberUtil.isZero(tips)); //$NON-NLS-1$
		String approvalCode = join(approvalCodes);
		if (StringUtils.isNotEmpty(approvalCode)) {
			map.put("approvalCode", MessageFormat.format(Messages.getString("ReceiptPrintService.19"), approvalCode)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A voided ticket's message takes the place of the refund message.
		if (ticket.isVoided()) {
			map.put("bottomMessage", Messages.getString("ReceiptPrintService.20")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (refund > 0) {
			map.put("bottomMessage", Messages.getString("ReceiptPrintService.21")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (printProperties.isShowFooter()) {
			map.put("footerMessage", Messages.getString("ReceiptPrintService.22")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return map;
	}

	/**
	 * The fields of a kitchen ticket: the shop's name when asked for, the title (a void title for
	 * voided items) with the kitchen station, the order's details, the printer's name and a message.
	 */
	public static Map populateKitchenTicketProperties(KitchenTicket kitchenTicket, String printerName, String bottomMessage, boolean showStoreName) {
		Map<String, Object> map = new HashMap<>();
		Store store = DataProvider.get().getStore();
		if (showStoreName && store != null) {
			map.put("headerLine1", store.getName()); //$NON-NLS-1$
		}
		// List.of rejects null elements, hence the empty string for a missing category.
		map.put("ticketHeader", join(List.of(Messages.getString(kitchenTicket.isVoided() ? "ReceiptPrintService.24" : "ReceiptPrintService.23"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				StringUtils.defaultString(kitchenTicket.getCategoryName()))));
		map.put("additionalOrderInfo", join(orderInfo(kitchenTicket.getParentTicket()))); //$NON-NLS-1$
		map.put("printerName", printerName); //$NON-NLS-1$
		map.put("bottomMessage", bottomMessage); //$NON-NLS-1$
		return map;
	}

	/**
	 * A row for each tax rate of the items that are not voided: the tax's name and rate, and the
	 * rate applied to those items' subtotal.
	 */
	public static String getTaxBreakdown(Ticket ticket, int labelLength, int amountLength, boolean padded, Store store) {
		// Without a stored tax name, the text of the tax row's label is used.
		String taxName = StringUtils.defaultIfEmpty(store == null ? null : store.getProperty(PROP_TAX_NAME), Messages.getString("ReceiptPrintService.2")); //$NON-NLS-1$
		List<String> rows = new ArrayList<>();
		// Rates come in ascending order; 7.5 is written "Tax 7.5%", 5.0 "Tax 5%".
		taxByRate(ticket).forEach((rate, tax) -> rows.add(row(taxName + " " + new DecimalFormat("0.##").format(rate) + "%", tax, padded, labelLength, amountLength))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return join(rows);
	}

	/**
	 * For each currency of the ticket's outlet other than the main one: the ticket's total and the
	 * change given by the transactions, converted at the currency's rate. Null when the outlet has no
	 * other currency.
	 */
	public static StringBuilder buildAllMultiCurrency(Ticket ticket, Set<PosTransaction> transactions, boolean padded) {
		List<Currency> currencies = CurrencyDAO.getInstance().getOtherCurrenciesByOutletId(ticket.getOutletId());
		if (currencies.isEmpty()) {
			return null;
		}
		// Change is summed over the unvoided transactions passed in, not read from the ticket.
		double change = transactions.stream().filter(t -> !t.isVoided()).mapToDouble(PosTransaction::getChangeAmount).sum();
		List<String> rows = new ArrayList<>();
		for (Currency currency : currencies) {
			// Total 100 at exchange rate 0.85 gives 85.00.
			rows.add(row(MessageFormat.format(Messages.getString("ReceiptPrintService.25"), currency.getName()), ticket.getTotalAmount() * currency.getExchangeRate(), padded, TEXT_LENGTH - AMOUNT_LENGTH, AMOUNT_LENGTH)); //$NON-NLS-1$
			// The change row is left out when no change was given.
			if (!NumberUtil.isZero(change)) {
				rows.add(row(MessageFormat.format(Messages.getString("ReceiptPrintService.26"), currency.getName()), change * currency.getExchangeRate(), padded, TEXT_LENGTH - AMOUNT_LENGTH, AMOUNT_LENGTH)); //$NON-NLS-1$
			}
		}
		return new StringBuilder(join(rows));
	}

	/**
	 * A row for each payment of the ticket that is not voided, in payment order: its payment type
	 * and amount (a refund negative).
	 */
	public static String buildPayments(Ticket ticket, boolean padded) {
		List<String> rows = new ArrayList<>();
		for (PosTransaction payment : payments(ticket)) {
			// A refund is shown negative, so the rows add up to the net paid.
			double amount = payment instanceof RefundTransaction ? -payment.getAmount() : payment.getAmount();
			rows.add(row(payment.buildPaymentTypeDisplayName(), amount, padded, TEXT_LENGTH - AMOUNT_LENGTH, AMOUNT_LENGTH));
		}
		return join(rows);
	}

	private static List<PosTransaction> payments(Ticket ticket) {
		// Oldest first; payments without a time go last.
		return ticket.getTransactions().stream().filter(t -> !t.isVoided())
				.sorted(Comparator.comparing(PosTransaction::getTransactionTime, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
	}

	private static long refundCount(Collection<PosTransaction> transactions) {
		return transactions.stream().filter(t -> t instanceof RefundTransaction).count();
	}

	private static Map<Double, Double> taxByRate(Ticket ticket) {
		Map<Double, Double> taxByRate = new TreeMap<>();
		for (TicketItem item : ticket.getTicketItems()) {
			if (!item.isVoided() && item.getTaxRate() > 0) {
				// Tax is subtotal times rate over 100 (subtotal 200 at 5 gives 10); items of the
				// same rate add into one row, and items without a rate are left out.
				taxByRate.merge(item.getTaxRate(), item.getSubtotalAmount() * item.getTaxRate() / 100, Double::sum);
			}
		}
		return taxByRate;
	}

	private static List<String> orderInfo(Ticket ticket) {
		List<String> info = new ArrayList<>();
		// The unique id when set, else the id.
		info.add(MessageFormat.format(Messages.getString("ReceiptPrintService.15"), StringUtils.defaultIfEmpty(ticket.getUniqueId(), ticket.getId()))); //$NON-NLS-1$
		info.add(MessageFormat.format(Messages.getString("ReceiptPrintService.16"), DateUtil.formatDateWithTime(ticket.getCreateDate()))); //$NON-NLS-1$
		if (ticket.getOwner() != null) {
			info.add(MessageFormat.format(Messages.getString("ReceiptPrintService.17"), ticket.getOwner().getFullName())); //$NON-NLS-1$
		}
		if (ticket.getCustomer() != null) {
			info.add(MessageFormat.format(Messages.getString("ReceiptPrintService.18"), ticket.getCustomer().getName())); //$NON-NLS-1$
		}
		return info;
	}

	private static void putAmount(Map map, String labelField, String labelKey, String field, double amount) {
		map.put(labelField, Messages.getString(labelKey));
		map.put(field, format(amount));
	}

	private static String row(String label, double amount, boolean padded, int labelLength, int amountLength) {
		// The label is padded to labelLength but never cut, so a longer one pushes the amount
		// right. "Cash" padded to 29 plus "12.50" right-aligned in 13; unpadded, "Cash: 12.50".
		return padded ? StringUtils.rightPad(label, labelLength) + StringUtils.leftPad(format(amount), amountLength) : label + ": " + format(amount); //$NON-NLS-1$
	}

	/**
	 * "0.00" style; adding 0.0 turns a negative zero into zero, so no "-0.00" appears.
	 */
	private static String format(double amount) {
		return NumberUtil.getCurrencyFormatWithoutCurrencySymbol(NumberUtil.round(amount) + 0.0);
	}

	private static String join(List<String> lines) {
		// Null and blank lines are dropped; no lines give "".
		return lines.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(BR));
	}
}
