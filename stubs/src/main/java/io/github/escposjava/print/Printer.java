// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// the printer connection that PrinterService writes its ESC/POS bytes to.
package io.github.escposjava.print;

public interface Printer {
	void open();

	void write(byte[] command);

	void close();
}
