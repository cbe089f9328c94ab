package com.telvelix.swing;

import javax.swing.JButton;

/**
 * A button of normal size, for secondary commands beside the touch-sized PosButtons.
 */
public class PosSmallButton extends JButton {

	/**
	 * No minimum size is set, so the look and feel's own size applies.
	 */
	public PosSmallButton(String text) {
		super(text);
	}
}
