/*
 * Shows a dialog that checks the WooCommerce connection, downloads orders on a background
 * SwingWorker, and reports progress and a log. The Sync button, or startSync when auto-sync is
 * set, calls doStartSyncProcess. That checks the connection, disables Sync and Close and runs a
 * new Worker, whose doInBackground calls syncData, which calls sync with the dialog itself as the
 * ProgressObserver. Cancel calls cancel(true) on that worker, so any later progress or subProgress
 * call throws and sync stops. The syncRunning flag and the worker's cancelled state together
 * decide, in Worker.done or at the end of syncData, when Sync and Close are enabled again.
 */
package com.pelbeno.rest.service.ui;

import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.config.AppProperties;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.PosSmallButton;
import com.telvelix.swing.PosUIManager;
import com.telvelix.ui.TitlePanel;
import com.telvelix.ui.dialog.POSDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.POSUtil;
import com.telvelix.woocommerce.WoocommerceMessages;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.pelbeno.telvelix.mqtt.service.ProgressObserver;
import com.pelbeno.woocommerce.service.WooCommerceDataService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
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

public class WooCommerceSyncDialog extends POSDialog implements ProgressObserver {

    /**
     * Foreground of the status label after a sync finishes without an exception.
     */
    private static final Color GREEN_COLOR = new Color(126, 180, 69);
    /**
     * Action command shared by the Sync button and Worker; doInBackground runs syncData only when
     * its command equals this value.
     */
    private static final String UPLOAD_DOWNLOAD = "UND";
    private PosSmallButton btnUploadAndDownload;
    private JButton btnClose;

    private JLabel lblConnectionStatus;
    private JLabel lblRestaurantName;

    private JProgressBar pbSync;
    private JLabel progressStatus;

    private JProgressBar pbSync2;
    private JLabel progressStatus2;

    private PosSmallButton btnCancelSync;
    /**
     * Replaced on every sync start. The cancel button, Worker.done, the end of syncData and the
     * progress checks all read whichever worker is current.
     */
    private Worker syncWorker;
    /** Set while syncData runs; a sync cancelled meanwhile gets Sync and Close back only when it stops. */
    private volatile boolean syncRunning;

    private JTextArea taSyncLog;

    private JPanel cloudSyncInfoMainPanel;
    private JPanel cloudDetailsPanel;

    /**
     * Read in setVisible(true); when true, startSync is queued as soon as the dialog is shown.
     */
    private boolean performAutoSync;

    /**
     * btnClose must already exist when addUIListeners runs here, so initUI has to have been called
     * during the POSDialog constructor.
     */
    public WooCommerceSyncDialog() throws HeadlessException {
        super(POSUtil.getFocusedWindow(), "");
        setTitle(AppProperties.getAppName());
        addUIListeners();
    }

    public void setPerformAutoSync(boolean performAutoSync) {
        this.performAutoSync = performAutoSync;
    }

    /**
     * Showing reloads the connection and restaurant labels each time. startSync only queues its
     * work with invokeLater, so the sync begins on a later event-thread pass rather than inside
     * this call.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            initData();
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

        // With hidemode 3, hidden components take no space, so the hidden progress rows and log
        // panel collapse until a sync starts.
        JPanel cloudSyncMainPanel = new JPanel(new MigLayout("inset 0 0 10 0,fill,hidemode 3"));

        JPanel cloudConnectionPanel = new JPanel(new MigLayout("fillx,hidemode 3"));
        JPanel cloudBottomButtonPanel = new JPanel(new MigLayout("fill,hidemode 3", "", ""));

        TitlePanel titlePanel = new TitlePanel();
        titlePanel.setTitle(WoocommerceMessages.getString("WooCommerceSyncDialog.0"));

        lblConnectionStatus = new JLabel();
        lblRestaurantName = new JLabel();

        // Main bar, range 0 to 100; it stays hidden until syncData shows it.
        pbSync = new JProgressBar();
        pbSync.setValue(0);
        pbSync.setMaximum(100);
        pbSync.setStringPainted(true);
        pbSync.setPreferredSize(PosUIManager.getSize(0, 30));

        progressStatus = new JLabel("");
        pbSync.setVisible(false);

        pbSync2 = new JProgressBar();
        pbSync2.setValue(0);
        pbSync2.setMaximum(100);
        pbSync2.setStringPainted(true);
        pbSync2.setPreferredSize(PosUIManager.getSize(0, 30));

        progressStatus2 = new JLabel("");
        pbSync2.setVisible(false);

        // Shown by syncData and hidden again by Worker.done, so it is only visible while a sync
        // can be cancelled.
        btnCancelSync = new PosSmallButton(WoocommerceMessages.getString("Cancel"));
        btnCancelSync.setVisible(false);

        btnClose = new JButton(WoocommerceMessages.getString("Close"));

        btnUploadAndDownload = new PosSmallButton(WoocommerceMessages.getString("Sync"));
        // Disabled until updateRestaurantInfo or checkConnection finds the service connected.
        btnUploadAndDownload.setEnabled(false);

        btnUploadAndDownload.setActionCommand(UPLOAD_DOWNLOAD);

        cloudConnectionPanel.add(getBoldLabel(new JLabel(WoocommerceMessages.getString("WooCommerceSyncDialog.1") + ":")), "split 3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        cloudConnectionPanel.add(lblConnectionStatus, "grow,wrap");
        lblConnectionStatus.setFocusable(true);

        JLabel comp = getBoldLabel(new JLabel(WoocommerceMessages.getString("WooCommerceSyncDialog.2") + ":")); //$NON-NLS-1$
        comp.setVerticalAlignment(SwingConstants.TOP);
        cloudConnectionPanel.add(comp, "aligny top,split 2");
        cloudConnectionPanel.add(lblRestaurantName, "gapx 0,span,push,grow,wrap");

        JPanel syncButtonPanel = new JPanel(new MigLayout("wrap 1,hidemode 3"));
        syncButtonPanel.add(btnUploadAndDownload, "right");

        cloudSyncMainPanel.add(cloudConnectionPanel, "top,left,pushx,growx,split 2");
        cloudSyncMainPanel.add(syncButtonPanel, "top,wrap,gapafter 5");

        updateView();

        // Read-only log, 9 rows by 50 columns, wrapping at word boundaries; print and printInfo
        // append to it.
        taSyncLog = new JTextArea(9, 50);
        taSyncLog.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        taSyncLog.setEditable(false);
        taSyncLog.setWrapStyleWord(true);
        taSyncLog.setLineWrap(true);
        taSyncLog.setAutoscrolls(true);
        taSyncLog.setBackground(Color.white);

        // Holds the two progress rows and is made visible by doVisibleDetailsView(true) when a
        // sync starts.
        cloudSyncInfoMainPanel = new JPanel(new MigLayout("fillx,hidemode 3"));
        cloudSyncInfoMainPanel.setVisible(false);

        // Each split 3 puts label, bar and (in the first row) the cancel button on one line; the
        // second row is the sub-progress used by subProgress.
        cloudSyncInfoMainPanel.add(progressStatus, "gapleft 5,right,newline,split 3,gapafter 10");
        cloudSyncInfoMainPanel.add(pbSync, "growx,h " + PosUIManager.getSize(35));
        cloudSyncInfoMainPanel.add(btnCancelSync, "gapafter 10,h " + PosUIManager.getSize(35));

        cloudSyncInfoMainPanel.add(progressStatus2, "gapleft 5,right,newline,split 3,gapafter 10");
        cloudSyncInfoMainPanel.add(pbSync2, "growx,gapafter 10,h " + PosUIManager.getSize(35));

        cloudDetailsPanel = new JPanel(new MigLayout("fill,hidemode 3"));
        cloudDetailsPanel.add(new JScrollPane(taSyncLog), "pushx,grow,gapleft 10,gapright 10");
        cloudDetailsPanel.setVisible(false);

        cloudSyncMainPanel.add(cloudSyncInfoMainPanel, "growx,wrap");
        cloudSyncMainPanel.add(cloudDetailsPanel, "push,grow");

        cloudBottomButtonPanel.add(new JSeparator(), "growx,gaptop 0,gapbottom 0,wrap"); //$NON-NLS-1$
        cloudBottomButtonPanel.add(btnClose, "center"); //$NON-NLS-1$

        //Add Listeners
        btnUploadAndDownload.addActionListener(e -> doStartSyncProcess());
        // Cancel only requests cancellation; the running sync notices it at its next progress
        // call.
        btnCancelSync.addActionListener(e -> doStopSyncProcess());

        add(titlePanel, BorderLayout.NORTH);
        add(cloudSyncMainPanel, BorderLayout.CENTER);
        add(cloudBottomButtonPanel, BorderLayout.SOUTH);
    }

    private JLabel getBoldLabel(JLabel label) {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Used for auto-sync. It starts only if the service reports connected; otherwise the dialog
     * just stays open, and any exception is shown as an error dialog.
     */
    public void startSync() {
        SwingUtilities.invokeLater(() -> {
            try {
                if (WooCommerceDataService.get().isConnected()) {
                    doStartSyncProcess();
                }
            } catch (Exception e) {
                POSMessageDialog.showError(this, e.getMessage(), e);
            }
        });
    }

    private void updateView() {

    }

    /**
     * cancel(true) also interrupts the worker thread. Worker.done is run straight away for a
     * cancelled worker, while syncData may still be running.
     */
    private void doStopSyncProcess() {
        syncWorker.cancel(true);
    }

    /**
     * Shows or hides the progress rows and the log together.
     */
    public void doVisibleDetailsView(boolean isShowMessage) {
        cloudSyncInfoMainPanel.setVisible(isShowMessage);
        cloudDetailsPanel.setVisible(isShowMessage);
    }

    /**
     * Runs on the event thread. It clears the log, then checkConnection decides whether to go on.
     * If the check fails, Sync is disabled and a message is shown; if it passes, a new worker
     * starts with Sync and Close disabled.
     */
    private void doStartSyncProcess() {
        try {
            doVisibleDetailsView(true);
            taSyncLog.setText(""); //$NON-NLS-1$

            boolean checkConnection = checkConnection();
            btnUploadAndDownload.setEnabled(checkConnection);

            if (!checkConnection) {
                POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceSyncDialog.3")); //$NON-NLS-1$
                return;
            }
            // A SwingWorker runs only once, so each sync needs a fresh Worker.
            syncWorker = new Worker();
            syncWorker.setActionCommand(UPLOAD_DOWNLOAD);
            // Sync and Close stay disabled while the worker runs; Worker.done turns them back on,
            // or the end of syncData after a cancel.
            btnUploadAndDownload.setEnabled(false);
            btnClose.setEnabled(false);
            syncWorker.execute();
        } catch (Exception e) {
            POSMessageDialog.showError(this, e.getMessage(), e);
        }
    }

    private void addUIListeners() {
        btnClose.addActionListener((e) -> doClose());

        // Closing the window disposes the dialog, as the Close button does through doClose.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    private void initData() {
        try {
            updateRestaurantInfo(WooCommerceDataService.get().isConnected());
        } catch (Exception e) {
            POSMessageDialog.showError(this, e.getMessage(), e);
        }
    }

    /**
     * A null argument means "ask the service"; doUpdateButtonState passes null after a finished
     * sync, while initData passes the service's answer directly.
     */
    private void updateRestaurantInfo(Boolean isConnected) {
        try {
            if (isConnected == null) {
                isConnected = WooCommerceDataService.get().isConnected();
            }
            // The restaurant is re-read from the database so the name shown reflects any saved
            // changes, such as the property written after a sync.
            Restaurant store = RestaurantDAO.getRestaurant();

            RestaurantDAO.getInstance().refresh(store);
            // The connection state sets both the status text and whether Sync is enabled.
            if (isConnected) {
                lblConnectionStatus.setText(doMakeCenterText(WoocommerceMessages.getString("WooCommerceSyncDialog.4"))); //$NON-NLS-1$
            } else {
                lblConnectionStatus.setText(WoocommerceMessages.getString("WooCommerceSyncDialog.5")); //$NON-NLS-1$
            }
            doRenderSyncButton(isConnected);
            // Prefixed with a non-breaking space inside HTML so the name sits a little away from
            // its bold caption.
            lblRestaurantName.setText("<html>&nbsp;" + store.getName() + "</html>");
        } catch (Exception e) {
            // Failures here are only logged, leaving the labels and button as they were.
            PosLog.error(getClass(), e);
        }
    }

    private void doClose() {
        try {
            taSyncLog.setText(""); //$NON-NLS-1$
            dispose();
        } catch (Exception e) {
            POSMessageDialog.showError(this, e.getMessage(), e);
        }
    }

    /**
     * Returns true only for response code 200, which also shows the connected text and enables
     * Sync. If the call throws, an error text is shown and Sync is disabled. Any other code shows
     * the response's own message, and false is returned. If the call throws, response stays null
     * and the method falls through to return false.
     */
    private boolean checkConnection() {
        Restaurant store = RestaurantDAO.getRestaurant();
        RestaurantDAO.getInstance().refresh(store);
        PosResponse response = null;
        try {
            response = WooCommerceDataService.get().checkConnection();
        } catch (Exception e) {
            lblConnectionStatus.setText(doMakeCenterText(WoocommerceMessages.getString("WooCommerceSyncDialog.3"))); //$NON-NLS-1$
            doRenderSyncButton(false);
        }

        if (response != null) {
            if (response.getResponseCode() == 200) {
                PosLog.info(getClass(), "Connected"); //$NON-NLS-1$
                lblConnectionStatus.setText(doMakeCenterText(WoocommerceMessages.getString("WooCommerceSyncDialog.4"))); //$NON-NLS-1$
                doRenderSyncButton(true);
                return true;
            } else {
                lblConnectionStatus.setText(doMakeCenterText(response.getMsg()));
            }
        }
        return false;
    }

    private void doRenderSyncButton(boolean b) {
        btnUploadAndDownload.setEnabled(b);
    }

    /**
     * Wraps text in HTML so a JLabel centres it and can wrap long messages.
     */
    private String doMakeCenterText(String text) {
        return "<html><center>" + text + "</center></html>";
    }

    /**
     * Opens the dialog without auto-sync, as performAutoSync keeps its default false.
     */
    public static WooCommerceSyncDialog show(Frame parent) {
        WooCommerceSyncDialog dialog = new WooCommerceSyncDialog();
        dialog.setMinimumSize(PosUIManager.getSize(650, 570));
        dialog.open();
        return dialog;
    }

    /**
     * Runs on the worker thread, so the controls are changed on the event thread. The inner catch
     * already handles every Exception and marks the status red, so the outer PosException and
     * Exception handlers are reached only if that handling itself throws.
     */
    private void syncData() {
        // Marks the sync as running so that a Worker.done triggered by a cancel does not re-enable
        // Sync and Close too early.
        syncRunning = true;
        try {
            try {
                // Resets and shows the main bar and cancel button before any progress report
                // arrives.
                SwingUtilities.invokeLater(() -> {
                    pbSync.setMaximum(100);
                    pbSync.setVisible(true);
                    btnCancelSync.setVisible(true);
                    pbSync.setValue(0);
                    progressStatus.setForeground(Color.BLUE);
                });

                // Throws if the download fails or if a progress call finds the worker cancelled;
                // both cases land in the catch below.
                sync(this);

                SwingUtilities.invokeLater(() -> {
                    pbSync.setValue(100);
                    progressStatus.setText(WoocommerceMessages.getString("WooCommerceSyncDialog.8")); //$NON-NLS-1$
                    progressStatus.setForeground(GREEN_COLOR);
                });
            } catch (Exception e1) {
                // Appended to the log without a leading newline, so it follows the last logged
                // text on the same line.
                printInfo("failed");
                PosLog.error(getClass(), e1);
                SwingUtilities.invokeLater(() -> {
                    progressStatus.setText(WoocommerceMessages.getString("WooCommerceSyncDialog.9")); //$NON-NLS-1$
                    progressStatus.setForeground(Color.RED);
                });
            }
        } catch (PosException e1) {
            SwingUtilities.invokeLater(() -> POSMessageDialog.showError(WoocommerceMessages.getString("WooCommerceSyncDialog.9"))); //$NON-NLS-1$
        } catch (Exception e1) {
            SwingUtilities.invokeLater(() -> POSMessageDialog.showError(this, WoocommerceMessages.getString("WooCommerceSyncDialog.9"), e1)); //$NON-NLS-1$
        } finally {
            updateView();
            hideSubProgressView();
            syncRunning = false;
            SwingUtilities.invokeLater(() -> {
                if (syncWorker.isCancelled()) {
                    btnUploadAndDownload.setEnabled(true);
                    btnClose.setEnabled(true);
                }
            });
        }
    }

    /**
     * Reports 50% before downloading, then logs the count: size 0 prints the up-to-date text, 1
     * gives "Successfully saved 1 order." and 3 gives "Successfully saved 3 order's.". The last
     * update time is stored even when nothing was downloaded.
     */
    private void sync(ProgressObserver progressObserver) throws Exception {
        progressObserver.progress(50, "Downloading Woocommerce Order..");
        List<Object> downloadWoocommerceOrders = WooCommerceDataService.get().downloadWoocommerceOrders();

        int size = downloadWoocommerceOrders.size();
        if (size == 0) {
            print("Nothing to download. Everything is up to date.");
        } else {
            String msg = "Successfully saved " + downloadWoocommerceOrders.size() + " order" + ((size > 1) ? "'s." : ".");
            print(msg);
        }
        updateLastUpdateTimeProperty(Ticket.class, new Date());
    }

    /**
     * Stores the formatted time on the restaurant under the key made of the class's simple name, a
     * dot and PROP_LAST_UPDATE_TIME (for Ticket, "Ticket." plus that constant), then saves the
     * restaurant.
     */
    public void updateLastUpdateTimeProperty(Class entityClass, Date time) {
        Restaurant store = RestaurantDAO.getRestaurant();

        store.addProperty(entityClass.getSimpleName() + "." + WooCommerceDataService.PROP_LAST_UPDATE_TIME, WooCommerceDataService.formatSyncTime(time));
        RestaurantDAO.getInstance().saveOrUpdate(store);
    }

    /**
     * Background task for the sync; done runs on the event thread after doInBackground ends or as
     * soon as the task is cancelled.
     */
    class Worker extends SwingWorker<Void, Void> {

        String command; // ACTION command from buttons

        public Worker() {
        }

        public void setActionCommand(String command) {
            this.command = command;
        }

        @Override
        protected Void doInBackground() throws Exception {
            if (command.equals(UPLOAD_DOWNLOAD)) {
                syncData();
            }
            return null;
        }

        @Override
        protected void done() {
            super.done();
            // A cancelled run only restores the buttons, Sync and Close only if it has stopped (a
            // cancel calls this at once; else syncData's end does), so no second sync overlaps it;
            // a completed one also reloads the connection and restaurant labels.
            if (syncWorker.isCancelled()) {
                pbSync.setVisible(false);
                btnCancelSync.setVisible(false);
                btnUploadAndDownload.setEnabled(!syncRunning);
                btnClose.setEnabled(!syncRunning);
            } else {
                doUpdateButtonState(true);
            }
        }
    }

    /**
     * With true, hides the bar and cancel button, enables Sync and Close, and reloads the labels,
     * which can turn Sync off again if the service now reports disconnected.
     */
    private void doUpdateButtonState(boolean b) {
        pbSync.setVisible(!b);
        btnCancelSync.setVisible(!b);
        btnUploadAndDownload.setEnabled(b);
        btnClose.setEnabled(b);
        updateRestaurantInfo(null);
    }

    public void progress(int percent) {
        pbSync.setValue(percent);
    }

    public void progress(String text) {
        progressStatus.setText(text);
    }

    /**
     * Called by sync on the worker thread. Checking for cancellation first is what stops a
     * cancelled sync between steps; the thrown InterruptedException reaches syncData's inner
     * catch, and the bar and text are updated on the event thread.
     */
    @Override
    public void progress(int percent, String text) throws Exception {
        if (syncWorker.isCancelled()) {
            throw new InterruptedException(WoocommerceMessages.getString("WooCommerceSyncDialog.12")); //$NON-NLS-1$
        }
        SwingUtilities.invokeLater(() -> {
            pbSync.setValue(percent);
            progressStatus.setText(text);
        });
    }

    /**
     * Shows the second row reset to 0 with the given text.
     */
    public void subProgress(String text) {
        progressStatus2.setText(text);
        progressStatus2.setVisible(true);
        pbSync2.setVisible(true);
        pbSync2.setValue(0);
    }

    /**
     * Like progress, this aborts a cancelled sync, but it first hides the second row.
     */
    public void subProgress(int percent, String text) throws Exception {
        if (syncWorker.isCancelled()) {
            hideSubProgressView();
            throw new InterruptedException(WoocommerceMessages.getString("WooCommerceSyncDialog.12")); //$NON-NLS-1$
        }
        progressStatus2.setVisible(true);
        pbSync2.setVisible(true);
        pbSync2.setValue(percent);
        progressStatus2.setText(text);
    }

    /**
     * Queued on the event thread because syncData's finally calls it from the worker thread.
     */
    public void hideSubProgressView() {
        SwingUtilities.invokeLater(() -> {
            pbSync2.setVisible(false);
            progressStatus2.setVisible(false);
        });
    }

    /**
     * Called from the worker thread, so the log is changed on the event thread.
     */
    public void printInfo(String msg) {
        SwingUtilities.invokeLater(() -> {
            taSyncLog.append(msg);

            DefaultCaret caret = (DefaultCaret) taSyncLog.getCaret();
            // ALWAYS_UPDATE lets the caret follow appended text, so the log scrolls to show the
            // newest line.
            caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

            // Moving the caret to the end of the document scrolls the log to the newest text.
            taSyncLog.setCaretPosition(taSyncLog.getDocument().getLength());
        });
    }

    public void printError(String msg) {
        taSyncLog.append(msg);
    }

    public Component getParentComponent() {
        return this;
    }

    /**
     * Writes each message to the debug log and starts it on a new line in the dialog log.
     */
    private void print(String msg) {
        PosLog.debug(getClass(), msg);
        printInfo("\n" + msg); //$NON-NLS-1$
    }
}
