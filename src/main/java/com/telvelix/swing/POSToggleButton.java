package com.telvelix.swing;

import javax.swing.JToggleButton;

/**
 * An on/off button of the POS screens (for example an order filter).
 */
public class POSToggleButton extends JToggleButton {

	/**
	 * The text is the caption; the button starts unselected.
	 */
	public POSToggleButton(String text) {
		super(text);
	}
}
