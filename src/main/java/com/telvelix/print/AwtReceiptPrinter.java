package com.telvelix.print;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import com.telvelix.Messages;
import com.telvelix.PosException;

import io.github.escposjava.print.Printer;

/**
 * An ESC/POS printer installed in the system (an AWT print service), found by its name. The bytes are
 * collected and sent as one raw print job on close.
 */
public class AwtReceiptPrinter implements Printer {
	private final String deviceName;
	private PrintService printService;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public AwtReceiptPrinter(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void open() {
		// Only services that accept raw auto-sensed bytes are searched. The name must match
		// exactly, case included, and the first match wins.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(DocFlavor.BYTE_ARRAY.AUTOSENSE, null)) {
			if (service.getName().equals(deviceName)) {
				printService = service;
				// Clears bytes left from an earlier job, so reopening the same instance does not
				// send them again.
				bytes.reset();
				return;
			}
		}
		throw new PosException(MessageFormat.format(Messages.getString("AwtReceiptPrinter.0"), deviceName)); //$NON-NLS-1$
	}

	@Override
	public void write(byte[] command) {
		// This only buffers, and nothing reaches the printer until close().
		bytes.writeBytes(command);
	}

	@Override
	public void close() {
		try {
			// The whole buffer goes out as one job. The buffer is cleared only by open(), not
			// here.
			printService.createPrintJob().print(new SimpleDoc(bytes.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
		} catch (PrintException e) {
			throw new PosException(MessageFormat.format(Messages.getString("AwtReceiptPrinter.1"), deviceName), e); //$NON-NLS-1$
		}
	}
}
