package com.telvelix.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field that selects its whole text when it gains focus, so the first keystroke replaces it.
 */
public class POSTextField extends JTextField {

	public POSTextField() {
		this(0);
	}

	public POSTextField(int columns) {
		super(columns);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Runs on every focus gain, whether by tab, click or code.
				selectAll();
			}
		});
	}
}
