/*
 * Test helper that runs the WooCommerceStore server and its MQTT broker on free local ports, then
 * starts the program against them and drives its Swing windows from the test thread.
 * startStoreAndProgram must run first, because it fills the static url, key and secret that
 * linkStore and storeRequest read. Window and component checks go through onEdt, which runs them
 * on the event thread and waits, and waitUntil polls such checks until they hold. Store requests
 * go straight over HTTP, so a test can change the store's orders while the program runs.
 */
package com.telvelix.woocommerce;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONArray;
import org.json.JSONObject;

import com.pelbeno.telvelix.mqtt.OroMqttClient;
import com.telvelix.main.Application;
import com.telvelix.main.Main;
import com.telvelix.model.Restaurant;
import com.telvelix.model.dao.OnlineOrderDAO;
import com.telvelix.model.dao.RestaurantDAO;

import standins.StandIn;
import standins.WooCommerceStore;

/**
 * Starts the WooCommerce store stand-in (with its MQTT broker) on free local ports and the program on them, and
 * drives the program's windows.
 */
class WooCommerceTestSupport {
	static final String DATA_FILE = "stubs/data/woocommerce.json";
	/**
	 * Set by startStoreAndProgram; null until it has run.
	 */
	static String url;
	static String key;
	static String secret;

	/**
	 * The stand-in with the orders of its data file, then the program, whose shop is not linked to the store yet.
	 */
	static void startStoreAndProgram() throws Exception {
		int mqttPort = freePort();
		int httpPort = freePort();
		// Both properties are set before either side starts, so the store and the program meet on
		// the same broker port.
		System.setProperty(StandIn.PROP_MQTT_PORT, String.valueOf(mqttPort));
		System.setProperty(OroMqttClient.PROP_BROKER_URL, "tcp://127.0.0.1:" + mqttPort);
		WooCommerceStore.main(new String[] { DATA_FILE, String.valueOf(httpPort) });
		url = "http://localhost:" + httpPort;
		// Only the first entry of the data file's credentials array is used.
		JSONObject credentials = StandIn.readJson(DATA_FILE).getJSONArray("credentials").getJSONObject(0);
		key = credentials.getString("consumer_key");
		secret = credentials.getString("consumer_secret");
		// Main starts on the event thread and is waited for, so its windows exist once this
		// returns.
		SwingUtilities.invokeAndWait(() -> Main.main(new String[0]));
	}

	/**
	 * Links the shop to the stand-in as the configuration dialog's OK does.
	 */
	static void linkStore() {
		setStoreLink(url, key, secret, key);
	}

	static void setStoreLink(String serviceUrl, String consumerKey, String consumerSecret, String schema) {
		Restaurant store = RestaurantDAO.getRestaurant();
		String[] values = { serviceUrl, consumerKey, consumerSecret, schema };
		String[] names = { "woocommerce.web.service.url", "consumer_key", "consumer_secret", "woocommerce.web.service.schema" };
		for (int i = 0; i < names.length; i++) {
			// A null value removes the property instead of storing it, which unlinks that setting.
			if (values[i] == null) {
				store.getProperties().remove(names[i]);
			}
			else {
				store.addProperty(names[i], values[i]);
			}
		}
		RestaurantDAO.getInstance().saveOrUpdate(store);
		// Saving alone does not change the running program; this refresh makes it read the stored
		// properties again.
		Application.getInstance().refreshRestaurant();
	}

	static void deleteOnlineOrders() {
		try (Session session = OnlineOrderDAO.getInstance().createNewSession()) {
			Transaction transaction = session.beginTransaction();
			// A bulk HQL delete in its own transaction, committed before the session closes.
			session.createQuery("delete from OnlineOrder").executeUpdate();
			transaction.commit();
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port, and the socket is closed so the
		// caller can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sends a request to the stand-in with the right key and secret and returns its answer.
	 */
	static String storeRequest(String method, String path, String body) throws IOException {
		// The path is appended to the orders endpoint: "" lists or creates orders, and "/" plus an
		// id addresses one order.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/wp-json/wc/v3/orders" + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8)));
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// HttpURLConnection throws an IOException here for an error status, so a refused request
		// fails the test instead of returning a body.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Places an order at the store as a customer would. */
	static String placeOrder(String customer) throws IOException {
		// The id is read with get and turned into text, so a numeric id such as 42 comes back as
		// "42".
		return String.valueOf(new JSONObject(storeRequest("POST", "",
				"{\"billing\": {\"first_name\": \"" + customer + "\"}, \"line_items\": [{\"name\": \"Tea\", \"quantity\": 1, \"price\": 3}]}")).get("id"));
	}

	/** The ids of the store's orders, in ascending order. */
	static List<String> storeOrderIds() throws IOException {
		JSONArray orders = new JSONArray(storeRequest("GET", "", null));
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < orders.length(); i++) {
			ids.add(String.valueOf(orders.getJSONObject(i).get("id")));
		}
		// A null comparator sorts by natural String order, which is lexicographic: ids "9" and
		// "10" come out as "10", "9".
		ids.sort(null);
		return ids;
	}

	static void waitUntil(BooleanSupplier condition) throws Exception {
		// 300 tries with 50 ms pauses allow about 15 seconds plus the time spent checking.
		for (int i = 0; i < 300; i++) {
			if (onEdt(condition::getAsBoolean)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Like Callable, but it lets onEdt take lambdas that throw checked exceptions.
	 */
	interface EdtCall<T> {
		T call() throws Exception;
	}

	static <T> T onEdt(EdtCall<T> call) throws Exception {
		// A lambda cannot assign a local variable, so the result is carried out in a list.
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(call.call());
			} catch (Exception e) {
				// invokeAndWait rethrows this as an InvocationTargetException. Because
				// invokeAndWait throws an Error when called from the event thread, onEdt must be
				// called from another thread.
				throw new IllegalStateException(e);
			}
		});
		return result.get(0);
	}

	/** Clicks the button on the event thread without waiting, as a click that opens a modal dialog needs. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		return waitForWindow(type, window -> true);
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception {
		List<Window> found = new ArrayList<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				// The cast below follows this isInstance check, and windows are tried in
				// Window.getWindows order, taking the first showing match.
				if (type.isInstance(window) && window.isShowing() && test.test((T) window)) {
					found.add(window);
					return true;
				}
			}
			return false;
		});
		return (T) found.get(0);
	}

	/**
	 * Depth-first search of root's descendants, not root itself; a matching container is still
	 * searched, so nested matches are included.
	 */
	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component))) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(findAll((Container) component, type, test));
			}
		}
		return found;
	}

	static AbstractButton button(Container root, String text) {
		// Matches the exact button text and throws IndexOutOfBoundsException when no button has
		// it.
		return findAll(root, AbstractButton.class, button -> text.equals(button.getText())).get(0);
	}

	/**
	 * Waits for a message or question dialog, answers it with the option of the given UIManager key (as
	 * "OptionPane.okButtonText") and returns its message.
	 */
	static String answer(String optionKey) throws Exception {
		JDialog dialog = waitForOptionPane();
		return onEdt(() -> {
			JOptionPane pane = findAll(dialog.getContentPane(), JOptionPane.class, p -> true).get(0);
			// The label is looked up for the pane's locale, so it matches the localized button
			// that the option pane shows.
			button(pane, javax.swing.UIManager.getString(optionKey, pane.getLocale())).doClick();
			return String.valueOf(pane.getMessage());
		});
	}

	static JDialog waitForOptionPane() throws Exception {
		List<JDialog> found = new ArrayList<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				// Any showing dialog that holds an option pane anywhere in its content pane
				// counts.
				if (window instanceof JDialog && window.isShowing()
						&& !findAll(((JDialog) window).getContentPane(), JOptionPane.class, p -> true).isEmpty()) {
					found.add((JDialog) window);
					return true;
				}
			}
			return false;
		});
		return found.get(0);
	}
}
