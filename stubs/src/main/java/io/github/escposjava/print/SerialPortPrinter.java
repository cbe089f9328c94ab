// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// a printer on a serial port, written through the port's device file (for example /dev/ttyS0 or COM1).
package io.github.escposjava.print;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class SerialPortPrinter extends StreamPrinter {
	private final String portName;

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
}
