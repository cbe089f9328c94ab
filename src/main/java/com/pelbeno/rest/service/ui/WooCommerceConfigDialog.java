/*
 * Builds a non-modal settings dialog where the store's WooCommerce server address, consumer key
 * and consumer secret are entered, tested and saved as properties of the Restaurant record. The
 * constructor lays out the fields and then fills them from the stored properties through
 * updateView, so initComponents must run first. The Test button and OK both pass the typed values
 * to WooCommerceDataService.checkConnection. When the fields are editable, OK also saves the
 * values, refreshes the restaurant and restarts the POS. A read-only webhook delivery URL built
 * from the restaurant's UUID can be copied to the clipboard, and the help button opens a separate
 * frame showing a bundled HTML page.
 */
package com.pelbeno.rest.service.ui;

import com.telvelix.POSConstants;
import com.telvelix.PosException;
import com.telvelix.config.ui.TerminalConfigurationView;
import com.telvelix.main.Application;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.POSPasswordField;
import com.telvelix.swing.POSTextField;
import com.telvelix.swing.PosUIManager;
import com.telvelix.ui.dialog.OkCancelOptionDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.POSUtil;
import com.telvelix.woocommerce.WoocommerceMessages;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.pelbeno.woocommerce.service.WooCommerceDataService;
import com.sun.jersey.api.client.ClientHandlerException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;

public class WooCommerceConfigDialog extends OkCancelOptionDialog {
	public static final String VIEW_NAME = "login"; //$NON-NLS-1$

	private POSTextField tfServerAddress;
	private POSTextField tfConsumerKey;
	private POSPasswordField tfConsumerSecret;

	private JButton btnTest;
	/**
	 * Built on the first click of the help button and kept for later clicks.
	 */
	private JFrame helpWindow;
	private JButton btnHelp;
	/**
	 * Set once in initComponents. When it is false, the credential fields are read-only and
	 * doLogin closes the dialog without checking or saving anything.
	 */
	private boolean enableFields;
	private POSTextField tfWebHookDeliveryUrl;

	public WooCommerceConfigDialog() {
		setTitle(WoocommerceMessages.getString("WooCommerceConfigDialog.0")); //$NON-NLS-1$
		// Non-modal, so the rest of the POS stays usable while the dialog is open.
		setModal(false);

		// The fields must exist before updateView writes the stored values into them.
		initComponents();
		updateView();
	}

	protected void initComponents() {
		JPanel configPanel = new JPanel();
		// Three columns: label, growing field, and a trailing column used only by the copy button.
		// Hidemode 3 makes hidden components take no space.
		configPanel.setLayout(new MigLayout("hidemode 3,fillx,ins 20", "[][fill, grow][]", ""));

		tfServerAddress = new POSTextField();
		tfConsumerKey = new POSTextField();
		tfConsumerSecret = new POSPasswordField();

		setTitlePaneText("<html>" + WoocommerceMessages.getString("WooCommerceConfigDialog.2") + "</html>"); //$NON-NLS-1$

		configPanel.add(new JLabel(WoocommerceMessages.getString("WooCommerceConfigDialog.4") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		// Span 2 lets each credential field cover both the field column and the button column,
		// because only the delivery URL row has a button.
		configPanel.add(tfServerAddress, "grow,span 2, wrap"); //$NON-NLS-1$

		configPanel.add(new JLabel(WoocommerceMessages.getString("WooCommerceConfigDialog.6") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		configPanel.add(tfConsumerKey, "grow,span 2,wrap"); //$NON-NLS-1$

		configPanel.add(new JLabel(WoocommerceMessages.getString("WooCommerceConfigDialog.8") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		configPanel.add(tfConsumerSecret, "grow,span 2,wrap"); //$NON-NLS-1$

		configPanel.add(new JLabel(WoocommerceMessages.getString("WooCommerceConfigDialog.13") + ":")); //$NON-NLS-1$ //$NON-NLS-2$

		// Any call to selectAll on this field only moves the caret to the start, instead of
		// highlighting the text.
		tfWebHookDeliveryUrl = new POSTextField() {

			@Override
			public void selectAll() {
				tfWebHookDeliveryUrl.setCaretPosition(0);
			}

		};
		JButton btnCopy = new JButton(WoocommerceMessages.getString("WooCommerceConfigDialog.14")); //$NON-NLS-1$
		configPanel.add(tfWebHookDeliveryUrl);
		configPanel.add(btnCopy, "alignx right, w 50px!, wrap");

		// The URL depends only on the restaurant, so it is filled in once here and updateView
		// never touches it.
		createWebHookDeliveryUrl(tfWebHookDeliveryUrl);

		// Credentials stay editable until the cloud is configured with existing online orders
		enableFields = !WooCommerceDataService.get().isCloudConfigured() || OnlineOrderDAO.getInstance().getNumTickets() == 0;
		// For example, cloud configured with 3 online-order tickets gives false and locks these
		// fields, while cloud configured with 0 tickets gives true.
		tfServerAddress.setEditable(enableFields);
		tfConsumerKey.setEditable(enableFields);
		tfConsumerSecret.setEditable(enableFields);

		btnTest = new JButton(WoocommerceMessages.getString("WooCommerceConfigDialog.10")); //$NON-NLS-1$
		btnHelp = new JButton(WoocommerceMessages.getString("WooCommerceConfigDialog.15")); //$NON-NLS-1$
		
		btnTest.addActionListener(e -> checkConnection());
		btnHelp.addActionListener(e -> doOpenHelpWindow());
		btnCopy.addActionListener(e -> doCopyDeliveryUrl());

		// Test and Help go on a new row, sharing one split cell aligned to the right.
		configPanel.add(btnTest, "newline,span,split 3,right"); //$NON-NLS-1$
		configPanel.add(btnHelp);
		
		getContentPanel().add(configPanel);
	}


	/**
	 * Appends the restaurant's UUID to a fixed base path, so each store gets its own webhook
	 * endpoint. The field is read-only because its value is derived rather than typed.
	 */
	private void createWebHookDeliveryUrl(POSTextField tfDeliveryUrl) {
		String deliveryUrl = "https://backoffice.example/service/webhook/woocomhook/"; //$NON-NLS-1$
		Restaurant store = RestaurantDAO.getRestaurant();

		tfDeliveryUrl.setText(deliveryUrl + store.getUuid());
		tfDeliveryUrl.setEditable(false);
	}
	
	/**
	 * Puts the field's full text on the system clipboard whatever part of it is selected, then
	 * also calls the field's own copy.
	 */
	private void doCopyDeliveryUrl() {
		StringSelection selection = new StringSelection(tfWebHookDeliveryUrl.getText());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, null);
		tfWebHookDeliveryUrl.copy(); 
	}

	/**
	 * Checks the typed values in order (address, key, secret), showing the message for the first
	 * empty one and stopping there. It tests the values without saving them. A response code of
	 * 200 shows success, any other code shows the response's message, and a null response shows
	 * nothing.
	 */
	protected void checkConnection() {
		PosResponse posResponse;
		
		try {
			String serviceUrl = tfServerAddress.getText();
			String consumerKey = tfConsumerKey.getText();
			String secretCode = new String(tfConsumerSecret.getPassword());
			
			if (StringUtils.isEmpty(serviceUrl)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.1")); //$NON-NLS-1$
				return;
			}

			if (StringUtils.isEmpty(consumerKey)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.11")); //$NON-NLS-1$
				return;
			}

			if (StringUtils.isEmpty(secretCode)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.12")); //$NON-NLS-1$
				return;
			}
			
			
			posResponse = WooCommerceDataService.get().checkConnection(serviceUrl, consumerKey, secretCode);
			if (posResponse != null) {
				if (posResponse.getResponseCode() == 200) {
					POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.3")); //$NON-NLS-1$
				}
				else {
					POSMessageDialog.showError(posResponse.getMsg());
				}
			}
		}
		catch (ClientHandlerException ca) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.5")); //$NON-NLS-1$
		}
		catch (PosException e) {
			POSMessageDialog.showError(e.getMessage());
		}
		catch (Exception e) {
			// Any other failure is shown with the generic error text and the exception details.
			POSMessageDialog.showError(this, POSConstants.ERROR_MESSAGE, e);
		}

	}

	private void closeConfigDialog(boolean canceled) {
		dispose();
	}
	
	/**
	 * Copies the three stored properties into the fields. A missing address becomes an empty
	 * string, while the key and secret are passed on as read. Any failure is shown in a dialog
	 * rather than thrown, so the constructor still finishes.
	 */
	public void updateView() {
		try {			
			Restaurant store = RestaurantDAO.getRestaurant();

			String serverAddress = store.getProperty("woocommerce.web.service.url"); //$NON-NLS-1$
			String password = store.getProperty("consumer_secret"); //$NON-NLS-1$
			String name = store.getProperty("consumer_key"); //$NON-NLS-1$

			tfServerAddress.setText(StringUtils.isEmpty(serverAddress) ? StringUtils.EMPTY : serverAddress);
			tfConsumerKey.setText(name);
			tfConsumerSecret.setText(password);

		} catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage(), e);
		}
	}

	/**
	 * Runs on OK. With editable fields, checkLogin validates and tests the values and throws on
	 * any failure, so nothing is saved unless the store answers 200. After that the properties are
	 * written, the restaurant is persisted and refreshed, and the POS restarts before the dialog
	 * closes. With read-only fields the dialog only closes. On any error the dialog stays open and
	 * shows a message.
	 */
	public void doLogin() {
		String service_url;

		String key;
		String secretCode;

		try {
			if (enableFields) {
				service_url = tfServerAddress.getText();

				key = tfConsumerKey.getText();
				secretCode = new String(tfConsumerSecret.getPassword());
				
				// This call must come before the property writes, because a thrown exception skips
				// them.
				checkLogin(service_url, key, secretCode);
				
				Restaurant store = RestaurantDAO.getRestaurant();
				store.addProperty("woocommerce.web.service.url", service_url); //$NON-NLS-1$
				store.addProperty("consumer_key", key); //$NON-NLS-1$
				store.addProperty("consumer_secret", secretCode); //$NON-NLS-1$
				// The schema property receives the same value as the consumer key.
				store.addProperty("woocommerce.web.service.schema", key); //$NON-NLS-1$
				RestaurantDAO.getInstance().saveOrUpdate(store);
				// The record is saved before the application refreshes the restaurant and before
				// the restart.
				Application.getInstance().refreshRestaurant();

				TerminalConfigurationView.restartPOS();

				closeConfigDialog(false);
				return;
			}

			closeConfigDialog(true);
		}
		catch (ClientHandlerException ca) {
			// Reached when the Jersey client cannot complete the request, for example when the
			// address cannot be contacted.
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), WoocommerceMessages.getString("WooCommerceConfigDialog.7")); //$NON-NLS-1$
		} 
		catch (Exception e) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), e.getMessage());
		}
	}

	/**
	 * Unlike checkConnection, it reports problems by throwing. An empty argument raises a
	 * PosException for the first one found. A non-200 response raises a plain Exception carrying
	 * the response's message. The response is returned only for code 200.
	 */
	public PosResponse checkLogin(String serviceUrl, String userName, String password) throws Exception {
		
		if (StringUtils.isEmpty(serviceUrl)) {
			// The message key used here for a missing address differs from the one checkConnection
			// shows.
			throw new PosException(WoocommerceMessages.getString("WooCommerceConfigDialog.9")); //$NON-NLS-1$
		}
		
		if (StringUtils.isEmpty(userName)) {
			throw new PosException(WoocommerceMessages.getString("WooCommerceConfigDialog.11")); //$NON-NLS-1$
		}

		if (StringUtils.isEmpty(password)) {
			throw new PosException(WoocommerceMessages.getString("WooCommerceConfigDialog.12")); //$NON-NLS-1$
		}
		
		PosResponse response = WooCommerceDataService.get().checkConnection(serviceUrl, userName, password);

		// A null response, an empty answer from the store, is shown as the store not reached.
		if (response != null && response.getResponseCode() == 200) {
			return response;
		} else {
			throw new Exception(response == null ? WoocommerceMessages.getString("WooCommerceConfigDialog.7") : response.getMsg()); //$NON-NLS-1$
		}
	}

	/**
	 * OK goes to doLogin, which decides whether to validate and save or only to close.
	 */
	public void doOk() {
		doLogin();
	}

	/**
	 * Builds the help frame on the first click and shows that same frame again on later clicks
	 * instead of building another.
	 */
	private void doOpenHelpWindow() {
		if (helpWindow != null) {
			helpWindow.setVisible(true);
			return;
		}

		helpWindow = new JFrame(WoocommerceMessages.getString("WooCommerceConfigDialog.15")); //$NON-NLS-1$
		helpWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		createUI(helpWindow);
		helpWindow.setLocationRelativeTo(POSUtil.getBackOfficeWindow());
		helpWindow.setVisible(true);
	}

	/**
	 * Sizes the frame to the usable screen area minus 50 pixels of height, so bounds of 1920x1040
	 * give a 1920x990 frame. It then loads the bundled help page into a read-only editor pane
	 * inside a scroll pane.
	 */
	private static void createUI(JFrame frame) {

		Rectangle windowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		windowBounds.height -= 50;

		frame.setBounds(windowBounds);
		frame.setIconImage(Application.getApplicationIcon().getImage());

		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());

		JEditorPane jEditorPane = new JEditorPane();
		jEditorPane.setEditable(false);

		URL url = WooCommerceConfigDialog.class.getResource("/help/woocommerce_integration.html"); //$NON-NLS-1$

		try {
			jEditorPane.setPage(url);
		} catch (IOException e) {
			jEditorPane.setContentType("text/html"); //$NON-NLS-1$
			jEditorPane.setText("<html>" + WoocommerceMessages.getString("PAGE_NOT_FOUND") + "</html>");
		}
		panel.add(jEditorPane);

		JScrollPane jScrollPane = new JScrollPane(panel);
		jScrollPane.setPreferredSize(PosUIManager.getSize(windowBounds.width, windowBounds.height));
		// Each scroll step moves 16 pixels.
		jScrollPane.getVerticalScrollBar().setUnitIncrement(16);

		frame.add(jScrollPane, BorderLayout.CENTER);
	}

}
