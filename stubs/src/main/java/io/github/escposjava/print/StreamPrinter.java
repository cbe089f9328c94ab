// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// a printer whose connection is an output stream that gets the ESC/POS bytes as they are written.
package io.github.escposjava.print;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public abstract class StreamPrinter implements Printer {
	protected OutputStream out;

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
