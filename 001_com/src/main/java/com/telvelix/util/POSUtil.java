package com.telvelix.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import com.telvelix.bo.ui.BackOfficeWindow;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.main.Application;

/**
 * Helpers of the program.
 */
public class POSUtil {
	private static BackOfficeWindow backOfficeWindow;

	/**
	 * Opens the back office; on its first opening each started plug-in adds its menus.
	 */
	public static BackOfficeWindow getBackOfficeWindow() {
		if (backOfficeWindow == null) {
			backOfficeWindow = new BackOfficeWindow();
			for (OnlineOrderPlugin plugin : Application.getInstance().getPlugins()) {
				plugin.initBackoffice();
			}
		}
		backOfficeWindow.setVisible(true);
		return backOfficeWindow;
	}

	public static void closeBackOfficeWindow() {
		if (backOfficeWindow != null) {
			backOfficeWindow.dispose();
			backOfficeWindow = null;
		}
	}

	public static Window getFocusedWindow() {
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		return window == null ? Application.getPosWindow() : window;
	}

	/**
	 * A query result as an amount: a number's double value, 0 for anything else (such as the null
	 * sum of no rows).
	 */
	public static double getDoubleAmount(Object result) {
		return result instanceof Number ? ((Number) result).doubleValue() : 0;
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
}
