package com.telvelix.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Helpers of the program (provisional: only what the shared model's build needs).
 */
public class POSUtil {

	/**
	 * A query result as an amount: a number's double value, 0 for anything else (such as the null
	 * sum of no rows).
	 */
	public static double getDoubleAmount(Object result) {
		return result instanceof Number ? ((Number) result).doubleValue() : 0;
	}

	/**
	 * A number's int value, or the text parsed as an int; 0 for anything else.
	 */
	public static int getInteger(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : parseInteger(String.valueOf(value));
	}

	/**
	 * The text as an int; 0 when it is no integer.
	 */
	public static int parseInteger(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * The image drawn in black and white only (one bit a pixel), as a receipt printer prints it.
	 */
	public static BufferedImage convertBlackAndWhiteImage(Image image) {
		BufferedImage blackAndWhite = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = blackAndWhite.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		return blackAndWhite;
	}
}
