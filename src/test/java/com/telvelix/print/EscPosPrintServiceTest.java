package com.telvelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.PosException;
import com.telvelix.main.Application;
import com.telvelix.model.ComboTicketItem;
import com.telvelix.model.Currency;
import com.telvelix.model.KitchenTicket;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.RefundTransaction;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.TicketItemModifier;
import com.telvelix.model.dao.CurrencyDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.report.ReceiptPrintService;
import com.telvelix.report.TicketPrintProperties;

/**
 * Each job prints to a TCP listener on a free local port, which stands for the network printer.
 */
public class EscPosPrintServiceTest {
	private static final String BOLD = "\u001bE\u0001";
	private static final String CUT = "\u001dV\u0000";
	private static final String RED = "\u001br\u0001";
	private final EscPosPrintService service = new EscPosPrintService();

	interface Job {
		void print(HashMap map) throws Exception;
	}

	@BeforeClass
	public static void shop() {
		Restaurant restaurant = new Restaurant();
		restaurant.setName("Corner Bistro");
		RestaurantDAO.getInstance().save(restaurant);
	}

	private static TicketItem item(String name, double quantity, double price, double taxRate, String category) {
		TicketItem item = new TicketItem();
		item.setName(name);
		item.setQuantity(quantity);
		item.setUnitPrice(price);
		item.setTaxRate(taxRate);
		item.setCategoryName(category);
		return item;
	}

	private static PosTransaction payment(PosTransaction payment, PaymentType type, double amount, double tender) {
		payment.setPaymentType(type);
		payment.setAmount(amount);
		payment.setTenderAmount(tender);
		payment.setChangeAmount(tender - amount);
		return payment;
	}

	/** Two items with 5% tax, a discount of 2.00 and a cash payment of 25.00 for 20.05. */
	private static Ticket ticket() {
		Ticket ticket = new Ticket();
		ticket.setId("T-1001");
		ticket.setOutletId("outlet-1");
		TicketItem burger = item("Cheeseburger", 2, 8.5, 5, "Grill");
		TicketItemModifier cheese = new TicketItemModifier();
		cheese.setName("Extra cheese");
		burger.getTicketItemModifiers().add(cheese);
		burger.getCookingInstructions().add("No onions");
		ticket.getTicketItems().add(burger);
		ticket.getTicketItems().add(item("Large lemonade with fresh mint and crushed ice", 1, 4, 5, "Grill"));
		ticket.setDiscountAmount(2);
		ticket.setTaxAmount(1.05);
		ticket.setTotalAmount(20.05);
		ticket.getTransactions().add(payment(new PosTransaction(), PaymentType.CASH, 20.05, 25));
		return ticket;
	}

	/** What the printer at a local listener receives from the job, one char per byte. */
	private static String printed(Job job) throws Exception {
		try (ServerSocket printer = new ServerSocket(0)) {
			printer.setSoTimeout(10000);
			HashMap map = new HashMap();
			map.put("printerType", PrinterType.NETWORK.getName());
			map.put("ipAddress", "127.0.0.1");
			map.put("ipPort", String.valueOf(printer.getLocalPort()));
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<?> done = executor.submit((Callable<Void>) () -> {
				job.print(map);
				return null;
			});
			try (Socket socket = printer.accept()) {
				String bytes = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				done.get(10, TimeUnit.SECONDS);
				executor.shutdown();
				return bytes;
			}
		}
	}

	private static HashMap receipt(Ticket ticket, PosTransaction transaction, HashMap printer) {
		printer.putAll(ReceiptPrintService.populateTicketProperties(ticket, new TicketPrintProperties(null, false, true, true), transaction));
		return printer;
	}

	private static String panelText(JPanel panel) throws Exception {
		JEditorPane pane = (JEditorPane) panel.getComponent(0);
		return pane.getDocument().getText(0, pane.getDocument().getLength()).replaceAll("[\\s\u00a0]+", " ");
	}

	@Test
	public void printTicketSendsHeaderItemsTotalsAndCut() throws Exception {
		Ticket ticket = ticket();
		String out = printed(map -> service.printTicket(ticket, receipt(ticket, null, map), null));
		assertTrue(out.startsWith("\u001b@" + BOLD));
		assertTrue(out.contains("Corner Bistro\n"));
		assertTrue(out.contains(String.format("%-29s%13s\n", "2 x Cheeseburger", "17.00")));
		// A name longer than the left column wraps; only its first line carries the amount.
		assertTrue(out.contains(String.format("%-29s%13s\n%-29s%13s\n", "1 x Large lemonade with", "4.00", "fresh mint and crushed ice", "")));
		for (String row : new String[] { "Subtotal        21.00", "Discount         2.00", "Tax         1.05", "Total        20.05", "Paid        20.05",
				"Tendered        25.00", "Due         0.00", "Change         4.95" }) {
			assertTrue(row, out.contains(row + "\n"));
		}
		assertFalse(out.contains("Service charge"));
		assertFalse(out.contains("Refunded"));
		assertFalse(out.contains("Tips"));
		assertFalse(out.contains("No onions"));
		assertTrue(out.endsWith("\n\n\n" + CUT));
	}

	@Test
	public void printTransactionShowsThatPaymentAndItsOtherCurrencies() throws Exception {
		Ticket ticket = ticket();
		PosTransaction second = payment(new PosTransaction(), PaymentType.CASH, 5, 10);
		ticket.getTransactions().add(second);
		Currency euro = new Currency();
		euro.setName("EUR");
		euro.setExchangeRate(0.5);
		euro.setOutletId("outlet-2");
		ticket.setOutletId("outlet-2");
		CurrencyDAO.getInstance().save(euro);
		Application.getInstance().getTerminal().setEnableMultiCurrency(true);
		try {
			String out = printed(map -> service.printTransaction(ticket, receipt(ticket, second, map), second, null));
			assertTrue(out.contains("Paid         5.00\n"));
			assertTrue(out.contains("Tendered        10.00\n"));
			assertTrue(out.contains(String.format("%-29s%13s\n\u001ba\u0002%-29s%13s\n", "Total in EUR", "10.03", "Change in EUR", "2.50")));
		} finally {
			Application.getInstance().getTerminal().setEnableMultiCurrency(false);
		}
	}

	@Test
	public void printRefundTicketShowsTheRefund() throws Exception {
		Ticket ticket = ticket();
		ticket.getTransactions().iterator().next().setTransactionTime(new Date(1000));
		PosTransaction refund = payment(new RefundTransaction(), PaymentType.CASH, 4, 4);
		refund.setTransactionTime(new Date(2000));
		ticket.getTransactions().add(refund);
		String out = printed(map -> service.printRefundTicket(ticket, receipt(ticket, null, map), null));
		assertTrue(out.contains("Refunded         4.00\n"));
		assertTrue(out.contains("Due         4.00\n"));
		assertTrue(out.contains("*** REFUNDED ***\n"));
		// More than one payment: each is listed under the totals.
		assertTrue(out.contains(String.format("%-29s%13s\n\u001ba\u0002%-29s%13s\n", "Cash", "20.05", "Cash", "-4.00")));
	}

	@Test
	public void printVoidTicketLeavesVoidedItemsOut() throws Exception {
		Ticket ticket = ticket();
		ticket.setVoided(true);
		ticket.getTicketItems().get(0).setVoided(true);
		String out = printed(map -> service.printVoidTicket(ticket, receipt(ticket, null, map), null));
		assertFalse(out.contains("Cheeseburger"));
		assertTrue(out.contains("1 x Large lemonade"));
		assertTrue(out.contains("*** VOID ***\n"));
	}

	@Test
	public void printKitchenTicketPutsModifiersAndInstructionsUnderTheirItem() throws Exception {
		Ticket ticket = ticket();
		KitchenTicket kitchenTicket = KitchenTicket.fromTicket(ticket, false).get(0);
		String out = printed(map -> {
			map.putAll(ReceiptPrintService.populateKitchenTicketProperties(kitchenTicket, "Grill printer", "", false));
			service.printKitchenTicket(kitchenTicket, map, ticket, "Grill printer", null);
		});
		String big = "\u001b!\u0016";
		String separator = "\u001b!\u0000\u001ba\u0000" + "-".repeat(42) + "\n";
		assertTrue(out.contains("KITCHEN TICKET\n\u001ba\u0001Grill\n"));
		assertTrue(out.contains(big + "\u001br\u0000\u001ba\u00002 x Cheeseburger\n" + big + "\u001br\u0000\u001ba\u0000  - Extra cheese\n" + big + RED
				+ "\u001ba\u0000  * No onions\n" + separator + big));
		assertTrue(out.contains("1 x Large lemonade with fresh mint and crushed ice\n" + separator));
		assertTrue(out.contains("Grill printer\n"));
		assertFalse(out.contains("Corner Bistro"));
		assertFalse(out.contains("Total"));
	}

	@Test
	public void printVoidKitchenTicketListsTheVoidedItems() throws Exception {
		Ticket ticket = ticket();
		ticket.getTicketItems().get(1).setVoided(true);
		KitchenTicket kitchenTicket = KitchenTicket.fromTicket(ticket, true).get(0);
		String out = printed(map -> {
			map.putAll(ReceiptPrintService.populateKitchenTicketProperties(kitchenTicket, "", "", true));
			service.printVoidKitchenTicket(kitchenTicket, map, "", null);
		});
		assertTrue(out.contains(BOLD + "\u001ba\u0001Corner Bistro\n"));
		assertTrue(out.contains("VOID KITCHEN TICKET\n"));
		assertTrue(out.contains("Large lemonade"));
		assertFalse(out.contains("Cheeseburger"));
	}

	@Test
	public void testPrinterPrintsTitleAndDataLines() throws Exception {
		String out = printed(map -> {
			map.put("title", "Printer test");
			map.put("data", "Line one<br><br><b>Line&nbsp;two</b>");
			service.testPrinter(map, null);
		});
		assertEquals("\u001b@" + BOLD + BOLD + "\u001ba\u0001Printer test\n\u001bE\u0000\u001b-\u0000\n\u001ba\u0000Line one\n\n" + BOLD + "\u001ba\u0000Line two\n"
				+ "\u001bE\u0000\u001b-\u0000" + CUT, out);
	}

	@Test
	public void textLengthSetsTheColumns() throws Exception {
		Ticket ticket = ticket();
		String out = printed(map -> {
			map.put("textLength", "32");
			service.printTicket(ticket, receipt(ticket, null, map), null);
		});
		assertTrue(out.contains("\u001ba\u0002" + "-".repeat(32) + "\n"));
		assertTrue(out.contains(String.format("%-19s%13s\n", "2 x Cheeseburger", "17.00")));
	}

	@Test
	public void comboPrintsItsItemsUnderItsLine() throws Exception {
		Ticket ticket = new Ticket();
		ComboTicketItem combo = new ComboTicketItem();
		combo.setName("Lunch combo");
		combo.setQuantity(1);
		combo.setUnitPrice(12);
		combo.getComboItemNames().addAll(List.of("Burger", "Fries"));
		ticket.getTicketItems().add(combo);
		String out = printed(map -> service.printTicket(ticket, receipt(ticket, null, map), null));
		assertTrue(out.contains(String.format("%-29s%13s\n\u001ba\u0002%-29s%13s\n\u001ba\u0002%-29s%13s\n", "1 x Lunch combo", "12.00", "  Burger", "", "  Fries", "")));
	}

	@Test
	public void twoTaxRatesPrintATaxBreakdown() throws Exception {
		Ticket ticket = ticket();
		ticket.getTicketItems().get(1).setTaxRate(10);
		String out = printed(map -> service.printTicket(ticket, receipt(ticket, null, map), null));
		assertTrue(out.contains(String.format("%-29s%13s\n\u001ba\u0002%-29s%13s\n", "Tax 5%", "0.85", "Tax 10%", "0.40")));
		assertFalse(out.contains("Tax         1.05"));
	}

	@Test
	public void cardPaymentWithoutTipPrintsTipAndSignatureLines() throws Exception {
		Ticket ticket = ticket();
		ticket.getTransactions().clear();
		PosTransaction card = payment(new PosTransaction(), PaymentType.CREDIT_CARD, 20.05, 20.05);
		card.setCardAuthCode("A1B2");
		ticket.getTransactions().add(card);
		String out = printed(map -> service.printTransaction(ticket, receipt(ticket, card, map), card, null));
		String underline = "\u001b-\u0001\u001ba\u0002";
		assertTrue(out.contains(underline + String.format("%-29s", "Tip") + "\n"));
		assertTrue(out.contains(underline + String.format("%-29s", "Signature") + "\n"));
		assertTrue(out.contains("Approval code: A1B2\n"));
	}

	@Test
	public void serialPrinterGetsTheBytesOnItsPort() throws Exception {
		File port = File.createTempFile("ttyS", null);
		HashMap map = new HashMap();
		map.put("printerType", PrinterType.SERIAL.getName());
		map.put("serialPort", port.getPath());
		map.put("title", "Serial test");
		service.testPrinter(map, null);
		assertTrue(new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1).contains("Serial test\n"));
	}

	@Test(timeout = 20000, expected = PosException.class)
	public void awtPrinterThatIsNotInstalledIsAnError() throws Exception {
		service.testPrinter(new HashMap<>(), "No such printer");
	}

	@Test
	public void rendererTicketReceiptShowsTheReceiptInThePanel() throws Exception {
		Ticket ticket = ticket();
		ticket.getTicketItems().add(item("Soup", 1, 3, 0, "Grill"));
		ticket.getTicketItems().get(2).setVoided(true);
		JPanel panel = new JPanel();
		service.rendererTicketReceipt(ticket, panel);
		String text = panelText(panel);
		assertTrue(text.contains("Corner Bistro"));
		assertTrue(text.contains("2 x Cheeseburger 17.00"));
		assertTrue(text.contains("1 x Soup 3.00"));
		assertTrue(text.contains("Change 4.95"));
		assertFalse(text.contains("Service charge"));
		assertTrue(((JEditorPane) panel.getComponent(0)).getText().contains("<font color=\"#ff0000\">1 x Soup"));
	}

	@Test
	public void rendererPosTransactionReceiptShowsNothingForAnExternalTerminal() throws Exception {
		Ticket ticket = ticket();
		PosTransaction card = payment(new PosTransaction(), PaymentType.DEBIT_CARD, 20.05, 20.05);
		card.setTicket(ticket);
		card.setCardReader("EXTERNAL_TERMINAL");
		JPanel panel = new JPanel();
		service.rendererPosTransactionReceipt(card, panel);
		assertEquals(0, panel.getComponentCount());

		card.setCardReader("SWIPE");
		service.rendererPosTransactionReceipt(card, panel);
		String text = panelText(panel);
		assertTrue(text.contains("PAYMENT RECEIPT"));
		assertTrue(text.contains("Customer copy"));
	}

	@Test
	public void rendererKitchenReceiptShowsTheFirstKitchenTicket() throws Exception {
		Ticket ticket = ticket();
		ticket.getTicketItems().add(item("Espresso", 1, 2, 0, "Bar"));
		JPanel panel = new JPanel();
		service.rendererKitchenReceipt(ticket, panel);
		String text = panelText(panel);
		assertTrue(text.contains("2 x Cheeseburger"));
		assertTrue(text.contains("- Extra cheese"));
		assertFalse(text.contains("Espresso"));
	}
}
