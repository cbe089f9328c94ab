/*
 * Drives the WooCommerce back-office menu and configuration dialog through the real Swing UI, with
 * the program started once for the whole class. Each test starts with the store link cleared and
 * ends by disposing every window except the main PosWindow, so dialogs and help frames do not
 * carry over into the next test. Swing work runs through onEdt, which hands back its result.
 * Buttons that raise message boxes are pressed with click, and answer returns the text of the box
 * it dismisses.
 */
package com.telvelix.woocommerce;

import static com.telvelix.woocommerce.WooCommerceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelbeno.rest.service.ui.WooCommerceConfigAction;
import com.pelbeno.rest.service.ui.WooCommerceConfigDialog;
import com.pelbeno.rest.service.ui.WooCommerceSyncAction;
import com.telvelix.POSConstants;
import com.telvelix.main.Application;
import com.telvelix.main.PosWindow;
import com.telvelix.model.OnlineOrder;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.util.POSUtil;

public class WooCommerceConfigurationTest {
	/**
	 * This is the look-and-feel key for the option pane's OK text, so answer finds the button by
	 * its label whatever the locale.
	 */
	private static final String OK = "OptionPane.okButtonText";

	@BeforeClass
	public static void start() throws Exception {
		startStoreAndProgram();
	}

	@Before
	public void unlinkStore() {
		// Clearing URL, key, secret and schema gives every test an unlinked store to start from.
		setStoreLink(null, null, null, null);
	}

	@After
	public void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				// The main window stays open because later tests in the class reuse the running
				// program.
				if (!(window instanceof PosWindow)) {
					window.dispose();
				}
			}
			return null;
		});
	}

	private static List<String> backOfficeMenu() throws Exception {
		return onEdt(() -> {
			// Closing the back office first makes initBackoffice build its menus again, so the
			// list reflects the current link state.
			POSUtil.closeBackOfficeWindow();
			new WooCommerceServiceImpl().initBackoffice();
			JMenuBar menuBar = POSUtil.getBackOfficeWindow().getBackOfficeMenuBar();
			JMenu menu = menuBar.getMenu(menuBar.getMenuCount() - 1);
			// Lists each item of the menu bar's last menu as "Menu > Item".
			return Arrays.stream(menu.getMenuComponents()).map(item -> menu.getText() + " > " + ((javax.swing.JMenuItem) item).getText())
					.collect(Collectors.toList());
		});
	}

	private static WooCommerceConfigDialog openDialog() throws Exception {
		onEdt(() -> {
			// Executing the action twice checks that the second call brings up no second dialog;
			// the count below must be one.
			new WooCommerceConfigAction().execute();
			new WooCommerceConfigAction().execute();
			return null;
		});
		WooCommerceConfigDialog dialog = waitForWindow(WooCommerceConfigDialog.class);
		assertEquals(1, Arrays.stream(Window.getWindows()).filter(window -> window instanceof WooCommerceConfigDialog && window.isShowing()).count());
		return dialog;
	}

	private static void fill(WooCommerceConfigDialog dialog, String serviceUrl, String consumerKey, String consumerSecret) throws Exception {
		onEdt(() -> {
			// Password fields are also JTextFields, so they are excluded. The first two plain
			// fields are the URL and the consumer key, in the order findAll returns them.
			List<JTextField> fields = findAll(dialog, JTextField.class, field -> !(field instanceof JPasswordField));
			fields.get(0).setText(serviceUrl);
			fields.get(1).setText(consumerKey);
			findAll(dialog, JPasswordField.class, field -> true).get(0).setText(consumerSecret);
			return null;
		});
	}

	@Test
	public void backOfficeOffersSyncOnlyOnceTheStoreIsLinked() throws Exception {
		// When unlinked, the menu has only the configuration item; linking adds the sync item
		// ahead of it.
		assertEquals(List.of("WooCommerce > WooCommerce configuration"), backOfficeMenu());

		linkStore();
		assertEquals(List.of("WooCommerce > Sync WooCommerce orders", "WooCommerce > WooCommerce configuration"), backOfficeMenu());
	}

	@Test
	public void configurationTestsTheKeyOffersWebhookAndHelpAndStoresOnOk() throws Exception {
		WooCommerceConfigDialog dialog = openDialog();
		// The only read-only text field is the webhook URL, which ends with the restaurant's UUID.
		JTextField webhook = onEdt(() -> findAll(dialog, JTextField.class, field -> !field.isEditable()).get(0));
		String uuid = RestaurantDAO.getRestaurant().getUuid();
		assertTrue(webhook.getText().endsWith("/" + uuid));
		onEdt(() -> {
			button(dialog, "Copy").doClick();
			return null;
		});
		// Copy puts the webhook URL on the system clipboard.
		assertEquals(webhook.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		click(button(dialog, "Help"));
		JFrame help = waitForWindow(JFrame.class, frame -> "Help".equals(frame.getTitle()));
		// The help page loads asynchronously, so the test waits for its document to have content
		// before checking which page it shows.
		waitUntil(() -> findAll(help, JEditorPane.class, pane -> pane.getDocument().getLength() > 0).size() == 1);
		assertTrue(onEdt(() -> findAll(help, JEditorPane.class, pane -> true).get(0).getPage().toString().endsWith("/help/woocommerce_integration.html")));

		fill(dialog, url, key, secret);
		click(button(dialog, "Test"));
		assertEquals("Connected to the WooCommerce store.", answer(OK));

		PosWindow window = Application.getPosWindow();
		click(button(dialog, "OK"));
		waitUntil(() -> !dialog.isDisplayable());
		Restaurant store = RestaurantDAO.getRestaurant();
		assertEquals(List.of(url, key, secret, key), List.of(store.getProperty("woocommerce.web.service.url"), store.getProperty("consumer_key"),
				store.getProperty("consumer_secret"), store.getProperty("woocommerce.web.service.schema")));
		// Saving replaces the main window: the old PosWindow is disposed and a new one is
		// installed.
		assertNotSame(window, Application.getPosWindow());
		assertFalse(window.isDisplayable());
	}

	@Test
	public void emptyFieldsAndARefusedKeyAreReportedAndNothingIsStored() throws Exception {
		WooCommerceConfigDialog dialog = openDialog();
		// Each row holds URL, key, secret and the expected message; a wrong secret produces the
		// generic error message.
		String[][] cases = { { "", key, secret, "Please enter the store URL." }, { url, "", secret, "Please enter the consumer key." },
				{ url, key, "", "Please enter the consumer secret." }, { url, key, "cs_wrong", POSConstants.ERROR_MESSAGE } };
		for (String[] testCase : cases) {
			fill(dialog, testCase[0], testCase[1], testCase[2]);
			click(button(dialog, "Test"));
			assertEquals(testCase[3], answer(OK));
		}

		click(button(dialog, "OK"));
		// Pressing OK with the wrong secret still filled in is refused with a message containing
		// 401. The dialog stays open and no secret is stored.
		assertTrue(answer(OK).contains("401"));
		assertTrue(dialog.isShowing());
		assertNull(RestaurantDAO.getRestaurant().getProperty("consumer_secret"));
	}

	@Test
	public void syncWithoutALinkedStoreOpensOnlyTheConfiguration() throws Exception {
		// This runs on its own thread so the test thread stays free to press Cancel. If the thread
		// is still alive after five seconds, the action went on past the configuration instead of
		// returning.
		Thread sync = new Thread(() -> new WooCommerceSyncAction(false).actionPerformed(null));
		sync.start();
		click(button(waitForWindow(WooCommerceConfigDialog.class), "Cancel"));
		sync.join(5000);
		assertFalse("a sync dialog opened without a linked store", sync.isAlive());
	}

	@Test
	public void linkedStoreWithOrdersKeepsItsCredentials() throws Exception {
		linkStore();
		OnlineOrder order = new OnlineOrder();
		// Once an online order is saved, the link is locked and every text field in the dialog is
		// read-only.
		order.setTicketId("1");
		OnlineOrderDAO.getInstance().save(order);
		WooCommerceConfigDialog dialog = openDialog();
		assertEquals(0, onEdt(() -> findAll(dialog, JTextField.class, JTextField::isEditable).size()).intValue());

		fill(dialog, url, key, "cs_changed");
		click(button(dialog, "OK"));
		waitUntil(() -> !dialog.isDisplayable());
		// The changed secret is not stored. The order is then deleted so later tests see a store
		// without orders.
		assertEquals(secret, RestaurantDAO.getRestaurant().getProperty("consumer_secret"));
		deleteOnlineOrders();
	}
}
