package com.telvelix.bo.ui;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import com.telvelix.config.AppProperties;
import com.telvelix.main.Application;

/**
 * The back-office window; plug-ins add their menus to its menu bar.
 */
public class BackOfficeWindow extends JFrame {
	/**
	 * Made with the window; menus that plug-ins add stay for the window's life.
	 */
	private JMenuBar menuBar = new JMenuBar();

	public BackOfficeWindow() {
		super(AppProperties.getAppName() + " - Back office"); //$NON-NLS-1$
		setIconImage(Application.getApplicationIcon().getImage());
		setJMenuBar(menuBar);
		setSize(800, 600);
	}

	public JMenuBar getBackOfficeMenuBar() {
		return menuBar;
	}
}
