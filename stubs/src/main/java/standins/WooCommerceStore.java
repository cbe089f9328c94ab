/*
 * Stands in for a WooCommerce shop's REST API (v3 orders) that the WooCommerce plug-in
 * (WooCommerceDataService) reads orders from and sends order statuses to, and for the back office that relays the
 * shop's new-order webhook over MQTT, on "<consumer key>/WOOCOMMERCE". The API keys and the orders (WooCommerce REST
 * v3 order JSON) come from the JSON file given at start and are kept in memory.
 *
 * A request is let in with an OAuth 1.0a one-legged signature (HMAC-SHA1 or HMAC-SHA256, as WooCommerce checks it on
 * plain HTTP and as the plug-in's Jersey OAuth filter signs), or else with the key and secret as HTTP Basic
 * credentials or as the consumer_key and consumer_secret query parameters (as WooCommerce takes them over HTTPS).
 *
 * Arguments: <data file> [http port, 8082]. The MQTT broker port is the system property standins.mqtt.port.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;

import standins.StandIn.Refusal;
import standins.StandIn.Reply;

public class WooCommerceStore {
	private static final String ORDERS_PATH = "/wp-json/wc/v3/orders";
	private static final Set<String> STATUSES = Set.of("pending", "processing", "on-hold", "completed", "cancelled", "refunded", "failed",
			"checkout-draft");
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	/** How far an OAuth timestamp may be from now, in seconds. */
	private static final long TIMESTAMP_WINDOW = 15 * 60;

	private final JSONArray credentials;
	private final JSONArray orders;
	private final MqttClient mqtt;
	private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();

	public WooCommerceStore(JSONObject data, MqttClient mqtt) {
		credentials = data.getJSONArray("credentials");
		orders = data.getJSONArray("orders");
		this.mqtt = mqtt;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Arguments: <data file> [http port]");
			return;
		}
		WooCommerceStore store = new WooCommerceStore(StandIn.readJson(args[0]), StandIn.connectBroker());
		StandIn.serve("WooCommerce store", args.length > 1 ? Integer.parseInt(args[1]) : 8082, store::handle);
	}

	Reply handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (!path.startsWith(ORDERS_PATH)) {
			return error(404, "rest_no_route", "No route was found matching the URL and request method.");
		}
		Map<String, String> query = StandIn.params(exchange.getRequestURI().getRawQuery());
		String consumerKey = authenticate(exchange, query);
		String id = path.substring(ORDERS_PATH.length()).replaceAll("^/|/$", "");
		if (id.isEmpty()) {
			return switch (method) {
				case "GET" -> Reply.json(200, new JSONArray(list(query)));
				case "POST" -> Reply.json(201, create(new JSONObject(StandIn.body(exchange)), consumerKey));
				default -> error(404, "rest_no_route", "No route was found matching the URL and request method.");
			};
		}
		JSONObject order = null;
		for (int i = 0; i < orders.length(); i++) {
			if (String.valueOf(orders.getJSONObject(i).opt("id")).equals(id)) {
				order = orders.getJSONObject(i);
			}
		}
		if (order == null) {
			return error(404, "woocommerce_rest_shop_order_invalid_id", "Invalid ID.");
		}
		if (method.equals("GET")) {
			return Reply.json(200, order);
		}
		// Only the status is applied from an update here. WooCommerce also applies the other
		// fields sent, and on DELETE it trashes or deletes the order rather than returning it.
		String body = StandIn.body(exchange);
		return setStatus(order, query.containsKey("status") ? query.get("status") : body.isBlank() ? null : new JSONObject(body).optString("status", null));
	}

	private static Reply error(int status, String code, String message) {
		return Reply.json(status, new JSONObject().put("code", code).put("message", message).put("data", new JSONObject().put("status", status)));
	}

	private static Refusal refusal(String message) {
		return new Refusal(error(401, "woocommerce_rest_authentication_error", message));
	}

	/** Returns the consumer key the request is let in with. */
	private String authenticate(HttpExchange exchange, Map<String, String> query) throws GeneralSecurityException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			return checkSignature(exchange, query, header);
		}
		String key = query.get("consumer_key");
		String secret = query.get("consumer_secret");
		String[] pair = StandIn.basicCredentials(exchange);
		if (pair != null) {
			key = pair[0];
			secret = pair[1];
		}
		if (key == null) {
			throw new Refusal(error(401, "woocommerce_rest_cannot_view", "Sorry, you cannot list resources."));
		}
		if (!secretOf(key).equals(secret)) {
			throw refusal("Consumer secret is invalid.");
		}
		return key;
	}

	private String secretOf(String consumerKey) {
		for (int i = 0; i < credentials.length(); i++) {
			if (credentials.getJSONObject(i).getString("consumer_key").equals(consumerKey)) {
				return credentials.getJSONObject(i).getString("consumer_secret");
			}
		}
		throw refusal("Consumer key is invalid.");
	}

	/**
	 * The signature base string is the method, the URL without query and the sorted, percent-encoded query and
	 * oauth_ parameters; the key is the encoded consumer secret and "&" (no token).
	 */
	private String checkSignature(HttpExchange exchange, Map<String, String> query, String header) throws GeneralSecurityException {
		Map<String, String> oauth = new HashMap<>();
		Matcher matcher = HEADER_PARAM.matcher(header);
		while (matcher.find()) {
			oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
		}
		String key = oauth.get("oauth_consumer_key");
		String secret = secretOf(key);
		String method = oauth.getOrDefault("oauth_signature_method", "");
		if (!method.equals("HMAC-SHA1") && !method.equals("HMAC-SHA256")) {
			throw refusal("Invalid signature method.");
		}
		long timestamp = Long.parseLong(oauth.getOrDefault("oauth_timestamp", "0"));
		if (Math.abs(Instant.now().getEpochSecond() - timestamp) > TIMESTAMP_WINDOW) {
			throw refusal("Invalid timestamp.");
		}
		TreeSet<String> params = new TreeSet<>();
		query.forEach((name, value) -> params.add(encode(name) + "=" + encode(value)));
		oauth.forEach((name, value) -> {
			if (name.startsWith("oauth_") && !name.equals("oauth_signature")) {
				params.add(encode(name) + "=" + encode(value));
			}
		});
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT) + exchange.getRequestURI().getRawPath();
		String baseString = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", params));
		String algorithm = "Hmac" + method.substring("HMAC-".length());
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), algorithm));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
		if (!MessageDigest.isEqual(expected, oauth.getOrDefault("oauth_signature", "").getBytes(StandardCharsets.UTF_8))) {
			throw refusal("Invalid signature - provided signature does not match.");
		}
		if (!usedNonces.add(key + timestamp + oauth.get("oauth_nonce"))) {
			throw refusal("Invalid nonce - nonce has already been used.");
		}
		return key;
	}

	/** RFC 3986 percent-encoding, as OAuth signs. */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Newest first; modified_after keeps the orders changed later (a time without offset is GMT with dates_are_gmt,
	 * else the shop's time); offset and per_page (or limit) page the list, which is whole without them.
	 */
	private List<JSONObject> list(Map<String, String> query) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < orders.length(); i++) {
			list.add(orders.getJSONObject(i));
		}
		String after = query.get("modified_after");
		if (after != null) {
			Instant since = parseTime(after, query.containsKey("dates_are_gmt") && !query.get("dates_are_gmt").equals("false"));
			list.removeIf(order -> !gmt(order, "date_modified_gmt").isAfter(since));
		}
		list.sort(Comparator.comparing((JSONObject order) -> gmt(order, "date_created_gmt")).thenComparing(order -> order.optLong("id"))
				.reversed());
		int from = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), list.size());
		// Without per_page, the whole list comes back here, and any size is taken. WooCommerce
		// pages 10 orders by default and refuses a per_page above 100.
		String perPage = query.getOrDefault("per_page", query.getOrDefault("limit", String.valueOf(list.size())));
		return list.subList(from, Math.min(from + Integer.parseInt(perPage), list.size()));
	}

	private static Instant parseTime(String text, boolean gmt) {
		try {
			return OffsetDateTime.parse(text).toInstant();
		} catch (DateTimeParseException e) {
			try {
				return LocalDateTime.parse(text).atZone(gmt ? ZoneOffset.UTC : ZoneId.systemDefault()).toInstant();
			} catch (DateTimeParseException e2) {
				throw new Refusal(error(400, "rest_invalid_param", "Invalid parameter(s): modified_after"));
			}
		}
	}

	private static Instant gmt(JSONObject order, String key) {
		String text = order.optString(key, order.optString("date_created_gmt"));
		return text.isEmpty() ? Instant.EPOCH : LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
	}

	/** Sets date_x (the shop's time) and date_x_gmt to now. */
	private static void stamp(JSONObject order, String date) {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		order.put(date, now.toString()).put(date + "_gmt", LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString());
	}

	private static void checkStatus(String status) {
		if (!STATUSES.contains(status)) {
			throw new Refusal(error(400, "rest_invalid_param", "Invalid parameter(s): status"));
		}
	}

	private Reply setStatus(JSONObject order, String status) {
		if (status != null) {
			checkStatus(status);
			order.put("status", status);
			stamp(order, "date_modified");
			if (status.equals("completed")) {
				stamp(order, "date_completed");
			}
		}
		return Reply.json(200, order);
	}

	/**
	 * Numbers the order and its line items, fills status, key and dates, works out line totals (price x quantity)
	 * and the order total where they are left out, and relays the webhook.
	 */
	private JSONObject create(JSONObject order, String consumerKey) {
		long id = 1, itemId = 1;
		for (int i = 0; i < orders.length(); i++) {
			JSONObject other = orders.getJSONObject(i);
			id = Math.max(id, other.optLong("id") + 1);
			JSONArray items = other.optJSONArray("line_items");
			for (int j = 0; items != null && j < items.length(); j++) {
				itemId = Math.max(itemId, items.getJSONObject(j).optLong("id") + 1);
			}
		}
		checkStatus(order.optString("status", "pending"));
		double total = order.optDouble("shipping_total", 0) + order.optDouble("total_tax", 0);
		JSONArray items = order.optJSONArray("line_items");
		for (int j = 0; items != null && j < items.length(); j++) {
			JSONObject item = items.getJSONObject(j);
			String lineTotal = money(item.optDouble("price", 0) * item.optInt("quantity", 1));
			item.put("id", itemId++).put("subtotal", item.optString("subtotal", lineTotal)).put("total", item.optString("total", lineTotal));
			total += item.optDouble("total");
		}
		order.put("id", id).put("number", String.valueOf(id)).put("status", order.optString("status", "pending"))
				.put("order_key", "wc_order_" + UUID.randomUUID().toString().substring(0, 13)).put("total", order.optString("total", money(total)));
		stamp(order, "date_created");
		stamp(order, "date_modified");
		orders.put(order);
		StandIn.announce(mqtt, consumerKey + "/WOOCOMMERCE", List.of(String.valueOf(id)), null);
		return order;
	}

	private static String money(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}
}
