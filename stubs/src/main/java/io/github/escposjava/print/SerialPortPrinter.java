// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// a printer on a serial port, written through the port's device file (for example /dev/ttyS0 or COM1).
package io.github.escposjava.print;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class SerialPortPrinter implements Printer {
	private final String portName;
	private OutputStream out;

	public SerialPortPrinter(String portName) {
		this.portName = portName;
	}

	@Override
	public void open() {
		try {
			out = new FileOutputStream(portName);
		} catch (IOException e) {
			throw new UncheckedIOException("Serial port " + portName + " cannot be opened", e);
		}
	}

	@Override
	public void write(byte[] command) {
		try {
			out.write(command);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
