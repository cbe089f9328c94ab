/*
 * Builds JasperReports invoice prints for a ticket. createJasperPrint turns the ticket's items
 * into a LabTestReportModel table and fills a parameter map from the outlet, store, patient,
 * doctor, payments and totals. It then picks a template by ticket type, paper size and copy label,
 * and fills it. createJasperPrintFromImages reuses the same parameter filling but feeds page
 * images to a single A4 template. Both read the current outlet and store from DataProvider, and
 * both copy an optional preview map in last, so its entries and margin values replace the computed
 * ones.
 */
package com.telvelix.report;

import com.telvelix.POSConstants;
import com.telvelix.model.BloodGroupType;
import com.telvelix.model.Currency;
import com.telvelix.model.Customer;
import com.telvelix.model.Department;
import com.telvelix.model.Doctor;
import com.telvelix.model.ImageResource;
import com.telvelix.model.Outlet;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.ProductType;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Store;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketType;
import com.telvelix.model.User;
import com.telvelix.model.base.BasePosTransaction;
import com.telvelix.model.base.BaseTicketItem;
import com.telvelix.model.dao.CurrencyDAO;
import com.telvelix.model.dao.CustomerDAO;
import com.telvelix.model.dao.DoctorDAO;
import com.telvelix.model.dao.ImageResourceDAO;
import com.telvelix.model.dao.StoreDAO;
import com.telvelix.model.ext.PaperSize;
import com.telvelix.model.util.DataProvider;
import com.telvelix.model.util.DateUtil;
import com.telvelix.util.ImageUtil;
import com.telvelix.util.NumberUtil;
import com.telvelix.util.POSUtil;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;

import pl.allegro.finance.tradukisto.MoneyConverters;

public class LabTestInvoiceUtil {
	/**
	 * Convenience overloads; each passes null for the preview map and/or the copy label and
	 * delegates to the four-argument version.
	 */
	public static JasperPrint createJasperPrint(Ticket ticket) throws JRException {
		return createJasperPrint(ticket, null, null);
	}

	public static JasperPrint createJasperPrint(Ticket ticket, String copyFor) throws JRException {
		return createJasperPrint(ticket, null, copyFor);
	}

	public static JasperPrint createJasperPrint(Ticket ticket, Map<String, Object> mapForPreview) throws JRException {
		return createJasperPrint(ticket, mapForPreview, null);
	}

	/**
	 * Paper size comes from the outlet settings unless a preview map is given. In that case the
	 * map's "paperSize" entry is used, even when absent (null), which then falls to the 58mm
	 * pharmacy template or the non-A5 lab template. Template choice is checked in order: outdoor,
	 * then pharmacy by paper size, then A5 (IPD or lab), then IPD, then the default lab template.
	 */
	public static JasperPrint createJasperPrint(Ticket ticket, Map<String, Object> mapForPreview, String copyFor) throws JRException {
		boolean isPharma = ticket.getTicketType() == TicketType.PHARMA;
		boolean isOutdoor = ticket.getTicketType() == TicketType.OUTDOOR;

		JRTableModelDataSource dataSource = null;
		JasperReport masterReport = null;
		JasperReport head = null;
		LabTestReportModel reportModel = null;

		// The table rows are built before any parameters. createModels reads the outlet's pharmacy
		// paper size itself, not the preview size chosen below.
		reportModel = createModels(ticket);
		HashMap<String, Object> map = new HashMap<>();
		Outlet outlet = DataProvider.get().getOutlet();
		PaperSize paperSize = null;
		if (mapForPreview == null) {
			paperSize = ticket.getTicketType() == TicketType.PHARMA ? outlet.getPharmacyReceiptPaperSize() : outlet.getReceiptPaperSize();
		} else {
			paperSize = (PaperSize) mapForPreview.get("paperSize");
		}

		ReportUtil.populateMedlogicsProperties(map, outlet, paperSize, isOutdoor);
		// The A5 header subreport is used whenever the paper is A5 or the ticket is outdoor,
		// whatever the actual paper size of an outdoor ticket.
		if (paperSize != PaperSize.A5 && !isOutdoor)
			head = ReportUtil.getReport("medlogics_report_customer_header_order_info");
		else
			head = ReportUtil.getReport("medlogics_report_customer_header_order_info_A5");

		map.put("head", head);

		map.put("reportTitle", "Lab test report");
		map.put("isVisibleLabID", !isPharma);

		// Runs after the fixed entries above, so any key it sets with the same name would replace
		// them; the preview map copied in below replaces both.
		populateReportParameter(map, ticket, copyFor);

		// Pharmacy tickets take their own margin settings from the outlet; every other type shares
		// the receipt margins.
		int receiptReportHeaderMargin = isPharma ? outlet.getPharmacyReceiptHeaderMargin() : outlet.getReceiptReportHeaderMargin();
		int receiptReportFooterMargin = isPharma ? outlet.getPharmacyReceiptFooterMargin() : outlet.getReceiptReportFooterMargin();
		if (mapForPreview != null) {
			map.putAll(mapForPreview);
			// The preview map carries margins as strings under these two keys and they are parsed
			// here, replacing the outlet values for every template below.
			receiptReportHeaderMargin = POSUtil.parseInteger((String) mapForPreview.get("receiptHeaderMarginValue"));
			receiptReportFooterMargin = POSUtil.parseInteger((String) mapForPreview.get("receiptFooterMarginValue"));
		}

		if (isOutdoor) {
			// adjustReportHeaderAndFooter takes the footer margin before the header margin; every
			// call in this class keeps that order.
			masterReport = ReportUtil.adjustReportHeaderAndFooter("patient-outdoorTicket-invoice_A5", receiptReportFooterMargin, receiptReportHeaderMargin);
		} else if (isPharma) {
			// Only the A4 and A5 pharmacy templates get margin adjustment; the thermal-roll sizes
			// (80, 72 and the 58mm fallback) are loaded as they are.
			if (paperSize == PaperSize.A4) {
				masterReport = ReportUtil.adjustReportHeaderAndFooter("pharmacy_receipt", receiptReportFooterMargin, receiptReportHeaderMargin);
			} else if (paperSize == PaperSize.A5) {
				masterReport = ReportUtil.adjustReportHeaderAndFooter("pharmacy_receipt_A5", receiptReportFooterMargin, receiptReportHeaderMargin);
			} else if (paperSize == PaperSize.EIGHTY) {
				masterReport = ReportUtil.getReport("pharmacy-recipt-80mm");
			} else if (paperSize == PaperSize.SEVENTY_TWO) {
				masterReport = ReportUtil.getReport("pharmacy-recipt-72mm");
			} else {
				masterReport = ReportUtil.getReport("pharmacy-recipt-58mm");
			}
		} else {
			if (paperSize == PaperSize.A5) {
				if (ticket.getTicketType() == TicketType.IPD) {
					masterReport = ReportUtil.adjustReportHeaderAndFooter("ipd_invoice_receipt_A5", receiptReportFooterMargin, receiptReportHeaderMargin);
				} else {
					masterReport = ReportUtil.adjustReportHeaderAndFooter("lab-test-report_A5", receiptReportFooterMargin, receiptReportHeaderMargin);
					// The lab-copy variant replaces the plain lab template only when the outlet
					// shows sample IDs and the copy label is exactly "Lab copy"; the match is
					// case-sensitive and untrimmed.
					if (outlet.isShowInvoiceSampleId() && "Lab copy".equals(copyFor)) {
						masterReport = ReportUtil.adjustReportHeaderAndFooter("lab-test-labcopy-report_A5", receiptReportFooterMargin, receiptReportHeaderMargin);
					}

				}
			} else if (ticket.getTicketType() == TicketType.IPD) {
				masterReport = ReportUtil.adjustReportHeaderAndFooter("ipd_invoice_receipt", receiptReportFooterMargin, receiptReportHeaderMargin);
			} else {
				masterReport = ReportUtil.adjustReportHeaderAndFooter("lab-test-report", receiptReportFooterMargin, receiptReportHeaderMargin);
				if (outlet.isShowInvoiceSampleId() && "Lab copy".equals(copyFor)) {
					masterReport = ReportUtil.adjustReportHeaderAndFooter("lab-test-labcopy-report", receiptReportFooterMargin, receiptReportHeaderMargin);
				}
			}
		}

		// Rows of the LabTestReportModel become the report's detail band through the table-model
		// data source.
		dataSource = new JRTableModelDataSource(reportModel);

		return JasperFillManager.fillReport(masterReport, map, dataSource);
	}

	/**
	 * Paper size is fixed to A4 here, and only the non-pharmacy receipt margins are read. When
	 * pageImages is null or empty the model keeps its default rows. LabTestReportUtil adds its own
	 * parameters for the ticket items after the invoice parameters.
	 */
	public static JasperPrint createJasperPrintFromImages(Ticket ticket, List<BufferedImage> pageImages, Map<String, Object> mapForPreview, String copyFor) throws JRException {
		JRTableModelDataSource dataSource = null;
		JasperReport masterReport = null;
		HtmlToImageReportModel reportModel = null;

		reportModel = new HtmlToImageReportModel();
		if (pageImages != null && pageImages.size() > 0) {
			reportModel.setRows(pageImages);
		}
		HashMap<String, Object> map = new HashMap<>();
		Outlet outlet = DataProvider.get().getOutlet();
		PaperSize paperSize = PaperSize.A4;

		ReportUtil.populateMedlogicsProperties(map, outlet, paperSize, ticket.getTicketType() == TicketType.OUTDOOR);
		populateReportParameter(map, ticket, copyFor);
		LabTestReportUtil.populateReportParameter(map, ticket.getTicketItems());

		int receiptReportHeaderMargin = outlet.getReceiptReportHeaderMargin();
		int receiptReportFooterMargin = outlet.getReceiptReportFooterMargin();

		if (mapForPreview != null) {
			map.putAll(mapForPreview);
			receiptReportHeaderMargin = POSUtil.parseInteger((String) mapForPreview.get("receiptHeaderMarginValue"));
			receiptReportFooterMargin = POSUtil.parseInteger((String) mapForPreview.get("receiptFooterMarginValue"));
		}

		masterReport = ReportUtil.adjustReportHeaderAndFooter("lab-test-result-html-report", receiptReportFooterMargin, receiptReportHeaderMargin);
		dataSource = new JRTableModelDataSource(reportModel);

		return JasperFillManager.fillReport(masterReport, map, dataSource);
	}

	/**
	 * The string must parse as a BigDecimal or this throws NumberFormatException; the caller
	 * passes a plain non-negative number. WordUtils.capitalize upper-cases the first letter of
	 * each whitespace-separated word of the banking-style wording.
	 */
	public static String getMoneyIntoWords(String input) {
		MoneyConverters converter = MoneyConverters.ENGLISH_BANKING_MONEY_VALUE;
		return WordUtils.capitalize(converter.asWords(new BigDecimal(input)));
	}

	/**
	 * Fills the shared invoice parameters: patient details, doctor and department, referrer, bill
	 * title, QR code, totals, payment lines, amount in words, paid status, order info, pad image
	 * and store logo. The last step returns early when the store has no logo, so it must stay at
	 * the end.
	 */
	private static void populateReportParameter(HashMap<String, Object> map, Ticket ticket, String copyFor) {
		Customer patient = ticket.getCustomer();
		Store store = DataProvider.get().getStore();
		String departmentName = "";
		String doctorId = ticket.getDoctorId();
		if (StringUtils.isNotBlank(doctorId)) {
			// The doctor's department id is resolved through DataProvider; a blank doctor id
			// leaves the department as an empty string.
			String departmentId = DoctorDAO.getInstance().get(doctorId).getDoctorDepartmentId();
			Department department = DataProvider.get().getDepartmentById(departmentId);
			if (department != null) {
				departmentName = department.getName();
			}
		}
		String refName = "";
		String referrerId = ticket.getReferrerId();
		if (StringUtils.isNotBlank(referrerId)) {
			// Referrers are stored as Customer records, so the name comes from CustomerDAO rather
			// than DoctorDAO.
			Customer referrer = CustomerDAO.getInstance().get(referrerId);
			if (referrer != null) {
				refName = referrer.getName();
			}
		}

		boolean isPharma = ticket.getTicketType() == TicketType.PHARMA;
		Outlet outlet = DataProvider.get().getOutlet();
		map.put("visibleReportHeader", isPharma ? outlet.isShowPharmacyReceiptPrintHeader() : outlet.isShowReceiptPrintHeader());

		map.put("visibleLabTestByCategory", outlet.isShowGroupLabTestByCategory());
		map.put("visibleLabTestPathologyRoomNo", outlet.isShowPathologyTestRoomNo());

		boolean isOT = TicketType.OT == ticket.getTicketType();
		String billText = isOT ? "OT Bill" : "Bill";

		// The copy label is trimmed and put in parentheses. Example: an OT ticket that is voided,
		// with copyFor " Lab copy ", gives "Voided OT Bill (Lab copy)"; with no label it gives
		// "Voided OT Bill".
		if (StringUtils.isNoneBlank(copyFor))
			map.put("billCopyName", ticket.isVoided() ? "Voided " + billText + " (" + copyFor.trim() + ")" : "" + billText + " (" + copyFor.trim() + ")");
		else
			map.put("billCopyName", ticket.isVoided() ? "Voided " + billText : billText);

		map.put("visibleOTDate", isOT);
		if (ticket.getOtDate() != null) {
			map.put("otDate", DateUtil.formatAsShortDate(ticket.getOtDate()));
		}

		map.put("barcode", ticket.getId());
		map.put("billNo", ticket.getId());
		map.put("date", DateUtil.simplifyDateAndTime(DateUtil.convertServerTimeToBrowserTime(ticket.getCreateDate()), "dd MMM yy hh:mm a"));
		map.put("labId", store.getUuid());

		boolean isQrCodeVisible = false;
		if (patient != null) {
			map.put("patientId", patient.getId());
			map.put("ptName", patient.getName());
			map.put("phone", patient.getMobileNo());
			map.put("sex", patient.getPatientGender());
			Date dateOfBirth = patient.getDateOfBirth();
			if (dateOfBirth != null) {
				map.put("age", DateUtil.calculateAge(dateOfBirth));
			}
			// A blank blood group is passed on unchanged. A non-blank name that BloodGroupType
			// cannot map becomes an empty string, so raw stored values never reach the report.
			String bloodGroup = patient.getBloodGroup();
			if (StringUtils.isNotBlank(bloodGroup)) {
				BloodGroupType bloodGroupType = BloodGroupType.fromNameString(bloodGroup);
				if (bloodGroupType != null) {
					bloodGroup = bloodGroupType.getDisplayString();
				} else {
					bloodGroup = "";
				}
			}
			map.put("bloodGroup", bloodGroup);
			isQrCodeVisible = true;
		}

		// generate QR Code based on customer id and current store url
		String customerLoginURL = store.getCustomerLoginURL();
		if (StringUtils.isNotEmpty(customerLoginURL)) {
			if (StringUtils.isNotBlank(store.getStoreBaseLink())) {
				// When the login URL is not under the store base link, it is rebuilt from the base
				// link's protocol, host and port plus the login URL's path; its query and fragment
				// are dropped. If either string is not a valid URL, the exception is ignored and
				// the original login URL is kept.
				if (!customerLoginURL.startsWith(store.getStoreBaseLink())) {
					try {
						URL url = new URL(customerLoginURL);
						URL baseUrl = new URL(store.getStoreBaseLink());
						customerLoginURL = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), url.getPath()).toExternalForm();
					} catch (Exception e) {
					}
				}
			}
			// The QR payload is the login URL, a slash, then the ticket's customer id.
			map.put("qrCode", customerLoginURL + "/" + ticket.getCustomerId());
			map.put("qrCodeBottomMsg", "Scan the QR code to access the report");
		} else {
			isQrCodeVisible = false;
		}

		// The visibility flag passed to the report is whether the ticket has any lab item.
		isQrCodeVisible = ticket.hasAnyLabItem();

		map.put("isQrCodeVisible", isQrCodeVisible);

		if (StringUtils.isNotBlank(doctorId)) {
			Doctor doctor = DoctorDAO.getInstance().get(doctorId);
			String doctorName = doctor.getName();
			String designation = doctor.getDoctorDesignation();
			if (StringUtils.isNotBlank(designation)) {
				// The doctor's name is passed through reportLabelWithBoldTag, and the designation,
				// when present, follows after a comma as plain text.
				doctorName = ReportUtil.reportLabelWithBoldTag(doctorName) + ", " + designation;
				map.put("consultant", doctorName);
			} else {
				map.put("consultant", ReportUtil.reportLabelWithBoldTag(doctorName));
			}
		}

		map.put("department", departmentName);
		if (StringUtils.isNotBlank(refName)) {
			map.put("refBy", "Ref by: " + refName);
		}

		Currency mainCurrency = CurrencyDAO.getInstance().getMainCurrencyByOutletId(ticket.getOutletId());

		map.put("colNameOfTest", "<b>Item</b>");
		map.put("colQty", "<b>Quantity</b>");

		// The currency symbol is wrapped in a styled span so the report renders it in that font;
		// the same markup is reused in every payment line below.
		String currencySymbol = "<span style='font-family: Nirmala UI;'>" + mainCurrency.getSymbol() + "</span>";
		map.put("colAmount", "Amount (" + currencySymbol + ")");
		map.put("grandTotal", "Grand total");
		map.put("colBillAmount", "Bill amount:");
		map.put("orderDiscount", "Discount on order:");
		map.put("orderDiscountAmount", NumberUtil.getCurrencyFormat(ticket.getTicketDiscountAmount()));
		map.put("billAmount", NumberUtil.getCurrencyFormat(ticket.getSubtotalAmountWithoutItemDiscount()));
		map.put("colTax", "Tax:");
		map.put("tax", NumberUtil.getCurrencyFormat(ticket.getTaxAmount()));
		map.put("colSpecialDiscount", "Discount:");
		map.put("specialDiscount", NumberUtil.getCurrencyFormat(ticket.getDiscountAmount()));
		map.put("colTotalAmount", "Total Amount:");
		map.put("totalAmount", NumberUtil.getCurrencyFormat(ticket.getTotalAmount()));
		map.put("colAdvanceAmount", "Advance Amount:");
		map.put("advanceAmount", NumberUtil.getCurrencyFormat(ticket.getAdvanceAmount()));

		Double dueAmount = ticket.getDueAmount();
		// Both the label and the value get the createSpan flag only when the due amount is not
		// zero.
		map.put("colDueAmount", ReportUtil.createSpan("Due Amount:", dueAmount != 0));
		map.put("dueAmount", ReportUtil.createSpan(NumberUtil.getCurrencyFormat(dueAmount), dueAmount != 0));

		String serverName = "";

		User owner = ticket.getOwner();
		if (owner != null) {
			serverName = owner.getFullName();
		} else {
			// Without a linked owner, the name is rebuilt from ticket properties. If both are
			// missing it is a single space, which the isNotBlank check for the Server line later
			// rejects.
			serverName += ticket.getProperty("owner.firstname", "") + " " + ticket.getProperty("owner.lastname", "");
		}

		map.put("colBillBy", "Printed: " + DateUtil.simplifyDateAndTime(DateUtil.convertServerTimeToBrowserTime(StoreDAO.getServerTimestamp()), "dd MMM yy hh:mm a") + " by " + serverName); //$NON-NLS-1$

		String payModeDtl = null;
		Set<PosTransaction> transactionList = ticket.getTransactions();

		if (transactionList != null) {
			List<PosTransaction> transactions = new ArrayList<>(transactionList);

			// Payments are listed newest first; transactions with no time go last.
			Comparator<PosTransaction> comparator = Comparator.comparing(BasePosTransaction::getTransactionTime, Comparator.nullsLast(Comparator.reverseOrder()));
			transactions.sort(comparator);

			if (transactions != null && !transactions.isEmpty()) {
				payModeDtl = "<div style='text-align: right;'>";

				for (PosTransaction posTransaction : transactions) {
					StringBuilder sb = new StringBuilder();
					String transactionString = "";

					Double amount = posTransaction.getAmount();
					String nameDisplay = posTransaction.buildPaymentTypeDisplayName();
					String simplifyDateAndTime = DateUtil.simplifyDateAndTime(DateUtil.convertServerTimeToBrowserTime(posTransaction.getTransactionTime()), "dd MMM yy");
					if (posTransaction.isVoided()) {
						simplifyDateAndTime += " (VOIDED)";
					}
					if (posTransaction instanceof RefundTransaction) {
						// Refund amounts are negated so they print as negative. The sign is
						// written separately and the absolute value is formatted, e.g. a refund of
						// 200 prints as "-", the symbol, then 200 formatted.
						amount = -1 * amount;
						nameDisplay = nameDisplay + " " + POSConstants.REFUND_BUTTON_TEXT;
					}

					User user = DataProvider.get().getUserById(posTransaction.getUserId(), posTransaction.getOutletId());

					// Pharmacy lines omit the user name. Other ticket types show the recording
					// user's trimmed first name in parentheses when that user is found.
					if (ticket.getTicketType() == TicketType.PHARMA) {
						sb.append(simplifyDateAndTime);
						sb.append(" ");
						sb.append(nameDisplay);
						sb.append(": ");
						sb.append(amount < 0 ? "-" : "");
						sb.append(currencySymbol);
						sb.append(NumberUtil.getCurrencyFormatWithoutCurrencySymbol((amount < 0 ? (amount * -1) : amount)));
						sb.append("<br>");
					} else {
						sb.append(simplifyDateAndTime);
						sb.append(" ");
						sb.append(nameDisplay);
						if (user != null) {
							sb.append(" (");
							sb.append(user.getFirstName().trim());
							sb.append("): ");
						}
						sb.append(amount < 0 ? "-" : "");
						sb.append(currencySymbol);
						sb.append(NumberUtil.getCurrencyFormatWithoutCurrencySymbol((amount < 0 ? (amount * -1) : amount)));
						sb.append("<br>");
					}

					transactionString += sb.toString();

					// Voided and refund lines are passed to createSpan with the flag set, the same
					// flag used for a nonzero due amount.
					if (posTransaction.isVoided() || posTransaction instanceof RefundTransaction) {
						transactionString = ReportUtil.createSpan(transactionString, true);
					}

					payModeDtl += transactionString;
				}
				payModeDtl += "</div>";
			}
		}

		map.put("colPayModeDtl", payModeDtl);

		StringBuilder paymentInfo = new StringBuilder();
		// payModeDtl stays null when the ticket has no transactions. The heading and the
		// additionalPaymentProperties entry are then skipped, while colPayModeDtl is still put as
		// null.
		if (StringUtils.isNotBlank(payModeDtl)) {
			paymentInfo.append("Payments ----------------- ");
		}

		paymentInfo.append(payModeDtl);

		if (StringUtils.isNotBlank(payModeDtl)) {
			map.put("additionalPaymentProperties", paymentInfo.toString());
		}

		map.put("colPrint", "Print: " + DateUtil.formatDateWithTime(DateUtil.convertServerTimeToBrowserTime(StoreDAO.getServerTimestamp())));
		Double totalAmount = ticket.getTotalAmount();
		// Words are built from the absolute total, and the minus sign is added back in front.
		// Example: a total of -250.0 becomes "250", since a whole number drops the ".0" that
		// Double.toString would add, and the result is "-" followed by its words.
		boolean isNegative = totalAmount < 0.0;
		if (isNegative) {
			totalAmount = Math.abs(totalAmount);
		}
		String pAmount = totalAmount.toString();
		if (!NumberUtil.isFractional(totalAmount)) {
			pAmount = String.valueOf(totalAmount.intValue());
		}
		String words = getMoneyIntoWords(pAmount);
		if (isNegative) {
			words = "-" + words;
		}
		map.put("colInWord", "In word: " + words);
		// Voided takes precedence over the due check. Otherwise a due amount that rounds above
		// zero prints DUE, and zero or negative prints PAID.
		if (ticket.isVoided()) {
			map.put("paidMsg", "VOIDED");
		} else {
			if (NumberUtil.round(dueAmount) > 0) {
				map.put("paidMsg", "DUE");
			} else {
				map.put("paidMsg", "PAID");
			}
		}
		map.put("roomNo", "Room No");
		map.put("colPaidAmount", "Paid amount:");
		map.put("paidAmount", NumberUtil.getCurrencyFormat(ticket.getPaidAmountAfterRefund()));
		map.put("visibleCategoryTotal", outlet.isShowCategoryTotal());
		map.put("colUnit", "Unit");
		map.put("colSampleId", "Sample ID");

		StringBuilder extraOrderInfo = new StringBuilder();
		extraOrderInfo.append("Invoice No: " + ticket.getId());
		extraOrderInfo.append("<br>");
		if (StringUtils.isNotBlank(serverName)) {
			extraOrderInfo.append("Server: " + serverName);
			extraOrderInfo.append("<br>");
		}
		extraOrderInfo.append("Printed: " + DateUtil.simplifyDateAndTime(DateUtil.convertServerTimeToBrowserTime(StoreDAO.getServerTimestamp()), "dd MMM yy hh:mm a"));
		map.put("additionalOrderInfo", extraOrderInfo.toString());

		map.put("ticketHeader", "Invoice");
		map.put("footerMessage", "Powerd by Medlogics");
		map.put("headerLine1", store != null ? store.getName() : "");
		map.put("discount", "Discount");

		// The pad image is controlled by separate outlet switches for pharmacy and other tickets.
		// Both read the outlet's preview pharmacy image id, and a missing image resource puts a
		// null image.
		if (outlet.isShowPadImageInReceipt() && !isPharma) {
			String imageId = outlet.getPreviewPharmacyImageId();
			if (StringUtils.isNotBlank(imageId)) {
				ImageResource imageResource = ImageResourceDAO.getInstance().get(imageId);
				map.put("imagePath", imageResource == null ? null : imageResource.getImage());
			}
		}

		if (outlet.isShowPadImageInPharmacy() && isPharma) {
			String imageId = outlet.getPreviewPharmacyImageId();
			if (imageId != null) {
				ImageResource imageResource = ImageResourceDAO.getInstance().get(imageId);
				map.put("imagePath", imageResource == null ? null : imageResource.getImage());
			}
		}

		ImageIcon storeLogo = store.getStoreLogo();
		if (storeLogo == null)
			return;

		// The logo is converted from PNG to JPG before use. Whether it is shown depends on the
		// pharmacy or receipt logo switch matching the ticket type.
		ImageIcon imageIcon = ImageUtil.pngToJpg(storeLogo);

		if (imageIcon != null) {
			if (!isPharma && outlet.isShowPrintReceiptStoreLogo()) {
				map.put("storeLogo", imageIcon.getImage());
			} else if (isPharma && outlet.isShowPharmacyReceiptStoreLogo()) {
				map.put("storeLogo", imageIcon.getImage());
			}
		}

	}

	/**
	 * Builds the report rows from a copy of the ticket's item list. The list is new, but the
	 * TicketItem objects are the ticket's own, so the category names set here change the ticket's
	 * items too. When the ticket is a pharmacy ticket and the outlet's pharmacy paper is 80mm,
	 * quantities are shown beside item names.
	 */
	private static LabTestReportModel createModels(Ticket ticket) {
		LabTestReportModel reportModel = new LabTestReportModel();
		boolean showQuantityWithItemName = (ticket.getTicketType() == TicketType.PHARMA) && (DataProvider.get().getOutlet().getPharmacyReceiptPaperSize() == PaperSize.EIGHTY);
		reportModel.setShowQuantityWithItemName(showQuantityWithItemName);
		List<TicketItem> ticketItems = new ArrayList<>(ticket.getTicketItems());
		for (TicketItem item : ticketItems) {
			// Goods lose their category and services are grouped under one fixed category, so both
			// print apart from the lab-test categories.
			if (ProductType.match(item.getProductType(), ProductType.GOODS)) {
				item.setCategoryName(null);
			} else if (ProductType.match(item.getProductType(), ProductType.SERVICES)) {
				item.setCategoryName("Consumable services");
			}
		}

		// Primary order is product type in reverse natural order with nulls last. Within a type,
		// items are ordered by category name with null categories first.
		Comparator<TicketItem> productTypeComparator = Comparator.comparing(BaseTicketItem::getProductType, Comparator.nullsLast(Comparator.reverseOrder()));
		Comparator<TicketItem> comparator = Comparator.comparing(BaseTicketItem::getCategoryName, Comparator.nullsFirst(Comparator.naturalOrder()));
		ticketItems.sort(productTypeComparator.thenComparing(comparator));

		//Seperate consumable services and goods from TicketItems to the bottom of the list
		List<TicketItem> services = ticketItems.stream().filter(item -> ProductType.match(item.getProductType(), ProductType.SERVICES)).collect(Collectors.toList());
		List<TicketItem> goods = ticketItems.stream().filter(item -> ProductType.match(item.getProductType(), ProductType.GOODS)).collect(Collectors.toList());
		ticketItems.removeAll(services);
		ticketItems.removeAll(goods);
		ticketItems.addAll(services);
		ticketItems.addAll(goods);
		
		reportModel.setRows(ticketItems);
		return reportModel;
	}
}
