/*
 * Builds the main JFrame, titled with the app name and version, that ends the JVM when closed and
 * keeps a MigLayout status bar at its south edge. Application.start later puts the switchboard in
 * the centre through setSwitchboardView.
 */
package com.telvelix.main;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import com.telvelix.config.AppProperties;
import com.telvelix.ui.views.SwitchboardView;

import net.miginfocom.swing.MigLayout;

/**
 * The POS window: the switchboard above a status bar that plug-ins add their panels to.
 */
public class PosWindow extends JFrame {
	/**
	 * Insets of 2 and the columns "[]push[]" push the second cell to the right edge, with the free
	 * space between the two cells.
	 */
	private JPanel statusBar = new JPanel(new MigLayout("ins 2", "[]push[]")); //$NON-NLS-1$ //$NON-NLS-2$
	private SwitchboardView switchboardView;

	public PosWindow() {
		super(AppProperties.getAppName() + " " + AppProperties.getVersion()); //$NON-NLS-1$
		setIconImage(Application.getApplicationIcon().getImage());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1024, 700);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	public void setSwitchboardView(SwitchboardView switchboardView) {
		this.switchboardView = switchboardView;
		// Nothing added earlier is removed; BorderLayout lays out only the last component added to
		// CENTER.
		getContentPane().add(switchboardView, BorderLayout.CENTER);
	}

	public SwitchboardView getSwitchboardView() {
		return switchboardView;
	}

	public JPanel getStatusBar() {
		return statusBar;
	}
}
