package com.telvelix.swing;

import java.awt.Dimension;

/**
 * Scales the sizes the screens ask for by the factor in the system property telvelix.ui.scale (1 by
 * default), so a terminal with a large or dense screen can enlarge every dialog and control alike.
 */
public class PosUIManager {
	/**
	 * Read once when the class loads, so a change takes effect only after a restart; a value that
	 * is not a number makes the class fail to load.
	 */
	private static final double SCALE = Double.parseDouble(System.getProperty("telvelix.ui.scale", "1")); //$NON-NLS-1$ //$NON-NLS-2$

	public static int getSize(int size) {
		// Rounds half up; for example, 15 at scale 1.5 is 22.5, which gives 23.
		return (int) Math.round(size * SCALE);
	}

	public static Dimension getSize(int width, int height) {
		return new Dimension(getSize(width), getSize(height));
	}
}
