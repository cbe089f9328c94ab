package com.telvelix.ui;

import com.telvelix.swing.PosUIManager;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The heading band at the top of a dialog: a large bold centred title over a separator line.
 */
public class TitlePanel extends JPanel {
	private final JLabel lblTitle = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$

	public TitlePanel() {
		super(new BorderLayout());
		// The font size follows telvelix.ui.scale (18 at scale 1), while the border stays
		// unscaled.
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, PosUIManager.getSize(18)));
		lblTitle.setBorder(new EmptyBorder(10, 10, 10, 10));
		// Without a constraint, BorderLayout puts the label in the centre.
		add(lblTitle);
		add(new JSeparator(), BorderLayout.SOUTH);
	}

	public void setTitle(String title) {
		lblTitle.setText(title);
	}
}
