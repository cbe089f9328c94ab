package com.telvelix.config.ui;

import com.telvelix.main.Main;

public class TerminalConfigurationView {

	/**
	 * Restarts the POS so that changed settings take effect.
	 */
	public static void restartPOS() {
		// The same restart that plug-ins use; it runs on the calling thread.
		Main.restart();
	}
}
