package com.telvelix.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Helpers of the program.
 */
public class POSUtil {

	public static Window getFocusedWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
	}

	/**
	 * A query result as an amount: a number's double value, 0 for anything else (such as the null
	 * sum of no rows).
	 */
	public static double getDoubleAmount(Object result) {
		return result instanceof Number ? ((Number) result).doubleValue() : 0;
	}
}
