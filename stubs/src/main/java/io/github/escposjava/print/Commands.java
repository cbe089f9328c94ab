// Stand-in for the escpos-java library (io.github.escposjava), which Maven Central does not serve:
// the ESC/POS command bytes.
package io.github.escposjava.print;

public class Commands {
	public static final byte[] HW_INIT = { 0x1b, 0x40 };
	public static final byte[] CTL_LF = { 0x0a };
	public static final byte[] PAPER_FULL_CUT = { 0x1d, 0x56, 0x00 };
	public static final byte[] TXT_NORMAL = { 0x1b, 0x21, 0x00 };
	public static final byte[] TXT_BOLD_ON = { 0x1b, 0x45, 0x01 };
	public static final byte[] TXT_BOLD_OFF = { 0x1b, 0x45, 0x00 };
	public static final byte[] TXT_UNDERL_ON = { 0x1b, 0x2d, 0x01 };
	public static final byte[] TXT_UNDERL_OFF = { 0x1b, 0x2d, 0x00 };
	public static final byte[] TXT_ALIGN_LT = { 0x1b, 0x61, 0x00 };
	public static final byte[] TXT_ALIGN_CT = { 0x1b, 0x61, 0x01 };
	public static final byte[] TXT_ALIGN_RT = { 0x1b, 0x61, 0x02 };
	public static final byte[] COLOR_BLACK = { 0x1b, 0x72, 0x00 };
	public static final byte[] COLOR_RED = { 0x1b, 0x72, 0x01 };
}
