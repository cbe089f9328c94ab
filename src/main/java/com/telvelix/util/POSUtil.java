package com.telvelix.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import com.telvelix.bo.ui.BackOfficeWindow;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.main.Application;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import org.apache.commons.lang3.StringUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
			// Assigned before the plug-ins run, because a plug-in's initBackoffice may call this
			// method again; it then finds the window and builds no second one.
			backOfficeWindow = new BackOfficeWindow();
			for (OnlineOrderPlugin plugin : Application.getInstance().getPlugins()) {
				plugin.initBackoffice();
			}
		}
		// Shown again on every call, even when the window already exists.
		backOfficeWindow.setVisible(true);
		return backOfficeWindow;
	}

	public static void closeBackOfficeWindow() {
		if (backOfficeWindow != null) {
			backOfficeWindow.dispose();
			// Cleared so that the next opening builds a new window and the plug-ins add their
			// menus again.
			backOfficeWindow = null;
		}
	}

	public static Window getFocusedWindow() {
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		// Falls back to the POS window when no window of this program has focus.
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
	 * A number's int value, or the text parsed as an int; 0 for anything else.
	 */
	public static int getInteger(Object value) {
		// A Long outside int range is narrowed by intValue. Text such as 12.5 gives 0, and null
		// goes through its text "null" to 0.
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
		// The image must be fully loaded, because getWidth(null) is -1 until its size is known,
		// and a BufferedImage cannot be made with that size.
		BufferedImage blackAndWhite = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = blackAndWhite.createGraphics();
		// Transparent areas are drawn on white, so they print as blank paper rather than black.
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		return blackAndWhite;
	}

	/**
	 * The ids of the objects, for messages and logs.
	 */
	public static <T> List<String> getStringIds(List<T> objects, Class<T> type) {
		return getStringIds(objects, type, "getId"); //$NON-NLS-1$
	}

	/**
	 * What the named getter of the type gives for each of the objects, as text.
	 */
	public static <T> List<String> getStringIds(List<T> objects, Class<T> type, String getterName) {
		try {
			// Finds only public getters without arguments, inherited ones included.
			Method getter = type.getMethod(getterName);
			List<String> ids = new ArrayList<>();
			for (T object : objects) {
				// A null result becomes the text "null".
				ids.add(String.valueOf(getter.invoke(object)));
			}
			return ids;
		} catch (ReflectiveOperationException e) {
			// A missing getter, or one that throws, comes out as an IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
