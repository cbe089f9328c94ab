// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// a printer reached over TCP (raw port, usually 9100) that gets the ESC/POS bytes as they are written.
package io.github.escposjava.print;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkPrinter extends StreamPrinter {
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private final String address;
	private final int port;

	public NetworkPrinter(String address, int port) {
		this.address = address;
		this.port = port;
	}

	@Override
	public void open() {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
			out = socket.getOutputStream();
		} catch (IOException e) {
			throw new UncheckedIOException("Printer " + address + ":" + port + " cannot be reached", e);
		}
	}
}
