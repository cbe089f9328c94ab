package com.telvelix.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

// PROVISIONAL (branch uikit): only the member the UI kit calls; the owner's POSUtil replaces it.
public class POSUtil {

	public static Window getFocusedWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
	}
}
