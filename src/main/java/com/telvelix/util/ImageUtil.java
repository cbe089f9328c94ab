package com.telvelix.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ImageUtil {
	/**
	 * The icon drawn on a white ground without transparency, as a JPEG would hold it; null for an icon
	 * without size.
	 */
	public static ImageIcon pngToJpg(ImageIcon icon) {
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
			return null;
		}
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// White is painted first because TYPE_INT_RGB has no alpha, and transparent pixels would
		// otherwise come out black.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return new ImageIcon(image);
	}
}
