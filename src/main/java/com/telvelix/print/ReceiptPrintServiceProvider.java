/*
 * Sets the operations that one printing back end must supply: printing sales, refund, void and
 * transaction receipts and kitchen tickets to a named device, showing receipts inside a Swing
 * panel, and a test print. Every method may throw any checked exception, so callers must handle
 * the failures themselves.
 */
package com.telvelix.print;

import java.util.HashMap;

import javax.swing.JPanel;

import com.telvelix.model.KitchenTicket;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Ticket;

/**
 * A way of printing receipts and kitchen tickets, and of showing them on screen. The maps hold the
 * receipt fields made by ReceiptPrintService plus the printer's settings.
 */
public abstract class ReceiptPrintServiceProvider {

	public abstract void printTicket(Ticket ticket, HashMap map, String deviceName) throws Exception;

	public abstract void printTransaction(Ticket ticket, HashMap map, PosTransaction transaction, String deviceName) throws Exception;

	public abstract void printRefundTicket(Ticket ticket, HashMap map, String deviceName) throws Exception;

	public abstract void printVoidTicket(Ticket ticket, HashMap map, String deviceName) throws Exception;

	public abstract void printKitchenTicket(KitchenTicket kitchenTicket, HashMap map, Ticket ticket, String printerName, String deviceName) throws Exception;

	public abstract void printVoidKitchenTicket(KitchenTicket kitchenTicket, HashMap map, String printerName, String deviceName) throws Exception;

	/**
	 * Renderers fill the given panel instead of a device, so they take no device name.
	 */
	public abstract void rendererTicketReceipt(Ticket ticket, JPanel reportPanel) throws Exception;

	public abstract void rendererPosTransactionReceipt(PosTransaction posTransaction, JPanel reportPanel) throws Exception;

	public abstract void rendererKitchenReceipt(Ticket ticket, JPanel reportPanel) throws Exception;

	/**
	 * Takes only the settings map and the device, with no ticket, so it can print without a sale.
	 */
	public abstract void testPrinter(HashMap<String, Object> map, String deviceName) throws Exception;
}
