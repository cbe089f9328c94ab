/*
 * Tests LabTestInvoiceUtil's Jasper invoices against a shop saved once through GenericDAO, with an
 * outlet, store, main currency, department, doctor, patient, referrer and cashier. Each test
 * builds unsaved tickets with ticket(), which points them at those saved records, prints them and
 * checks the template name, page width and text. The outlet's paper sizes and sample ID flag are
 * shared state: resetOutlet restores them before each test, and tests save every change through
 * saveOutlet before printing again. The text helper first exports each print to PDF, then gathers
 * its texts page by page with markup tags removed.
 */
package com.telvelix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.model.Currency;
import com.telvelix.model.Customer;
import com.telvelix.model.Department;
import com.telvelix.model.Doctor;
import com.telvelix.model.Outlet;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.ProductType;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketType;
import com.telvelix.model.User;
import com.telvelix.model.dao.GenericDAO;
import com.telvelix.model.ext.PaperSize;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

/**
 * The invoices of lab test, pharmacy, IPD and outdoor tickets, printed from a shop stored in a fresh database.
 */
public class LabTestInvoiceUtilTest {
	/**
	 * Set once in createShop and read by every builder; its paper size and sample ID settings are
	 * changed by tests and restored by resetOutlet.
	 */
	static Outlet outlet;
	static Customer patient;
	static Customer referrer;
	static Doctor doctor;
	static User cashier;

	/**
	 * Runs once for the class; each record's id is read only after that record is saved, as the
	 * outlet's is for the store, currency and tickets.
	 */
	@BeforeClass
	public static void createShop() {
		GenericDAO dao = GenericDAO.getInstance();
		outlet = new Outlet();
		outlet.setName("Main"); //$NON-NLS-1$
		outlet.setAddressLine1("12 Lake Road"); //$NON-NLS-1$
		outlet.setTelephone("0171 000 000"); //$NON-NLS-1$
		outlet.setShowReceiptPrintHeader(true);
		outlet.setShowGroupLabTestByCategory(true);
		outlet.setShowCategoryTotal(true);
		dao.save(outlet);
		Restaurant store = new Restaurant();
		store.setName("Care Diagnostics"); //$NON-NLS-1$
		// This uuid is what the lab invoice prints as "Lab ID: store-7".
		store.setUuid("store-7"); //$NON-NLS-1$
		store.setDefaultOutletId(outlet.getId());
		store.setCustomerLoginURL("https://care.example.com/patient"); //$NON-NLS-1$
		dao.save(store);
		Currency currency = new Currency();
		currency.setSymbol("Tk"); //$NON-NLS-1$
		currency.setMain(true);
		currency.setOutletId(outlet.getId());
		dao.save(currency);
		Department department = new Department();
		department.setName("Medicine"); //$NON-NLS-1$
		dao.save(department);
		doctor = new Doctor();
		doctor.setName("Dr. Karim"); //$NON-NLS-1$
		doctor.setDoctorDesignation("MBBS"); //$NON-NLS-1$
		doctor.setDoctorDepartmentId(department.getId());
		dao.save(doctor);
		patient = new Customer();
		patient.setName("Rahim Uddin"); //$NON-NLS-1$
		patient.setMobileNo("01711000000"); //$NON-NLS-1$
		patient.setPatientGender("Male"); //$NON-NLS-1$
		// Stored as B_POSITIVE and expected on the bill as "B+".
		patient.setBloodGroup("B_POSITIVE"); //$NON-NLS-1$
		dao.save(patient);
		referrer = new Customer();
		referrer.setName("Dr. Hasan"); //$NON-NLS-1$
		dao.save(referrer);
		cashier = new User();
		cashier.setFirstName("Nila"); //$NON-NLS-1$
		cashier.setLastName("Roy"); //$NON-NLS-1$
		dao.save(cashier);
	}

	/**
	 * Undoes the paper-size and sample-ID changes that other tests leave on the shared outlet, so
	 * every test starts from A4 with sample IDs shown.
	 */
	@Before
	public void resetOutlet() {
		outlet.setReceiptPaperSize(PaperSize.A4);
		outlet.setPharmacyReceiptPaperSize(PaperSize.A4);
		outlet.setShowInvoiceSampleId(true);
		saveOutlet();
	}

	static void saveOutlet() {
		GenericDAO.getInstance().saveOrUpdate(outlet);
	}

	/**
	 * A null type leaves the product type null, as for the "Other" item; the sample ID is stored
	 * as the lab test id and appears as "Sample ID" on lab copies.
	 */
	static TicketItem item(String name, ProductType type, String category, double price, double quantity, String sampleId) {
		TicketItem item = new TicketItem();
		item.setName(name);
		item.setProductType(type == null ? null : type.name());
		item.setCategoryName(category);
		item.setUnitPrice(price);
		item.setQuantity(quantity);
		item.setLabTestId(sampleId);
		return item;
	}

	/**
	 * Takes either a PosTransaction or a RefundTransaction, so one helper builds payments and
	 * refunds; the time in milliseconds sets their order on the bill.
	 */
	static PosTransaction payment(PosTransaction transaction, double amount, long time) {
		transaction.setPaymentType(PaymentType.CASH);
		transaction.setAmount(amount);
		transaction.setTransactionTime(new Date(time));
		transaction.setUserId(cashier.getId());
		transaction.setOutletId(outlet.getId());
		return transaction;
	}

	/**
	 * A ticket of the patient, sent by the referrer to the doctor, totalling its items and paid in part.
	 */
	static Ticket ticket(TicketType type, double paid, TicketItem... items) {
		Ticket ticket = new Ticket();
		ticket.setId("T-1001"); //$NON-NLS-1$
		ticket.setTicketType(type);
		ticket.setCreateDate(new Date());
		ticket.setCustomer(patient);
		ticket.setDoctorId(doctor.getId());
		ticket.setReferrerId(referrer.getId());
		ticket.setOutletId(outlet.getId());
		ticket.setOwner(cashier);
		ticket.setTicketItems(new ArrayList<>(Arrays.asList(items)));
		// The total is the sum of price times quantity, e.g. 400 + 850 = 1250 for the lab ticket.
		ticket.setTotalAmount(Arrays.stream(items).mapToDouble(item -> item.getUnitPrice() * item.getQuantity()).sum());
		// A paid value of 0 adds no transaction at all, leaving the whole total due.
		if (paid > 0) {
			ticket.getTransactions().add(payment(new PosTransaction(), paid, System.currentTimeMillis()));
		}
		return ticket;
	}

	/**
	 * No ticket type and 1000 paid of 1250, so 250 stays due and the bill reads DUE.
	 */
	static Ticket labTicket() {
		return ticket(null, 1000, item("CBC", ProductType.PATHOLOGY, "Haematology", 400, 1, "1240315001"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				item("Lipid profile", ProductType.PATHOLOGY, "Biochemistry", 850, 1, "1240315002")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * 2 x 10 + 20 x 1 = 40, paid in full, which is why the pharmacy tests look for "Forty".
	 */
	static Ticket pharmacyTicket() {
		return ticket(TicketType.PHARMA, 40, item("Napa 500", ProductType.GOODS, "Medicine", 2, 10, null), //$NON-NLS-1$ //$NON-NLS-2$
				item("Syringe", ProductType.SERVICES, null, 20, 1, null)); //$NON-NLS-1$
	}

	/**
	 * The print's texts, page after page in the order they were filled, as plain text, one per line.
	 */
	static String text(JasperPrint print) throws Exception {
		// Exporting to PDF proves the print renders; only the first five bytes are read to find
		// the "%PDF" signature.
		assertTrue(new String(JasperExportManager.exportReportToPdf(print), 0, 5).startsWith("%PDF")); //$NON-NLS-1$
		StringBuilder text = new StringBuilder();
		for (JRPrintPage page : print.getPages()) {
			collect(page.getElements(), text);
		}
		// Styled texts carry tags such as bold markers, so everything between angle brackets is
		// dropped before plain-text matching.
		return text.toString().replaceAll("<[^>]*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Recurses into frames, since texts placed inside a frame are not elements of the page itself.
	 */
	private static void collect(List<JRPrintElement> elements, StringBuilder text) {
		for (JRPrintElement element : elements) {
			if (element instanceof JRPrintFrame) {
				collect(((JRPrintFrame) element).getElements(), text);
			} else if (element instanceof JRPrintText) {
				text.append(((JRPrintText) element).getFullText()).append('\n');
			}
		}
	}

	/**
	 * The print's name is the template that was filled, so it tells which report and paper variant
	 * was chosen.
	 */
	static void assertPrint(JasperPrint print, String template, int pageWidth) {
		assertEquals(template, print.getName());
		assertEquals(pageWidth, print.getPageWidth());
	}

	@Test
	public void labTicketOnA4AndA5AsPatientCopyAndLabCopy() throws Exception {
		Ticket ticket = labTicket();
		JasperPrint print = LabTestInvoiceUtil.createJasperPrint(ticket);
		assertPrint(print, "lab-test-report", 595); //$NON-NLS-1$
		String text = text(print);
		for (String expected : new String[] { "Care Diagnostics", "12 Lake Road", "Phone: 0171 000 000", "Bill\n", "Name: Rahim Uddin", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Blood group: B+", "Consultant: Dr. Karim, MBBS", "Department: Medicine", "Ref by: Dr. Hasan", "Bill No: T-1001", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Lab ID: store-7", "Haematology", "Lipid profile", "Total Amount:\nTk1,250.00", "Paid amount:", "Due Amount:", "DUE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"In word: One Thousand Two Hundred Fifty", "by Nila Roy" }) { //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(expected, text.contains(expected));
		}
		// Only the exact copy name "Lab copy" selects the lab-copy template; a different case
		// falls back to the patient report.
		assertPrint(LabTestInvoiceUtil.createJasperPrint(ticket, "Lab copy"), "lab-test-labcopy-report", 595); //$NON-NLS-1$ //$NON-NLS-2$
		// the copy name must match exactly
		assertPrint(LabTestInvoiceUtil.createJasperPrint(ticket, "lab copy"), "lab-test-report", 595); //$NON-NLS-1$ //$NON-NLS-2$

		// On A5 the lab copy uses the _A5 template, 420 wide, and prints the sample IDs.
		outlet.setReceiptPaperSize(PaperSize.A5);
		saveOutlet();
		print = LabTestInvoiceUtil.createJasperPrint(ticket, "Lab copy"); //$NON-NLS-1$
		assertPrint(print, "lab-test-labcopy-report_A5", 420); //$NON-NLS-1$
		text = text(print);
		assertTrue(text.contains("Bill (Lab copy)") && text.contains("1240315002")); //$NON-NLS-1$ //$NON-NLS-2$
		assertPrint(LabTestInvoiceUtil.createJasperPrint(ticket, "Patient copy"), "lab-test-report_A5", 420); //$NON-NLS-1$ //$NON-NLS-2$

		// With sample IDs hidden, a lab copy prints with the ordinary patient template.
		outlet.setShowInvoiceSampleId(false);
		saveOutlet();
		assertPrint(LabTestInvoiceUtil.createJasperPrint(ticket, "Lab copy"), "lab-test-report_A5", 420); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void pharmacyTicketOnEveryPaperSize() throws Exception {
		// A LinkedHashMap keeps the papers in order; the null key checks that an outlet without a
		// pharmacy paper size gets the 58 mm width of 164.
		Map<PaperSize, Integer> widths = new LinkedHashMap<>();
		widths.put(PaperSize.A4, 595);
		widths.put(PaperSize.A5, 420);
		widths.put(PaperSize.EIGHTY, 227);
		widths.put(PaperSize.SEVENTY_TWO, 204);
		widths.put(PaperSize.FIFTY_EIGHT, 164);
		widths.put(null, 164);
		for (Map.Entry<PaperSize, Integer> paper : widths.entrySet()) {
			outlet.setPharmacyReceiptPaperSize(paper.getKey());
			saveOutlet();
			JasperPrint print = LabTestInvoiceUtil.createJasperPrint(pharmacyTicket(), "Customer copy"); //$NON-NLS-1$
			// String.valueOf names the failing paper in the message, "null" for the unset size.
			assertEquals(String.valueOf(paper.getKey()), paper.getValue().intValue(), print.getPageWidth());
			String text = text(print);
			assertTrue(text.contains("Bill (Customer copy)") && text.contains("Rahim Uddin") && text.contains("Forty")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// only the 80 mm roll has the quantity beside the item name; pharmacy prints show no lab id
			assertEquals(paper.getKey() == PaperSize.EIGHTY, text.contains("Napa 500 x 10")); //$NON-NLS-1$
			assertFalse(text.contains("Lab ID")); //$NON-NLS-1$
		}
	}

	@Test
	public void ipdAndOutdoorTickets() throws Exception {
		// IPD bed charge 1500 x 2 = 3000 with nothing paid; the outdoor consultation of 500 is
		// paid in full, hence PAID and "Five Hundred".
		Ticket ipd = ticket(TicketType.IPD, 0, item("Bed charge", ProductType.SERVICES, "Ward", 1500, 2, null)); //$NON-NLS-1$ //$NON-NLS-2$
		Ticket outdoor = ticket(TicketType.OUTDOOR, 500, item("Consultation", ProductType.SERVICES, null, 500, 1, null)); //$NON-NLS-1$
		JasperPrint print = LabTestInvoiceUtil.createJasperPrint(ipd);
		assertPrint(print, "lab-test-report", 595); //$NON-NLS-1$
		assertTrue(text(print).contains("Bed charge")); //$NON-NLS-1$
		// outdoor tickets are always on A5
		print = LabTestInvoiceUtil.createJasperPrint(outdoor);
		assertPrint(print, "lab-test-report_A5", 420); //$NON-NLS-1$
		String text = text(print);
		assertTrue(text.contains("Consultation") && text.contains("PAID") && text.contains("Five Hundred")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// IPD bills follow the outlet's receipt paper size, so switching it to A5 moves them to
		// the A5 template.
		outlet.setReceiptPaperSize(PaperSize.A5);
		saveOutlet();
		assertPrint(LabTestInvoiceUtil.createJasperPrint(ipd), "lab-test-report_A5", 420); //$NON-NLS-1$
	}

	@Test
	public void previewMapSetsPaperSizeMarginsAndParameters() throws Exception {
		// The preview map stands in for outlet settings: paper size, header and footer margins as
		// strings, and a footer message.
		Map<String, Object> preview = new HashMap<>();
		preview.put("paperSize", PaperSize.A5); //$NON-NLS-1$
		preview.put("receiptHeaderMarginValue", "100"); //$NON-NLS-1$ //$NON-NLS-2$
		preview.put("receiptFooterMarginValue", "60"); //$NON-NLS-1$ //$NON-NLS-2$
		preview.put("footerMessage", "Preview only"); //$NON-NLS-1$ //$NON-NLS-2$
		JasperPrint print = LabTestInvoiceUtil.createJasperPrint(labTicket(), preview);
		assertPrint(print, "lab-test-report_A5", 420); //$NON-NLS-1$
		assertTrue(text(print).contains("Preview only")); //$NON-NLS-1$
		// the page header keeps the header margin free above the invoice: nothing is printed there
		assertEquals(20 + 100, print.getPages().get(0).getElements().stream().mapToInt(JRPrintElement::getY).min().getAsInt());

		// without a paper size in the map a pharmacy ticket goes to the 58 mm roll
		assertEquals(164, LabTestInvoiceUtil.createJasperPrint(pharmacyTicket(), new HashMap<>(), "Customer copy").getPageWidth()); //$NON-NLS-1$
	}

	@Test
	public void labResultFromPageImages() throws Exception {
		// Two A4-sized page images of 595 by 842, each expected to become one page holding one
		// image element.
		List<BufferedImage> pages = new ArrayList<>();
		for (Color color : new Color[] { Color.PINK, Color.CYAN }) {
			BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
			page.getGraphics().setColor(color);
			page.getGraphics().fillRect(40, 40, 500, 700);
			pages.add(page);
		}
		// The heading joins item names and sample IDs with commas, in ticket order.
		JasperPrint print = LabTestInvoiceUtil.createJasperPrintFromImages(labTicket(), pages, null, "Patient copy"); //$NON-NLS-1$
		assertPrint(print, "lab-test-result-html-report", 595); //$NON-NLS-1$
		assertEquals(2, print.getPages().size());
		for (JRPrintPage page : print.getPages()) {
			assertEquals(1, page.getElements().stream().filter(element -> element instanceof JRPrintImage).count());
		}
		String text = text(print);
		assertTrue(text.contains("CBC, Lipid profile") && text.contains("Sample ID: 1240315001, 1240315002") && text.contains("Rahim Uddin")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// without pictures the report is its heading alone
		print = LabTestInvoiceUtil.createJasperPrintFromImages(labTicket(), null, null, null);
		assertEquals(1, print.getPages().size());
		assertTrue(print.getPages().get(0).getElements().stream().noneMatch(element -> element instanceof JRPrintImage));
	}

	@Test
	public void moneyIntoWords() {
		// A whole amount gives 00/100 and 12.5 gives 50/100; a comma as decimal mark is not parsed
		// and throws NumberFormatException.
		assertEquals("One Thousand Two Hundred Fifty £ 00/100", LabTestInvoiceUtil.getMoneyIntoWords("1250")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Twelve £ 50/100", LabTestInvoiceUtil.getMoneyIntoWords("12.5")); //$NON-NLS-1$ //$NON-NLS-2$
		assertThrows(NumberFormatException.class, () -> LabTestInvoiceUtil.getMoneyIntoWords("12,5")); //$NON-NLS-1$
	}

	@Test
	public void itemsSortedByTypeAndCategoryWithServicesThenGoodsAtTheBottom() throws Exception {
		TicketItem napa = item("Napa 500", ProductType.GOODS, "Medicine", 2, 10, null); //$NON-NLS-1$ //$NON-NLS-2$
		TicketItem syringe = item("Syringe", ProductType.SERVICES, "Disposables", 20, 1, null); //$NON-NLS-1$ //$NON-NLS-2$
		// Items are given out of order on purpose so that the expected print order below must come
		// from sorting.
		Ticket ticket = ticket(null, 0, napa, syringe, item("CBC", ProductType.PATHOLOGY, "Haematology", 400, 1, null), //$NON-NLS-1$ //$NON-NLS-2$
				item("Other", null, null, 10, 1, null), item("Lipid profile", ProductType.PATHOLOGY, "Biochemistry", 850, 1, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				item("Urine", ProductType.PATHOLOGY, null, 200, 1, null)); //$NON-NLS-1$
		String text = text(LabTestInvoiceUtil.createJasperPrint(ticket));
		// Starting at -1 means the first name only has to be found; each later one must appear
		// after the one before it.
		int last = -1;
		for (String name : new String[] { "Urine", "Lipid profile", "CBC", "Other", "Syringe", "Napa 500" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			int at = text.indexOf(name + "\n"); //$NON-NLS-1$
			assertTrue(name, at > last);
			last = at;
		}
		// the ticket's own items are changed: goods lose their category, services are grouped together
		assertNull(napa.getCategoryName());
		assertEquals("Consumable services", syringe.getCategoryName()); //$NON-NLS-1$
	}

	@Test
	public void paidDueAndVoidedBills() throws Exception {
		Ticket ticket = labTicket();
		// The 299.996 payment a minute later prints as Tk300.00, the refund two minutes later is
		// the newest, and the voided one at time 0 is the oldest; 1000 + 299.996 - 50 = 1249.996
		// of 1250 leaves 0.004.
		ticket.getTransactions().add(payment(new PosTransaction(), 299.996, System.currentTimeMillis() + 60000));
		ticket.getTransactions().add(payment(new RefundTransaction(), 50, System.currentTimeMillis() + 120000));
		PosTransaction voided = payment(new PosTransaction(), 999, 0);
		voided.setVoided(true);
		ticket.getTransactions().add(voided);
		String text = text(LabTestInvoiceUtil.createJasperPrint(ticket));
		// paid 1000 + 299.996 - 50 of 1250: what is left rounds to nothing due; payments newest first, a refund
		// negative, a voided one marked
		assertTrue(text.contains("PAID") && text.contains("Paid amount:\n")); //$NON-NLS-1$ //$NON-NLS-2$
		int refund = text.indexOf("Cash Refund (Nila): -Tk50.00"); //$NON-NLS-1$
		int later = text.indexOf("Cash (Nila): Tk300.00"); //$NON-NLS-1$
		int first = text.indexOf("Cash (Nila): Tk1,000.00"); //$NON-NLS-1$
		int voidedLine = text.indexOf("(VOIDED) Cash (Nila): Tk999.00"); //$NON-NLS-1$
		assertTrue(text, refund >= 0 && refund < later && later < first && first < voidedLine);

		// A total of 1300 leaves about 50 unpaid, enough to show DUE.
		ticket.setTotalAmount(1300);
		assertTrue(text(LabTestInvoiceUtil.createJasperPrint(ticket)).contains("DUE")); //$NON-NLS-1$
		// A voided OT ticket gets the VOIDED mark and the "Voided OT Bill" title; its OT date at
		// epoch zero is expected as "01 Jan 70".
		ticket.setVoided(true);
		ticket.setTicketType(TicketType.OT);
		ticket.setOtDate(new Date(0));
		text = text(LabTestInvoiceUtil.createJasperPrint(ticket, "Patient copy")); //$NON-NLS-1$
		assertTrue(text.contains("VOIDED\n") && text.contains("Voided OT Bill (Patient copy)") && text.contains("OT date: 01 Jan 70")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
