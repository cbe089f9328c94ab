/*
 * Drives the cloud account dialogs as a user would: sync without an account, the configuration
 * dialog's input checks and connection check, outlet selection, the restart that follows, and the
 * read-only view once an order is stored. The actions block until their dialogs close, so they run
 * on their own threads while the test finds, fills and clicks the dialogs' components. A fake
 * cloud with one order is started once for the class, and the program starts in development mode.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelbeno.rest.client.ui.CloudConfigAction;
import com.pelbeno.rest.client.ui.CloudSyncAction;
import com.pelbeno.rest.client.ui.OutletSelectionDialog;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.service.DataServiceDao;
import com.pelbeno.telvelix.mqtt.service.Outlet;
import com.telvelix.main.Application;
import com.telvelix.main.PosWindow;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.swing.POSPasswordField;
import com.telvelix.swing.POSTextField;
import com.telvelix.util.AESencrp;

public class MenugreatConfigurationTest {
	/**
	 * Address of the fake cloud, shared by both tests.
	 */
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		url = startCloud(data(1));
		System.setProperty(Application.DEVELOPMENT_MODE, "true");
		startProgram();
	}

	/**
	 * Opens the configuration as the back-office menu does and fills in its fields.
	 */
	private static JDialog open(String email, String password) throws Exception {
		// The action blocks until its dialog closes, so it runs on a separate thread while the
		// test waits for the dialog to appear.
		new Thread(() -> new CloudConfigAction().actionPerformed(null)).start();
		JDialog dialog = dialog("Check connection");
		// The first text field takes the server address and the second the email.
		List<JTextField> fields = all(dialog.getContentPane(), JTextField.class, f -> true);
		edt(() -> {
			fields.get(0).setText(url);
			fields.get(1).setText(email);
			find(dialog.getContentPane(), POSPasswordField.class).setText(password);
		});
		return dialog;
	}

	/**
	 * Presses the connection check and returns the text of the message box with the given title.
	 */
	private static String check(JDialog dialog, String title) throws Exception {
		click(button(dialog, "Check connection"));
		return answer(title);
	}

	@Test
	public void checkConnectionThenLogInWithAnOutletAndRestart() throws Exception {
		// Without an account, the sync action is expected to open the configuration dialog;
		// cancelling it must end the action without opening a sync dialog.
		Thread sync = new Thread(() -> new CloudSyncAction(false).actionPerformed(null));
		sync.start();
		click(button(dialog("Check connection"), "Cancel"));
		// The wait is bounded to five seconds, so a hung action fails the assertion instead of
		// blocking the test.
		sync.join(5000);
		assertFalse("a sync dialog opened without an account", sync.isAlive());

		// Bad input is tried one field at a time: missing email, malformed email, missing
		// password, wrong password, unreachable server, then the correct values.
		JDialog dialog = open("", "x");
		assertEquals("Please enter your email.", check(dialog, "Message"));
		edt(() -> all(dialog.getContentPane(), POSTextField.class, f -> true).get(1).setText("owner.example"));
		assertEquals("Please enter a valid email.", check(dialog, "Message"));
		edt(() -> all(dialog.getContentPane(), POSTextField.class, f -> true).get(1).setText(EMAIL));
		edt(() -> find(dialog.getContentPane(), POSPasswordField.class).setText(""));
		assertEquals("Please enter password.", check(dialog, "Message"));
		edt(() -> find(dialog.getContentPane(), POSPasswordField.class).setText("wrong"));
		assertEquals("Wrong email or password.", check(dialog, "Error"));
		// A server address where nothing answers must produce the unreachable-server error.
		edt(() -> all(dialog.getContentPane(), POSTextField.class, f -> true).get(0).setText("http://localhost:1"));
		assertEquals("The Menugreat server cannot be reached.", check(dialog, "Error"));
		edt(() -> all(dialog.getContentPane(), POSTextField.class, f -> true).get(0).setText(url));
		edt(() -> find(dialog.getContentPane(), POSPasswordField.class).setText(PASSWORD));
		assertEquals("Connected to Menugreat.", check(dialog, "Message"));

		// Kept to detect the restart, which replaces this window with a new one.
		PosWindow window = Application.getPosWindow();
		click(button(dialog, "OK"));
		JDialog outlets = dialog("Select outlet");
		JComboBox<?> combo = find(outlets.getContentPane(), JComboBox.class);
		// Two outlets are offered, and the first is preselected.
		assertEquals(2, combo.getItemCount());
		assertEquals("Outlet a", String.valueOf(combo.getSelectedItem()));
		edt(() -> combo.setSelectedIndex(1));
		// Choosing the second outlet shows its name in the first text field.
		assertEquals("Outlet b", all(outlets.getContentPane(), POSTextField.class, f -> true).get(0).getText());
		click(button(outlets, "OK"));
		waitUntil("the restart", () -> !dialog.isShowing() && Application.getPosWindow() != window);
		assertNotSame(window, Application.getPosWindow());

		Restaurant restaurant = RestaurantDAO.getRestaurant();
		assertEquals(url, restaurant.getProperty("menugreat.web.service.url"));
		assertEquals(EMAIL, restaurant.getProperty("menugreat.web.service.username"));
		// The password is stored encrypted and decrypts back to the one entered.
		assertEquals(PASSWORD, AESencrp.decrypt(restaurant.getProperty("menugreat.web.service.password")));
		assertEquals(STORE, restaurant.getProperty("menugreat.web.service.schema"));
		// The customer id, store url and outlet id were never typed, so they come from the cloud's
		// answer and the outlet chosen.
		assertEquals("cust-1", restaurant.getProperty("menugreat.web.service.customer.id"));
		assertEquals("bistro-web", restaurant.getProperty("store_url"));
		assertEquals("b", restaurant.getProperty("outlet_id"));

		// With an order stored, the configuration dialog is expected to open read-only.
		DataServiceDao.getInstance().saveOrUpdateTicket(order(7, 0), MqttSender.ONLINE_ORDER);
		PosWindow restarted = Application.getPosWindow();
		// Other credentials are set on the fields, but pressing OK must neither restart the
		// program nor replace the stored email.
		JDialog readOnly = open("other@example.com", "other");
		assertFalse(find(readOnly.getContentPane(), POSPasswordField.class).isEditable());
		assertTrue(all(readOnly.getContentPane(), POSTextField.class, f -> f.isEditable()).isEmpty());
		click(button(readOnly, "OK"));
		waitUntil("the dialog to close", () -> !readOnly.isShowing());
		assertEquals(restarted, Application.getPosWindow());
		assertEquals(EMAIL, RestaurantDAO.getRestaurant().getProperty("menugreat.web.service.username"));
	}

	@Test
	public void noOutletLeftToPick() throws Exception {
		// A deleted outlet is not offered, so the list is empty and the dialog is closed with
		// Cancel.
		Outlet deleted = new Outlet();
		deleted.setDeleted(true);
		new Thread(() -> OutletSelectionDialog.getOutlet("a", List.of(deleted))).start();
		JDialog outlets = dialog("Select outlet");
		assertEquals(0, find(outlets.getContentPane(), JComboBox.class).getItemCount());
		click(button(outlets, "Cancel"));
	}
}
