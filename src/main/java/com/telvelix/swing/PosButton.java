package com.telvelix.swing;

import javax.swing.JButton;

/**
 * A push button of the POS screens, at least PosUIManager's 40 units high so it is easy to touch.
 */
public class PosButton extends JButton {

	public PosButton() {
		this(null);
	}

	public PosButton(String text) {
		super(text);
		// The minimum grows with telvelix.ui.scale; for example, scale 1.5 gives 60 by 60.
		setMinimumSize(PosUIManager.getSize(40, 40));
	}
}
