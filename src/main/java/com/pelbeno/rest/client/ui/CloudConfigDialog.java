/*
 * Swing dialog where the user enters the cloud service URL, an e-mail username and a password,
 * tests them and saves them on the restaurant record. The constructor builds the fields, then
 * updateView fills them from the stored restaurant properties, decrypting the password. The
 * check-connection button validates the input and calls the service's checkConnection without
 * saving anything. OK runs doLogin, which validates through checkLogin, saves the credentials and
 * returned ids, loads the store, picks an outlet through CloudSyncAction.getOutlet, saves again
 * and restarts the POS. Once the cloud is configured and online order tickets exist, the fields
 * are read-only and OK only closes the dialog.
 */
package com.pelbeno.rest.client.ui;

import com.telvelix.POSConstants;
import com.telvelix.PosException;
import com.telvelix.config.AppProperties;
import com.telvelix.config.ui.TerminalConfigurationView;
import com.telvelix.main.Application;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.POSPasswordField;
import com.telvelix.swing.POSTextField;
import com.telvelix.ui.dialog.OkCancelOptionDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.AESencrp;
import com.telvelix.util.POSUtil;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.pelbeno.rest.service.MenugreatOrderDataService;
import com.sun.jersey.api.client.ClientHandlerException;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

public class CloudConfigDialog extends OkCancelOptionDialog {

	public static final String VIEW_NAME = "login"; //$NON-NLS-1$
	private POSTextField urlField;
	private POSTextField usernameField;
	private POSPasswordField passwordField;
	private JButton checkConnectionButton;
	/**
	 * Set once in initComponents; when false, doLogin disposes the dialog without contacting the
	 * service or saving.
	 */
	private boolean editable;

	public CloudConfigDialog() {
		setTitle(AppProperties.getAppName());
		initComponents();
		updateView();
	}

	protected void initComponents() {

		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("hidemode 3,fillx,ins 20", "[][fill, grow]", ""));

		urlField = new POSTextField();
		usernameField = new POSTextField();
		passwordField = new POSPasswordField();

		setTitlePaneText("<html>" + MenugreatConnectorMessages.getString("CloudConfigDialog.0") + "</html>");

		// The URL row is shown only in development mode, but updateView still fills urlField, so
		// checkConnection and doLogin send the stored URL or LOG_SERVER_URL even when the field is
		// hidden.
		if (Application.getInstance().isDevelopmentMode()) {
			panel.add(new JLabel(MenugreatConnectorMessages.getString("CloudConfigDialog.1") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
			panel.add(urlField, "grow, wrap");
		}
		panel.add(new JLabel(MenugreatConnectorMessages.getString("CloudConfigDialog.3") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		panel.add(usernameField, "grow,wrap");
		panel.add(new JLabel(MenugreatConnectorMessages.getString("CloudConfigDialog.6") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		panel.add(passwordField, "grow,wrap");

		// Fields stay editable while the cloud is unconfigured, or while configured but with zero
		// online order tickets; configured with at least one ticket locks them.
		editable = !MenugreatOrderDataService.get().isCloudConfigured() || OnlineOrderDAO.getInstance().getNumTickets() == 0;

		urlField.setEditable(editable);
		usernameField.setEditable(editable);
		passwordField.setEditable(editable);

		checkConnectionButton = new JButton(MenugreatConnectorMessages.getString("CloudConfigDialog.8"));
		checkConnectionButton.addActionListener(event -> checkConnection());
		panel.add(checkConnectionButton, "newline,span,split 2,right");

		{
			JButton signUpButton = new JButton();
			signUpButton.setText(MenugreatConnectorMessages.getString("CloudConfigDialog.9"));
			signUpButton.setFocusable(false);
			signUpButton.setHorizontalAlignment(SwingConstants.RIGHT);
			signUpButton.addActionListener(event -> openRegistrationPage());
			signUpButton.setForeground(Color.red);
			signUpButton.setFont(new Font(signUpButton.getFont().getName(), Font.BOLD, 11));
			panel.add(signUpButton, "newline,span,split 2,right");

		}

		getContentPanel().add(panel);
	}

	/**
	 * Opens the sign-up page in the default browser only when java.awt.Desktop is supported,
	 * otherwise it does nothing; a bad URI or a browse failure is shown in an error dialog.
	 */
	private static void openRegistrationPage() {
		try {

			String urlText = "https://signup.example/registration"; //$NON-NLS-1$

			if (StringUtils.isBlank(urlText))
				return;

			URI uri = new URI(urlText);
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(uri);
			}
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}

	}

	/**
	 * Tests the entered values against the service without storing them; each outcome, including
	 * failures, ends in a message dialog except a null response, which returns silently.
	 */
	protected void checkConnection() {
		try {

			String url = urlField.getText();
			String username = usernameField.getText();
			String password = new String(passwordField.getPassword());
			// The current terminal's id is sent with the request alongside the credentials.
			final String terminalId = String.valueOf(Application.getInstance().getTerminal().getId());

			// Checks run in order and stop at the first failure, so an empty username with a
			// filled URL reports only the username message and never reaches the network.
			if (StringUtils.isEmpty(url)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.5")); //$NON-NLS-1$
				return;
			}

			if (StringUtils.isEmpty(username)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.7")); //$NON-NLS-1$
				return;
			}
			if (!EmailValidator.getInstance().isValid(username)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.10")); //$NON-NLS-1$
				return;
			}
			if (StringUtils.isEmpty(password)) {
				POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), "Please enter password."); //$NON-NLS-1$
				return;
			}

			// The password is sent encrypted with AESencrp, the same form doLogin stores in the
			// restaurant properties.
			PosResponse checkConnection = MenugreatOrderDataService.get().checkConnection(url, username, AESencrp.encrypt(password), terminalId);
			if (checkConnection == null) {
				return;
			}

			// Any code other than 200 shows the server's own message text.
			if (checkConnection.getResponseCode() != 200) {
				POSMessageDialog.showError(checkConnection.getMsg());
				return;
			}

			POSMessageDialog.showMessage(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.11")); //$NON-NLS-1$
		} catch (ClientHandlerException ex) {
			// A Jersey client handler failure, such as the host not being reached, is reported
			// with the same message checkLogin uses for a null response.
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.12")); //$NON-NLS-1$
		} catch (PosException e1) {
			POSMessageDialog.showError(e1.getMessage());
		} catch (Exception ex) {
			POSMessageDialog.showError(this, POSConstants.ERROR_MESSAGE, ex);
		}
	}

	private void closeDialog() {
		dispose();
	}

	/**
	 * Loads the saved URL, username and encrypted password from the restaurant properties; an
	 * error part way leaves the fields only partly filled and shows the exception message.
	 */
	public void updateView() {
		try {
			Restaurant restaurant = RestaurantDAO.getRestaurant();
			String url = restaurant.getProperty("menugreat.web.service.url"); //$NON-NLS-1$
			String password = restaurant.getProperty("menugreat.web.service.password"); //$NON-NLS-1$
			String username = restaurant.getProperty("menugreat.web.service.username"); //$NON-NLS-1$

			if (StringUtils.isNotEmpty(password)) {
				// Only a non-empty stored value is decrypted; an empty one is shown as it is.
				password = AESencrp.decrypt(password);
			}

			// An unset URL falls back to the service's LOG_SERVER_URL constant.
			urlField.setText(StringUtils.isEmpty(url) ? MenugreatOrderDataService.LOG_SERVER_URL : url);
			usernameField.setText(username);
			passwordField.setText(password);

		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	/**
	 * Saves only after checkLogin succeeds, so invalid input or a rejected login leaves the stored
	 * properties untouched and the dialog open.
	 */
	public void doLogin() {
		try {
			if (!editable) {
				dispose();
				return;
			}

			String url = urlField.getText();
			String username = usernameField.getText();
			// Encrypted once here, so checkLogin, the login call and the stored password property
			// all receive the same ciphertext.
			String password = AESencrp.encrypt(new String(passwordField.getPassword()));

			PosResponse serviceInfo = checkLogin(url, username, password);

			Restaurant restaurant = RestaurantDAO.getRestaurant();
			restaurant.addProperty("menugreat.web.service.url", url); //$NON-NLS-1$
			restaurant.addProperty("menugreat.web.service.username", username); //$NON-NLS-1$
			restaurant.addProperty("menugreat.web.service.password", password); //$NON-NLS-1$
			// The store id and customer id come from the login response, which is why the login
			// has to succeed before this first save.
			restaurant.addProperty("menugreat.web.service.schema", serviceInfo.getStoreId()); //$NON-NLS-1$
			restaurant.addProperty("menugreat.web.service.customer.id", serviceInfo.getCustomerId()); //$NON-NLS-1$

			RestaurantDAO.getInstance().saveOrUpdate(restaurant);

			// Must run before getOutlet, which reads the store that this call loads into the
			// service.
			MenugreatOrderDataService.get().loadStoreInfo(restaurant);

			// getOutlet throws when no store was loaded, which aborts before the second save, the
			// refresh and the restart, leaving the credentials from the first save in place.
			String outletId = CloudSyncAction.getOutlet();
			if (outletId != null) {
				restaurant.addProperty("outlet_id", outletId); //$NON-NLS-1$
			}

			// The second save persists the outlet id chosen above together with the earlier
			// properties.
			RestaurantDAO.getInstance().saveOrUpdate(restaurant);

			Application.getInstance().refreshRestaurant();
			// The POS is restarted only after both saves and the restaurant refresh, so it starts
			// with the new configuration.
			TerminalConfigurationView.restartPOS();
			dispose();
		} catch (ClientHandlerException ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("CloudConfigDialog.12")); //$NON-NLS-1$
		} catch (Exception ex) {
			// Because dispose is reached only on success or when not editable, any failure leaves
			// the dialog open for another attempt.
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage());
		}
	}

	/**
	 * Validates the inputs, throwing a PosException with the first failing check's message, then
	 * logs in for the current terminal; any non-200 or null answer is thrown as a plain Exception,
	 * so the caller only ever gets a successful response.
	 */
	public PosResponse checkLogin(String url, String username, String password) throws Exception {

		if (StringUtils.isEmpty(url)) {
			throw new PosException(MenugreatConnectorMessages.getString("CloudConfigDialog.5")); //$NON-NLS-1$
		}

		if (StringUtils.isEmpty(username)) {
			throw new PosException(MenugreatConnectorMessages.getString("CloudConfigDialog.7")); //$NON-NLS-1$
		}
		if (!EmailValidator.getInstance().isValid(username)) {
			throw new PosException("Please enter valid email.");
		}

		// In doLogin this sees the already encrypted password rather than the typed text.
		if (StringUtils.isEmpty(password)) {
			throw new PosException(MenugreatConnectorMessages.getString("CloudConfigDialog.16")); //$NON-NLS-1$
		}

		final String terminalId = String.valueOf(Application.getInstance().getTerminal().getId());
		PosResponse response = MenugreatOrderDataService.get().login(url, username, password, terminalId);

		// A null response, an empty answer from the server, is shown as the server not reached.
		if (response == null || response.getResponseCode() != 200) {
			throw new Exception(response == null ? MenugreatConnectorMessages.getString("CloudConfigDialog.12") : response.getMsg()); //$NON-NLS-1$
		}

		return response;
	}

	@Override
	public void doOk() {
		// OK delegates entirely to doLogin, which decides whether the dialog closes.
		doLogin();
	}

}
