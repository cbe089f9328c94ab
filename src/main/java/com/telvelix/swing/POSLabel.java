package com.telvelix.swing;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A bold label for the headline value of a POS screen (for example the order number).
 */
public class POSLabel extends JLabel {

	public POSLabel() {
		// Keeps the look and feel's font family and size, only making it bold.
		setFont(getFont().deriveFont(Font.BOLD));
	}
}
