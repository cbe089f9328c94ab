// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// turns text, styles, images, barcodes and cuts into ESC/POS bytes for a Printer.
package io.github.escposjava;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import io.github.escposjava.print.Commands;
import io.github.escposjava.print.Printer;

public class PrinterService {
	/** The code page an ESC/POS printer starts in. */
	private static final Charset CHARSET = Charset.forName("IBM437");
	private static final List<String> HRI_POSITIONS = List.of("OFF", "ABOVE", "BELOW", "BOTH");
	private final Printer printer;

	public PrinterService(Printer printer) {
		this.printer = printer;
	}

	public void open() {
		printer.open();
	}

	public void close() {
		printer.close();
	}

	public void init() {
		write(Commands.HW_INIT);
	}

	public void write(byte[] command) {
		printer.write(command);
	}

	public void print(String text) {
		write(text.getBytes(CHARSET));
	}

	public void print(byte[] align, String text) {
		write(align);
		print(text);
	}

	public void printLn(byte[] align, String text) {
		print(align, text + "\n");
	}

	public void printLeft(String text) {
		print(Commands.TXT_ALIGN_LT, text);
	}

	public void printRight(String text) {
		print(Commands.TXT_ALIGN_RT, text);
	}

	public void lineBreak() {
		lineBreak(1);
	}

	public void lineBreak(int lines) {
		for (int i = 0; i < lines; i++) {
			write(Commands.CTL_LF);
		}
	}

	public void setTextNormal() {
		write(Commands.TXT_NORMAL);
	}

	public void setTextTypeBold() {
		write(Commands.TXT_BOLD_ON);
	}

	public void setTextTypeUnderline() {
		write(Commands.TXT_UNDERL_ON);
	}

	public void setTextTypeNormal() {
		write(Commands.TXT_BOLD_OFF);
		write(Commands.TXT_UNDERL_OFF);
	}

	public void setTextColor(byte[] color) {
		write(color);
	}

	public void cutFull() {
		write(Commands.PAPER_FULL_CUT);
	}

	/**
	 * Prints the image as a raster bit image (GS v 0); a pixel darker than mid-grey prints black.
	 */
	public void printImage(BufferedImage image) {
		int widthBytes = (image.getWidth() + 7) / 8;
		int height = image.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0x1d, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8) });
		for (int y = 0; y < height; y++) {
			for (int xb = 0; xb < widthBytes; xb++) {
				int bits = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = xb * 8 + bit;
					if (x < image.getWidth()) {
						int rgb = image.getRGB(x, y);
						int luminance = ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
						if (luminance < 128) {
							bits |= 0x80 >> bit;
						}
					}
				}
				out.write(bits);
			}
		}
		write(out.toByteArray());
	}

	/**
	 * Prints a CODE128 barcode (GS k 73) centred, with the given bar height in dots (1-255), module
	 * width (2-6), human-readable text position (OFF, ABOVE, BELOW, BOTH) and its font (A or B).
	 */
	public void printBarcode(String code, String type, int height, int moduleWidth, String textPosition, String font) {
		if (!"CODE128".equals(type)) {
			throw new IllegalArgumentException("Unsupported barcode type " + type);
		}
		int position = HRI_POSITIONS.indexOf(textPosition);
		if (height < 1 || height > 255 || moduleWidth < 2 || moduleWidth > 6 || position < 0) {
			throw new IllegalArgumentException("Barcode size or text position out of range");
		}
		byte[] data = ("{B" + code).getBytes(CHARSET);
		write(Commands.TXT_ALIGN_CT);
		write(new byte[] { 0x1d, 0x68, (byte) height, 0x1d, 0x77, (byte) moduleWidth });
		write(new byte[] { 0x1d, 0x48, (byte) position });
		write(new byte[] { 0x1d, 0x66, (byte) ("B".equals(font) ? 1 : 0) });
		write(new byte[] { 0x1d, 0x6b, 73, (byte) data.length });
		write(data);
		lineBreak();
	}
}
