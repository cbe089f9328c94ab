/*
 * Stands in for the Menugreat cloud that the Menugreat plug-in (MenugreatOrderDataService) logs in to and
 * syncs orders with. Its stores, outlets, users and orders come from the JSON file given at start and are kept in
 * memory. Orders are serialized Tickets; each new or changed order is announced on MQTT under
 * "<store id>/<outlet id>/ONLINE_ORDER".
 *
 * Arguments: <data file> [http port, 8081]. The MQTT broker port is the system property standins.mqtt.port.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import standins.StandIn.Refusal;
import standins.StandIn.Reply;

public class MenugreatCloud {
	/** How the cloud writes times as text (the format the plug-in parses). */
	private static final String TIME_FORMAT = "MMM dd, yyyy HH:mm:ss.SSSZ";
	private static final String DATA_PATH = "/service/data/store/";
	private static final Set<String> STATUSES = Set.of("Pending", "Confirmed", "Preparing", "Ready", "DriverAssigned", "OnTheWay",
			"Completed", "Canceled", "DeliveryFailed", "HOLD");

	private final JSONArray stores;
	private final JSONArray outlets;
	private final JSONArray users;
	private final JSONArray orders;
	private final MqttClient mqtt;
	/** Back-office login tokens handed out by getAutoLoginTokenUrl, with the store each opens. */
	private final Map<String, JSONObject> tokens = new HashMap<>();

	public MenugreatCloud(JSONObject data, MqttClient mqtt) {
		stores = data.getJSONArray("stores");
		outlets = data.getJSONArray("outlets");
		users = data.getJSONArray("users");
		orders = data.getJSONArray("orders");
		this.mqtt = mqtt;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Arguments: <data file> [http port]");
			return;
		}
		MenugreatCloud cloud = new MenugreatCloud(StandIn.readJson(args[0]), StandIn.connectBroker());
		StandIn.serve("Menugreat cloud", args.length > 1 ? Integer.parseInt(args[1]) : 8081, cloud::handle);
	}

	Reply handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = StandIn.params(exchange.getRequestURI().getRawQuery());
		if (path.equals("/service/store/login") && method.equals("POST")) {
			return login(StandIn.params(StandIn.body(exchange)));
		}
		if (path.equals("/service/store/validateid")) {
			return find(stores, "id", query.get("storeId")) == null ? Reply.text(404, "No such store") : Reply.text(200, "OK");
		}
		if (path.startsWith("/store/")) {
			return backOffice(path.substring("/store/".length()), query.get("token"));
		}
		if (!path.startsWith(DATA_PATH)) {
			return Reply.text(404, "Not found");
		}
		String[] parts = path.substring(DATA_PATH.length()).split("/", 2);
		JSONObject store = find(stores, "id", parts[0]);
		if (store == null) {
			return Reply.text(404, "No such store");
		}
		String[] login = StandIn.basicCredentials(exchange);
		if (login != null) {
			query.put("user_email", login[0]);
			query.put("password", login[1]);
		}
		checkLogin(store, query);
		String resource = parts.length > 1 ? parts[1] : "";
		String outletId = query.get("outletId");
		switch (method + " " + resource) {
			case "GET store" -> {
				return Reply.json(200, new JSONArray().put(store));
			}
			case "GET outlet" -> {
				return Reply.json(200, new JSONArray(outletsOf(store)));
			}
			case "GET hasMultiOutletSubscription" -> {
				return Reply.text(200, String.valueOf(store.optBoolean("multiOutletSubscription")));
			}
			case "GET currentTime" -> {
				return Reply.text(200, new SimpleDateFormat(TIME_FORMAT).format(new Date()));
			}
			case "GET lastUpdateTime" -> {
				long last = ordersOf(store, outletId).stream().mapToLong(o -> o.optLong("lastUpdateTime")).max().orElse(0);
				return Reply.text(200, last == 0 ? "" : new SimpleDateFormat(TIME_FORMAT).format(new Date(last)));
			}
			case "GET isEmpty" -> {
				return Reply.text(200, String.valueOf(ordersOf(store, null).isEmpty()));
			}
			case "GET getAutoLoginTokenUrl" -> {
				String token = UUID.randomUUID().toString();
				tokens.put(token, store);
				String host = exchange.getRequestHeaders().getFirst("Host");
				return Reply.text(200, "http://" + host + "/store/" + store.optString("friendlyUid") + "?token=" + token);
			}
			case "GET menugreatOrders/count" -> {
				return Reply.text(200, String.valueOf(updatedOrders(store, query).size()));
			}
			case "GET menugreatOrders" -> {
				List<JSONObject> updated = updatedOrders(store, query);
				int from = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), updated.size());
				int to = Math.min(from + Integer.parseInt(query.getOrDefault("limit", String.valueOf(updated.size()))), updated.size());
				return Reply.json(200, new JSONArray(updated.subList(from, to)));
			}
			case "POST menugreatOrders" -> {
				return Reply.json(201, addOrders(store, outletId, StandIn.body(exchange)));
			}
			case "PUT onlineTicketStatus/save" -> {
				return changeStatus(store, StandIn.params(StandIn.body(exchange)));
			}
			default -> {
				JSONObject order = resource.startsWith("ticket/") ? findOrder(store, resource.substring("ticket/".length())) : null;
				return order != null && method.equals("GET") ? Reply.json(200, order) : Reply.text(404, "Not found");
			}
		}
	}

	/** Answers 200 either way; a refused login has responseCode 401 and the message to show. */
	private Reply login(Map<String, String> form) {
		JSONObject user = user(form.get("user_email"), form.get("password"));
		if (user == null) {
			return Reply.json(200, new JSONObject().put("responseCode", 401).put("msg", "Wrong email or password."));
		}
		return Reply.json(200, new JSONObject().put("responseCode", 200).put("msg", "Logged in.").put("storeId", user.getString("storeId"))
				.put("customerId", user.getString("customerId")));
	}

	/**
	 * Every data request carries the login of a user of the store, in a Basic authorization header as the POS sends it
	 * or as the user_email and password parameters (and, when given, the user's customer id).
	 */
	private void checkLogin(JSONObject store, Map<String, String> query) {
		JSONObject user = user(query.get("user_email"), query.get("password"));
		String customerId = query.get("customer_id");
		if (user == null || !user.getString("storeId").equals(store.getString("id"))
				|| (customerId != null && !customerId.isEmpty() && !customerId.equals(user.getString("customerId")))) {
			throw new Refusal(Reply.text(401, "Wrong email or password."));
		}
	}

	/** The password is taken as stored in the data file or as the POS sends it, encrypted with its own cipher. */
	private JSONObject user(String email, String password) {
		JSONObject user = find(users, "email", email);
		if (user == null || password == null) {
			return null;
		}
		String stored = user.getString("password");
		return password.equals(stored) || stored.equals(posDecrypted(password)) ? user : null;
	}

	/**
	 * The password as the POS's cipher (com.telvelix.util.AESencrp, which the real cloud shares) decrypts it; its
	 * encryption is salted, so the sent text is decrypted rather than compared. Looked up at run time because this
	 * program is not part of the POS. Null when it is not on the class path or the text is no cipher text.
	 */
	private static String posDecrypted(String password) {
		try {
			return (String) Class.forName("com.telvelix.util.AESencrp").getMethod("decrypt", String.class).invoke(null, password);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			if (object.optString(key).equals(value)) {
				return object;
			}
		}
		return null;
	}

	private List<JSONObject> outletsOf(JSONObject store) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < outlets.length(); i++) {
			if (outlets.getJSONObject(i).optString("storeId").equals(store.getString("id"))) {
				list.add(outlets.getJSONObject(i));
			}
		}
		return list;
	}

	/** The store's orders, or one outlet's when an outlet id is given. */
	private List<JSONObject> ordersOf(JSONObject store, String outletId) {
		List<JSONObject> outletsOfStore = outletsOf(store);
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			String orderOutlet = order.optString("outletId");
			if (outletsOfStore.stream().anyMatch(o -> o.getString("id").equals(orderOutlet))
					&& (outletId == null || outletId.isEmpty() || outletId.equals(orderOutlet))) {
				list.add(order);
			}
		}
		return list;
	}

	private JSONObject findOrder(JSONObject store, String id) {
		return ordersOf(store, null).stream().filter(o -> o.optString("id").equals(id) || o.optString("globalId").equals(id) || o.optString("uniqueId").equals(id)).findFirst()
				.orElse(null);
	}

	/** The outlet's orders changed after the lastUpdateTime parameter (milliseconds), oldest change first. */
	private List<JSONObject> updatedOrders(JSONObject store, Map<String, String> query) {
		long since = Long.parseLong(query.getOrDefault("lastUpdateTime", "-1"));
		List<JSONObject> list = new ArrayList<>(ordersOf(store, query.get("outletId")));
		list.removeIf(o -> o.optLong("lastUpdateTime") <= since);
		list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("lastUpdateTime")).thenComparing(o -> o.optString("id")));
		return list;
	}

	/**
	 * Takes one order or an array of them, stamps each (id and globalId, outlet, version, order number, status,
	 * times) where the order leaves it out, and announces it.
	 */
	private JSONArray addOrders(JSONObject store, String outletId, String body) {
		Object value = new JSONTokener(body).nextValue();
		JSONArray added = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
		long now = System.currentTimeMillis();
		for (int i = 0; i < added.length(); i++) {
			JSONObject order = added.getJSONObject(i);
			String id = order.optString("globalId", order.optString("id", UUID.randomUUID().toString()));
			if (findOrder(store, id) != null) {
				throw new Refusal(Reply.text(409, "Order " + id + " exists"));
			}
			String outlet = order.optString("outletId", outletId == null || outletId.isEmpty() ? store.optString("defaultOutletId") : outletId);
			if (outletsOf(store).stream().noneMatch(o -> o.getString("id").equals(outlet))) {
				throw new Refusal(Reply.text(400, "No outlet " + outlet + " in store " + store.getString("id")));
			}
			long number = ordersOf(store, null).stream().mapToLong(o -> o.optLong("uniqueId")).max().orElse(0) + 1;
			order.put("id", id).put("globalId", id).put("outletId", outlet).put("version", order.optLong("version", 1))
					.put("uniqueId", order.optLong("uniqueId", number)).put("ticketStatus", order.optString("ticketStatus", "Pending"))
					.put("createDate", order.optLong("createDate", now)).put("lastUpdateTime", now);
			orders.put(order);
			announce(store, order, null);
		}
		return added;
	}

	/** Applies a status sent with the version the terminal holds; a stale version gets 409. */
	private Reply changeStatus(JSONObject store, Map<String, String> form) {
		JSONObject order = findOrder(store, form.get("ticketId"));
		if (order == null) {
			return Reply.text(404, "No order " + form.get("ticketId"));
		}
		String status = form.get("ticketStatus");
		if (!STATUSES.contains(status)) {
			return Reply.text(400, "Unknown status " + status);
		}
		if (!String.valueOf(order.optLong("version")).equals(form.get("ticketVersion"))) {
			return Reply.text(409, "Order " + order.getString("id") + " has changed since version " + form.get("ticketVersion"));
		}
		order.put("ticketStatus", status).put("version", order.optLong("version") + 1).put("lastUpdateTime", System.currentTimeMillis());
		for (String key : new String[] { "deliveryTime", "reason" }) {
			if (form.get(key) != null && !form.get(key).isEmpty()) {
				order.put(key, form.get(key));
			}
		}
		announce(store, order, form.get("sourceTerminalKey"));
		return Reply.json(200, order);
	}

	private void announce(JSONObject store, JSONObject order, String terminalKey) {
		StandIn.announce(mqtt, store.getString("id") + "/" + order.getString("outletId") + "/ONLINE_ORDER", List.of(order.optString("uniqueId")),
				terminalKey);
	}

	/** The page the back-office link opens: the store and its orders. */
	private Reply backOffice(String friendlyUid, String token) {
		JSONObject store = tokens.get(token);
		if (store == null || !store.optString("friendlyUid").equals(friendlyUid)) {
			return Reply.text(403, "Not logged in");
		}
		StringBuilder page = new StringBuilder("<html><body><h1>" + store.optString("name") + "</h1><ul>");
		for (JSONObject order : ordersOf(store, null)) {
			page.append("<li>").append(order.optString("uniqueId")).append(": ").append(order.optString("ticketStatus")).append("</li>");
		}
		return new Reply(200, "text/html; charset=UTF-8", page.append("</ul></body></html>").toString());
	}
}
