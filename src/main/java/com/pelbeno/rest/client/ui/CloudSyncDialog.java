/*
 * Checks the link to the remote order data service, shows its status and a store link, and runs a
 * sync in a background SwingWorker while showing its progress. runSync checks the connection and
 * stores an outlet id on the restaurant if none is set. It then starts a Worker, whose
 * doInBackground calls performSync, which passes this dialog to SyncService.sync as its
 * ProgressObserver. The observer callbacks post bar, label and log updates to the event thread,
 * and progress(int, String) and subProgress(int, String) throw InterruptedException once the
 * worker is cancelled. Worker.done and the finally block of performSync share syncRunning to
 * decide when Sync and Close come back.
 */
package com.pelbeno.rest.client.ui;

import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.config.AppProperties;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.PosButton;
import com.telvelix.swing.PosSmallButton;
import com.telvelix.swing.PosUIManager;
import com.telvelix.ui.TitlePanel;
import com.telvelix.ui.dialog.POSDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.POSUtil;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.pelbeno.telvelix.mqtt.service.ProgressObserver;
import com.pelbeno.rest.service.MenugreatOrderDataService;
import com.pelbeno.rest.service.SyncService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.DefaultCaret;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own ProgressObserver, so the sync code drives this dialog's bars, labels and log
 * directly.
 */
public class CloudSyncDialog extends POSDialog implements ProgressObserver {

	private static final Color SUCCESS_COLOR = new Color(126, 180, 69);
	/**
	 * Set on the Sync button and on each Worker; doInBackground runs performSync only when the
	 * worker's command equals this value.
	 */
	private static final String ACTION_COMMAND = "UND";
	private PosSmallButton syncButton;
	private PosButton closeButton;
	private JLabel statusLabel;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JProgressBar subProgressBar;
	private JLabel subProgressLabel;
	private PosSmallButton cancelButton;
	private JLabel linkLabel;
	/**
	 * Replaced by runSync on each sync; the Cancel button, the progress callbacks and done() all
	 * read it, so they act on the most recent worker.
	 */
	private Worker worker;
	/** Set while performSync runs; a sync cancelled meanwhile gets Sync and Close back only when it stops. */
	private volatile boolean syncRunning;
	private JTextArea logArea;
	private JPanel progressPanel;
	private JPanel logPanel;
	private JButton urlButton;

	/**
	 * When true, showing the dialog starts a sync at once if the service reports a connection.
	 */
	private boolean performAutoSync;

	public CloudSyncDialog() throws HeadlessException {
		super(POSUtil.getFocusedWindow(), "");
		setTitle(AppProperties.getAppName());
		bindListeners();
	}

	public void setPerformAutoSync(boolean performAutoSync) {
		this.performAutoSync = performAutoSync;
	}

	/**
	 * Refreshes the status before the dialog is shown; startSync only queues the sync on the event
	 * thread, so it does not run inside this call.
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			refreshConnectionStatus();
			if (performAutoSync) {
				startSync();
			}
		}
		super.setVisible(b);
	}

	@Override
	protected void initUI() {
		super.initUI();

		setLayout(new BorderLayout(5, 5));

		// hidemode 3 makes hidden panels take no space, so only the summary shows until a sync
		// opens the progress and log panels.
		JPanel content = new JPanel(
				new MigLayout("inset 0 0 10 0,fill,hidemode 3"));

		JPanel summaryPanel = new JPanel(new MigLayout("fillx,hidemode 3"));
		JPanel buttonPanel = new JPanel(new MigLayout(
				"fill,hidemode 3", "", ""));

		TitlePanel titlePanel = new TitlePanel();
		titlePanel
				.setTitle(MenugreatConnectorMessages.getString("CloudSyncDialog.0")); //$NON-NLS-1$

		statusLabel = new JLabel();
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		// Maximum 100 here; performSync raises it to 105 for the duration of a sync.
		progressBar.setMaximum(100);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(PosUIManager.getSize(0, 30));
		progressLabel = new JLabel(""); //$NON-NLS-1$
		progressBar.setVisible(false);

		subProgressBar = new JProgressBar();
		subProgressBar.setValue(0);
		subProgressBar.setMaximum(100);
		subProgressBar.setStringPainted(true);
		subProgressBar.setPreferredSize(PosUIManager.getSize(0, 30));
		subProgressLabel = new JLabel(""); //$NON-NLS-1$
		subProgressBar.setVisible(false);

		cancelButton = new PosSmallButton(
				MenugreatConnectorMessages.getString("Cancel")); //$NON-NLS-1$
		cancelButton.setVisible(false);

		closeButton = new PosButton(
				MenugreatConnectorMessages.getString("Close")); //$NON-NLS-1$
		linkLabel = makeBold(new JLabel(
				MenugreatConnectorMessages.getString("CloudRegistrationPanel.8"))); //$NON-NLS-1$
		syncButton = new PosSmallButton(MenugreatConnectorMessages.getString("Sync")); //$NON-NLS-1$
		// Stays disabled until a connection check enables it through setSyncEnabled.
		syncButton.setEnabled(false);
		syncButton.setActionCommand(ACTION_COMMAND);

		summaryPanel
				.add(makeBold(new JLabel(MenugreatConnectorMessages.getString("CloudSyncDialog.9"))), "split 3"); //$NON-NLS-1$
		summaryPanel.add(statusLabel, "grow,wrap"); //$NON-NLS-1$
		statusLabel.setFocusable(true);

		urlButton = new JButton();
		urlButton.setFocusable(false);
		urlButton.setHorizontalAlignment(SwingConstants.RIGHT);
		// The button's text is the store URL from buildStoreUrl, but clicking it opens the
		// auto-login token URL fetched from the service.
		urlButton.addActionListener(e -> openOroHubLogin());
		urlButton.setForeground(Color.RED);
		urlButton.setFont(new Font(urlButton.getFont().getName(), Font.BOLD, 11));
		
		summaryPanel.add(linkLabel, "split 2"); //$NON-NLS-1$
		summaryPanel.add(urlButton, "wrap"); //$NON-NLS-1$

		JPanel btnPanel = new JPanel(new MigLayout("wrap 1,hidemode 3"));
		btnPanel.add(syncButton, "right"); //$NON-NLS-1$

		content.add(summaryPanel, "top,left,pushx,growx,split 2"); //$NON-NLS-1$
		content.add(btnPanel, "top,wrap,gapafter 5"); //$NON-NLS-1$

		// Nine rows by fifty columns; word wrapping keeps long sync messages within the visible
		// width.
		logArea = new JTextArea(9, 50);
		logArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		logArea.setEditable(false);
		logArea.setWrapStyleWord(true);
		logArea.setLineWrap(true);
		logArea.setAutoscrolls(true);
		logArea.setBackground(Color.white);

		progressPanel = new JPanel(new MigLayout("fillx,hidemode 3"));
		progressPanel.setVisible(false);

		progressPanel
				.add(progressLabel, "gapleft 5,right,newline,split 3,gapafter 10"); //$NON-NLS-1$
		progressPanel.add(progressBar, "growx,h " + PosUIManager.getSize(35)); //$NON-NLS-1$
		progressPanel.add(cancelButton, "gapafter 10,h " + PosUIManager.getSize(35)); //$NON-NLS-1$

		progressPanel
				.add(subProgressLabel, "gapleft 5,right,newline,split 3,gapafter 10"); //$NON-NLS-1$
		progressPanel.add(subProgressBar,
				"growx,gapafter 10,h " + PosUIManager.getSize(35)); //$NON-NLS-1$

		logPanel = new JPanel(new MigLayout("fill,hidemode 3"));
		logPanel.add(new JScrollPane(logArea),
				"pushx,grow,gapleft 10,gapright 10"); //$NON-NLS-1$
		logPanel.setVisible(false);

		content.add(progressPanel, "growx,wrap"); //$NON-NLS-1$

		content.add(logPanel, "push,grow"); //$NON-NLS-1$

		buttonPanel.add(new JSeparator(), "growx,gaptop 0,gapbottom 0,wrap"); //$NON-NLS-1$
		buttonPanel.add(closeButton, "center"); //$NON-NLS-1$

		syncButton.addActionListener(e -> {
			this.runSync();
		});

		cancelButton.addActionListener(e -> cancelWorker());

		add(titlePanel, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	private static JLabel makeBold(JLabel label) {
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * Runs the sync only if the service reports a connection and otherwise does nothing, with no
	 * message; an exception from the connection query is shown as an error dialog.
	 */
	public void startSync() {
		SwingUtilities.invokeLater(() -> {
			try {
				if (MenugreatOrderDataService.get().isConnected()) {
					this.runSync();
				}
			} catch (Exception e1) {
				POSMessageDialog.showError(this, e1.getMessage(), e1);
			}
		});
	}

	/**
	 * Does nothing when desktop browsing is unsupported; a malformed URL or a failure to launch
	 * the browser is reported over the focused window.
	 */
	private static void openOroHubLogin() {
		try {
			final URI uri = new URI(
					MenugreatOrderDataService.get().getOroHubAutoLoginTokenUrl());
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(uri);
			}
		} catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(),
					e);
		}
	}

	private static void doNothing() {
	}

	/**
	 * cancel(true) marks the worker cancelled at once and interrupts its thread; the sync itself
	 * stops at its next progress(int, String) or subProgress(int, String) call, which sees
	 * isCancelled and throws.
	 */
	private void cancelWorker() {
		worker.cancel(true);
	}

	public void doVisibleDetailsView(boolean b) {
		progressPanel.setVisible(b);
		logPanel.setVisible(b);
	}

	/**
	 * Clears the log and shows the details, checks the connection, makes sure an outlet id is
	 * stored, then starts the worker; Sync and Close stay disabled until done() or the finally
	 * block of performSync turns them back on.
	 */
	private void runSync() {
		try {
			doVisibleDetailsView(true);
			logArea.setText(""); //$NON-NLS-1$

			// checkConnection also writes the status label; a failed check leaves Sync disabled
			// and stops here with a message.
			boolean connected = checkConnection();
			syncButton.setEnabled(connected);

			if (!connected) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(),
						MenugreatConnectorMessages.getString("DatabaseConfigurationDialog.32")); //$NON-NLS-1$
				return;
			}
			Restaurant restaurant = RestaurantDAO.getRestaurant();
			// When the prompt returns null, the sync still starts without an outlet id; an
			// exception from the prompt lands in the catch below and no sync starts.
			if (StringUtils.isBlank(restaurant.getProperty("outlet_id"))) { //$NON-NLS-1$
				String selectedOutlet = CloudSyncAction.getOutlet();
				if (selectedOutlet != null) {
					restaurant.addProperty("outlet_id", selectedOutlet); //$NON-NLS-1$
					RestaurantDAO.getInstance().saveOrUpdate(restaurant);
				}
			}

			worker = new Worker();
			worker.setActionCommand(ACTION_COMMAND); // Prepare for sync
			// Disabled before execute, so a second click cannot start a parallel worker.
			syncButton.setEnabled(false);
			closeButton.setEnabled(false);
			worker.execute();

		} catch (Exception e) {
			POSMessageDialog.showError(this, e.getMessage(), e);
		}
	}

	/**
	 * Requires closeButton to exist already, so it must run after initUI has built the controls.
	 */
	private void bindListeners() {
		closeButton.addActionListener(e -> {
			try {
				logArea.setText(""); //$NON-NLS-1$
				dispose();
			} catch (Exception e2) {
				POSMessageDialog.showError(this, e2.getMessage(), e2);
			}
		});

		// The window's close box disposes the dialog like Close does, but leaves the log text as
		// it is.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void refreshConnectionStatus() {
		try {
			updateConnectionState(MenugreatOrderDataService.get().isConnected());
		} catch (Exception e) {
			POSMessageDialog.showError(this, e.getMessage(), e);
		}
	}

	/**
	 * A null argument makes it query the service again, which is how restoreControls uses it after
	 * a sync. The restaurant is refreshed through RestaurantDAO first, so the URL button reflects
	 * properties saved since it was loaded. Any failure is only logged, and the label and Sync
	 * button keep their previous state.
	 */
	private void updateConnectionState(Boolean connected) {
		try {
			if (connected == null) {
				connected = MenugreatOrderDataService.get().isConnected();
			}
			Restaurant restaurant = RestaurantDAO.getRestaurant();
			RestaurantDAO.getInstance().refresh(restaurant);
			updateUrlButton(restaurant);

			if (connected) {
				statusLabel.setText(toCenteredHtml(
						MenugreatConnectorMessages.getString("CloudSyncDialog.25"))); //$NON-NLS-1$
			} else {
			    statusLabel.setText(
	                        MenugreatConnectorMessages.getString("CloudSyncDialog.2"));
			}
			setSyncEnabled(connected);
		} catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}

	private void updateUrlButton(Restaurant restaurant) {
		urlButton.setText(buildStoreUrl(restaurant));
	}

	/**
	 * Example: the service URL "x/api" and store_url "abc" give "x/api/store/abc"; a blank service
	 * URL gives empty text, and a missing store_url gives a URL ending in "store/".
	 */
	private static String buildStoreUrl(Restaurant restaurant) {
		String serviceUrl = restaurant
				.getProperty("menugreat.web.service.url"); //$NON-NLS-1$
		if (StringUtils.isBlank(serviceUrl))
			return ""; //$NON-NLS-1$

		if (!serviceUrl.endsWith("/")) {
			serviceUrl = serviceUrl + "/"; //$NON-NLS-1$
		}

		String storeUrl = StringUtils.defaultString(restaurant
				.getProperty("store_url"));

		return serviceUrl + "store/" + storeUrl; //$NON-NLS-1$
	}

	/**
	 * Same steps as the Close button's listener: clear the log, then dispose.
	 */
	private void clearAndClose() {
		try {
			logArea.setText(""); //$NON-NLS-1$
			dispose();
		} catch (Exception e2) {
			POSMessageDialog.showError(this, e2.getMessage(), e2);
		}
	}

	/**
	 * Returns true only when a 200 response is held at the end. A non-200 response puts the
	 * service's message in the status label; a null response leaves the label unchanged. If the
	 * call itself throws, the error text stays and false is returned. A failure while saving the
	 * customer id still ends in true, because the 200 response is already held.
	 */
	private boolean checkConnection() {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		RestaurantDAO.getInstance().refresh(restaurant);
		PosResponse checkConnection = null;
		try {

			checkConnection = MenugreatOrderDataService.get().checkConnection();
			if (checkConnection != null
					&& checkConnection.getResponseCode() == 200) {
				// isEmpty rather than isBlank, so a whitespace-only id counts as set and is not
				// replaced; only the first successful check stores the id.
				if (StringUtils.isEmpty(restaurant.getProperty("menugreat.web.service.customer.id"))) { //$NON-NLS-1$
					restaurant.addProperty("menugreat.web.service.customer.id", //$NON-NLS-1$
							checkConnection.getCustomerId());
					RestaurantDAO.getInstance().saveOrUpdate(restaurant);
				}
			}
		} catch (Exception e) {
			statusLabel.setText(toCenteredHtml(
					MenugreatConnectorMessages.getString("CloudSyncDialog.23"))); //$NON-NLS-1$
			setSyncEnabled(false);
		}

		if (checkConnection != null) {
			if (checkConnection.getResponseCode() == 200) {
				PosLog.info(getClass(), "Connected"); //$NON-NLS-1$
				statusLabel.setText(toCenteredHtml(
						MenugreatConnectorMessages.getString("CloudSyncDialog.25"))); //$NON-NLS-1$
				setSyncEnabled(true);
				return true;
			} else {
				statusLabel.setText(toCenteredHtml(checkConnection.getMsg()));
			}
		}
		return false;
	}

	private void setSyncEnabled(boolean enable) {
		syncButton.setEnabled(enable);
	}

	/**
	 * HTML text lets the JLabel render the message centered.
	 */
	private static String toCenteredHtml(String s) {
		return "<html><center>" + s + "</center></html>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds a new dialog with a 650 by 570 minimum size taken through PosUIManager and opens it;
	 * this path leaves auto-sync off.
	 */
	public static CloudSyncDialog show(Frame frame) {
		CloudSyncDialog dialog = new CloudSyncDialog();
		dialog.setMinimumSize(PosUIManager.getSize(650, 570));
		dialog.open();
		return dialog;
	}

	/**
	 * Runs on the worker thread, not the event thread, so the controls are changed on the event
	 * thread. The maximum of 105 leaves room above the 100 that is set after sync finishes.
	 */
	private void performSync() {
		syncRunning = true;
		try {
			try {
				SwingUtilities.invokeLater(() -> {
					progressBar.setMaximum(105);
					progressBar.setVisible(true);
					cancelButton.setVisible(true);
					progressBar.setValue(0);
					progressLabel.setForeground(Color.BLUE);
				});
				// Blocks this worker thread until the sync returns. An InterruptedException, which
				// progress(int, String) and subProgress(int, String) throw after a cancel, ends it
				// early.
				SyncService.sync(this);

				SwingUtilities.invokeLater(() -> {
					progressBar.setValue(100);
					progressLabel.setText(
							MenugreatConnectorMessages.getString("CloudSyncDialog.29")); //$NON-NLS-1$
					progressLabel.setForeground(SUCCESS_COLOR);
				});
			} catch (InterruptedException e) {
				PosLog.info(getClass(), MenugreatConnectorMessages.getString("CloudSyncDialog.1")); //$NON-NLS-1$
				SwingUtilities.invokeLater(() -> {
					progressLabel.setText(
							MenugreatConnectorMessages.getString("CloudSyncDialog.1")); //$NON-NLS-1$
					progressLabel.setForeground(Color.BLACK);
					restoreControls(true);
				});
				worker.cancel(true);
			} catch (Exception e) {
				printInfo("failed"); //$NON-NLS-1$
				PosLog.error(getClass(), e);
				SwingUtilities.invokeLater(() -> {
					progressLabel.setText(
							MenugreatConnectorMessages.getString("CloudSyncDialog.30")); //$NON-NLS-1$
					progressLabel.setForeground(Color.RED);
				});
			}
		} catch (PosException e) {
			SwingUtilities.invokeLater(() -> POSMessageDialog.showError(MenugreatConnectorMessages.getString("CloudSyncDialog.31"))); //$NON-NLS-1$
		} catch (Exception e) {
			SwingUtilities.invokeLater(() -> POSMessageDialog.showError(this,
					MenugreatConnectorMessages.getString("CloudSyncDialog.31"), e)); //$NON-NLS-1$
		} finally {
			// Runs on every path. syncRunning is cleared before the queued check, so if a
			// cancelled worker's done() ran while the sync was still going, Sync and Close are
			// enabled here instead.
			hideSubProgressView();
			syncRunning = false;
			SwingUtilities.invokeLater(() -> {
				if (worker.isCancelled()) {
					syncButton.setEnabled(true);
					closeButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Runs the sync off the event thread. done() resets the controls in the normal case, and in
	 * the cancelled case once the sync has stopped.
	 */
	class Worker extends SwingWorker<Void, Void> {
		/**
		 * Must be set before execute, since doInBackground compares it with ACTION_COMMAND.
		 */
		private String actionCommand;
		private CloudSyncDialog dialog;

		public Worker() {
			dialog = CloudSyncDialog.this;
		}

		public void setActionCommand(String actionCommand) {
			this.actionCommand = actionCommand;
		}

		@Override
		protected Void doInBackground() throws Exception {
			if (actionCommand.equals(ACTION_COMMAND)) {
				dialog.performSync();
			}
			return null;
		}

		@Override
		protected void done() {
			super.done();
			// A cancel calls this at once, while the sync may still run: Sync and Close come back
			// here only if it has stopped, else at the end of performSync, so no second sync
			// starts beside it. Connection state is not re-queried; restoreControls is skipped.
			if (dialog.worker.isCancelled()) {
				dialog.progressBar.setVisible(false);
				dialog.cancelButton.setVisible(false);
				dialog.syncButton.setEnabled(!dialog.syncRunning);
				dialog.closeButton.setEnabled(!dialog.syncRunning);
				return;
			}

			// Normal end or failure: hide the bar and Cancel, enable Sync and Close, and re-query
			// the connection.
			dialog.restoreControls(true);
		}
	}

	/**
	 * true means idle: bar and Cancel hidden, Sync and Close enabled; false reverses all four. It
	 * ends with a fresh connection query, which disables Sync again if the service is no longer
	 * connected.
	 */
	private void restoreControls(boolean enable) {
		progressBar.setVisible(!enable);
		cancelButton.setVisible(!enable);
		syncButton.setEnabled(enable);
		closeButton.setEnabled(enable);

		updateConnectionState(null);
	}

	/**
	 * Unlike progress(int, String), it makes no cancel check and sets the bar on the calling
	 * thread.
	 */
	public void progress(int n) {
		progressBar.setValue(n);
	}

	@Override
	public void progress(String msg) {
		SwingUtilities.invokeLater(() -> progressLabel.setText(msg));
	}

	@Override
	public void progress(int n, String msg) throws Exception {
		if (worker.isCancelled()) {
			throw new InterruptedException(
					MenugreatConnectorMessages.getString("CloudSyncDialog.1")); //$NON-NLS-1$
		}
		SwingUtilities.invokeLater(() -> {
			progressBar.setValue(n);
			progressLabel.setText(msg);
		});
	}

	/**
	 * Shows the sub bar reset to 0 under the given label, on the calling thread.
	 */
	public void subProgress(String label) {
		subProgressLabel.setText(label);
		subProgressLabel.setVisible(true);
		subProgressBar.setVisible(true);
		subProgressBar.setValue(0);
	}

	/**
	 * Checks for a cancel first and hides the sub bar before throwing; otherwise shows the sub bar
	 * with value n and the message.
	 */
	public void subProgress(int n, String msg) throws Exception {
		if (worker.isCancelled()) {
			hideSubProgressView();
			throw new InterruptedException(
					MenugreatConnectorMessages.getString("CloudSyncDialog.1")); //$NON-NLS-1$
		}

		subProgressLabel.setVisible(true);
		subProgressBar.setVisible(true);
		subProgressBar.setValue(n);
		subProgressLabel.setText(msg);
	}

	@Override
	public void hideSubProgressView() {
		SwingUtilities.invokeLater(() -> {
			subProgressBar.setVisible(false);
			subProgressLabel.setVisible(false);
		});
	}

	/**
	 * Sets the caret to ALWAYS_UPDATE and moves it to the end so the log scrolls to the newest
	 * text. Calls to this method come from the worker thread, so it runs on the event thread.
	 */
	@Override
	public void printInfo(String msg) {
		SwingUtilities.invokeLater(() -> {
			logArea.append(msg);
			DefaultCaret caret = (DefaultCaret) logArea.getCaret();
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			logArea.setCaretPosition(logArea.getDocument().getLength());
		});
	}

	/**
	 * Appends on the calling thread and adds no newline, so callers supply line breaks.
	 */
	public void printError(String msg) {
		logArea.append(msg);
	}

	/**
	 * Hands this dialog to the sync code as the parent component for anything it shows.
	 */
	public Component getParentComponent() {
		return this;
	}

}
