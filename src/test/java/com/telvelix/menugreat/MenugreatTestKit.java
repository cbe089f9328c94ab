package com.telvelix.menugreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.telvelix.config.TerminalConfig;
import com.telvelix.main.Application;
import com.telvelix.main.Main;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.ui.views.SwitchboardView;
import com.telvelix.util.AESencrp;

import standins.MenugreatCloud;
import standins.StandIn;

/**
 * Starts the Menugreat stand-in (and its MQTT broker) on free local ports and the program on the
 * test's database, and drives Swing dialogs: find components by type and text, click them.
 */
public class MenugreatTestKit {
	/**
	 * These must match the user and store in data() and the settings written by configure().
	 */
	public static final String EMAIL = "owner@example.com";
	public static final String PASSWORD = "secret12";
	public static final String STORE = "bistro";

	/**
	 * The stand-in's data: one store with two outlets (a, b) and a deleted one, one user, and
	 * the given number of pending orders at outlet a, one a minute from 1 May 2024.
	 */
	public static JSONObject data(int orders) {
		JSONArray list = new JSONArray();
		for (int i = 1; i <= orders; i++) {
			// Order i is i minutes after the base time: order 1 is at +60 000 ms and order 150 at
			// +9 000 000 ms, so a higher number is always newer.
			list.put(order(i, 1714521600000L + i * 60_000L));
		}
		// Outlet a is the default. Outlet c is marked deleted, and every order belongs to a.
		return new JSONObject().put("stores", new JSONArray().put(new JSONObject().put("id", STORE).put("name", "Bistro").put("friendlyUid", "bistro-web")
				.put("defaultOutletId", "a").put("multiOutletSubscription", true)))
				.put("outlets", new JSONArray().put(outlet("a", false)).put(outlet("b", false)).put(outlet("c", true)))
				.put("users", new JSONArray().put(new JSONObject().put("email", EMAIL).put("password", PASSWORD).put("storeId", STORE).put("customerId", "cust-1")))
				.put("orders", list);
	}

	/**
	 * The id and globalId are both "mg-" plus the number, createDate equals lastUpdateTime, and
	 * the one item of 10.0 makes up the whole 10.0 total.
	 */
	public static JSONObject order(int number, long time) {
		return new JSONObject().put("id", "mg-" + number).put("globalId", "mg-" + number).put("uniqueId", number).put("version", 1).put("outletId", "a")
				.put("ticketStatus", "Pending").put("createDate", time).put("lastUpdateTime", time).put("totalAmount", 10.0)
				.put("ticketItems", new JSONArray().put(new JSONObject().put("id", "mg-" + number + "-1").put("name", "Soup").put("unitPrice", 10.0).put("quantity", 1)));
	}

	/**
	 * Places the orders at the stand-in as the shop's web site does.
	 */
	public static void placeOrders(String url, JSONArray orders) throws Exception {
		// The credentials are sent in the query string, the way the test's account is set up.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/service/data/store/" + STORE + "/menugreatOrders?user_email=" + EMAIL + "&password="
				+ PASSWORD).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(orders.toString().getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request; the service must answer 201 Created.
		assertEquals(201, connection.getResponseCode());
	}

	private static JSONObject outlet(String id, boolean deleted) {
		return new JSONObject().put("id", id).put("storeId", STORE).put("name", "Outlet " + id).put("addressLine1", id + " Road").put("zipCode", "1000")
				.put("deleted", deleted);
	}

	/**
	 * Starts the stand-in as its README says, on free ports, with its own broker; keeps this
	 * terminal's settings in a temporary file and points the MQTT client at the broker. Returns
	 * the service URL.
	 */
	public static String startCloud(JSONObject data) throws Exception {
		File dataFile = File.createTempFile("menugreat", ".json");
		Files.writeString(dataFile.toPath(), data.toString());
		// Each run gets a new empty settings file, so toggles and filters set by one test do not
		// carry into the next.
		System.setProperty(TerminalConfig.CONFIG_FILE, File.createTempFile("terminal", ".properties").getPath());
		// The broker port goes to both sides: the service's property and the client's broker URL
		// name the same port.
		int mqttPort = freePort();
		System.setProperty(StandIn.PROP_MQTT_PORT, String.valueOf(mqttPort));
		System.setProperty(OroMqttClient.PROP_BROKER_URL, "tcp://127.0.0.1:" + mqttPort);
		int port = freePort();
		MenugreatCloud.main(new String[] { dataFile.getPath(), String.valueOf(port) });
		return "http://localhost:" + port;
	}

	/**
	 * Port 0 makes the OS pick a free port. The socket is closed on return so the port can be
	 * bound again.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void startProgram() throws Exception {
		// invokeAndWait returns only after Main.main has run on the event thread.
		SwingUtilities.invokeAndWait(() -> Main.main(new String[0]));
	}

	/**
	 * Stores the account as the configuration dialog does, with the given outlet.
	 */
	public static void configure(String url, String outlet) throws Exception {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		restaurant.addProperty("menugreat.web.service.url", url);
		restaurant.addProperty("menugreat.web.service.username", EMAIL);
		// Encrypted with AESencrp, as the sync expects to read it back.
		restaurant.addProperty("menugreat.web.service.password", AESencrp.encrypt(PASSWORD));
		restaurant.addProperty("menugreat.web.service.schema", STORE);
		restaurant.addProperty("menugreat.web.service.customer.id", "cust-1");
		restaurant.addProperty("store_url", "bistro-web");
		restaurant.addProperty("outlet_id", outlet);
		RestaurantDAO.getInstance().saveOrUpdate(restaurant);
		// Lets the running application see the properties just saved.
		Application.getInstance().refreshRestaurant();
	}

	/**
	 * Starts the plug-in as the host does for a licensed one: as the only started plug-in (the
	 * class path also holds other tests' plug-ins), under a new switchboard. Returns the switchboard.
	 */
	public static SwitchboardView startPlugin(MenugreatServiceImpl plugin) throws Exception {
		// Clearing first makes this the only started plug-in.
		Application.getInstance().getPlugins().clear();
		Application.getInstance().getPlugins().add(plugin);
		// A one-element array lets the event-thread lambda hand the view back. invokeAndWait
		// ensures it is set before the return.
		SwitchboardView[] view = new SwitchboardView[1];
		edt(() -> {
			view[0] = new SwitchboardView();
			// The old switchboard is removed before the new one is set, so only one stays in the
			// window.
			Application.getPosWindow().getContentPane().remove(Application.getPosWindow().getSwitchboardView());
			Application.getPosWindow().setSwitchboardView(view[0]);
			Application.getPosWindow().validate();
		});
		return view[0];
	}

	/**
	 * Polls every 20 ms for up to 20 s, then fails with a message naming what it waited for.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean();) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The showing dialog that holds a component with the text, once it shows.
	 */
	public static JDialog dialog(String text) throws Exception {
		JDialog[] found = new JDialog[1];
		waitUntil("a dialog with " + text, () -> {
			for (Window window : Window.getWindows()) {
				// Matches either on the title or on the text of any component inside. The first
				// showing match wins.
				if (window instanceof JDialog && window.isShowing() && (text.equals(((JDialog) window).getTitle()) || contains(window, text))) {
					found[0] = (JDialog) window;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static boolean contains(Container container, String text) {
		return !all(container, Component.class, c -> text.equals(text(c))).isEmpty();
	}

	/**
	 * Only buttons, labels and option panes have a text here. For any other component this gives
	 * null, which never equals the searched text.
	 */
	private static String text(Component component) {
		if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		if (component instanceof javax.swing.JLabel) {
			return ((javax.swing.JLabel) component).getText();
		}
		// String.valueOf turns a null message into "null" rather than failing.
		if (component instanceof JOptionPane) {
			return String.valueOf(((JOptionPane) component).getMessage());
		}
		return null;
	}

	/**
	 * Walks depth-first, a parent before its children, and also searches inside a component that
	 * matched itself.
	 */
	public static <T extends Component> List<T> all(Container container, Class<T> type, Predicate<T> test) {
		List<T> list = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component))) {
				list.add(type.cast(component));
			}
			if (component instanceof Container) {
				list.addAll(all((Container) component, type, test));
			}
		}
		return list;
	}

	/**
	 * Takes the first match in that order. It throws IndexOutOfBoundsException when there is none.
	 */
	public static <T extends Component> T find(Container container, Class<T> type) {
		return all(container, type, c -> true).get(0);
	}

	public static AbstractButton button(Container container, String text) {
		return all(container, AbstractButton.class, b -> text.equals(b.getText())).get(0);
	}

	/**
	 * Clicks later on the event thread, as a user would, so that a modal dialog it opens does not
	 * block the test.
	 */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Waits for the message dialog, returns its message and closes it with its first button.
	 */
	public static String answer(String title) throws Exception {
		JDialog dialog = dialog(title);
		JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		// Uses the pane's first JButton, so which answer is given depends on button order.
		click(all(pane, javax.swing.JButton.class, b -> true).get(0));
		waitUntil("the message to close", () -> !dialog.isShowing());
		return message;
	}

	/**
	 * Must not be called from the event thread itself, where invokeAndWait throws.
	 */
	public static void edt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}
}
