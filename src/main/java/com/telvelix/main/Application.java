/*
 * Holds the one process-wide Application, made lazily by getInstance, which start fills in a fixed
 * order. It reloads the restaurant row, saving a new one named after the app with a random UUID
 * when none exists. It then resolves this machine's Terminal through getTerminal, hands it to
 * DataProvider and builds the PosWindow. Next it keeps each OnlineOrderPlugin on the class path
 * that passes the licence check and calls its initUI, and only then adds the switchboard and shows
 * the window. shutdown closes the back-office window and disposes the POS window, and a later
 * start rebuilds everything on the same instance.
 */
package com.telvelix.main;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.ImageIcon;

import com.pelbeno.common.util.TerminalUtil;
import com.telvelix.IconFactory;
import com.telvelix.PosLog;
import com.telvelix.config.AppProperties;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Terminal;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.model.dao.TerminalDAO;
import com.telvelix.model.util.DataProvider;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.util.POSUtil;

import net.xeoh.plugins.base.util.ClassPathPlugins;

/**
 * The running program: the shop row, this terminal, the POS window and the started plug-ins.
 */
public class Application {
	/**
	 * System property name read by isDevelopmentMode through Boolean.getBoolean, so the mode is on
	 * only when the JVM property equals "true", case ignored.
	 */
	public static final String DEVELOPMENT_MODE = "telvelix.development"; //$NON-NLS-1$

	private static Application instance;

	private Restaurant restaurant;
	private Terminal terminal;
	private PosWindow posWindow;
	private List<OnlineOrderPlugin> plugins = new ArrayList<>();

	/**
	 * Synchronized so that two threads asking at the same moment on first use cannot create two
	 * instances.
	 */
	public static synchronized Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	/**
	 * Makes the shop row and this terminal on the first start, shows the POS window and starts the plug-ins
	 * found on the class path.
	 */
	public void start() {
		refreshRestaurant();
		if (restaurant == null) {
			restaurant = new Restaurant();
			restaurant.setName(AppProperties.getAppName());
			restaurant.setUuid(UUID.randomUUID().toString());
			RestaurantDAO.getInstance().save(restaurant);
		}
		// Clearing the cached terminal makes getTerminal look the row up again on every start,
		// including a second start after shutdown.
		terminal = null;
		DataProvider.get().setCurrentTerminal(getTerminal());
		posWindow = new PosWindow();
		// A fresh list, so a second start does not keep the plug-ins of the first.
		plugins = new ArrayList<>();
		for (OnlineOrderPlugin plugin : ClassPathPlugins.getPlugins(OnlineOrderPlugin.class)) {
			// Only plug-ins that require a licence are checked; one whose requireLicense is false
			// starts without calling hasValidLicense.
			if (plugin.requireLicense() && !plugin.hasValidLicense()) {
				PosLog.info(getClass(), plugin.getProductName() + " is not started: it has no valid licence."); //$NON-NLS-1$
				continue;
			}
			// Added before initUI, so getPlugins already lists this plug-in while it builds its
			// UI.
			plugins.add(plugin);
			plugin.initUI();
		}
		posWindow.setSwitchboardView(new SwitchboardView());
		posWindow.setVisible(true);
	}

	public void shutdown() {
		POSUtil.closeBackOfficeWindow();
		if (posWindow != null) {
			posWindow.dispose();
		}
	}

	public List<OnlineOrderPlugin> getPlugins() {
		return plugins;
	}

	/**
	 * This terminal's row, made on first use.
	 */
	public Terminal getTerminal() {
		if (terminal == null) {
			// The terminal's id is the system UID from TerminalUtil; a missing row is made and
			// saved under that id, so later lookups on this machine find the same row.
			terminal = TerminalDAO.getInstance().get(TerminalUtil.getSystemUID());
			if (terminal == null) {
				terminal = new Terminal();
				terminal.setId(TerminalUtil.getSystemUID());
				TerminalDAO.getInstance().save(terminal);
			}
		}
		return terminal;
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public void refreshRestaurant() {
		restaurant = RestaurantDAO.getRestaurant();
	}

	public boolean isDevelopmentMode() {
		return Boolean.getBoolean(DEVELOPMENT_MODE);
	}

	/**
	 * Static access through the singleton; it returns null until start has built the window.
	 */
	public static PosWindow getPosWindow() {
		return getInstance().posWindow;
	}

	public static ImageIcon getApplicationIcon() {
		return IconFactory.getIcon("application-icon.png"); //$NON-NLS-1$
	}
}
