/*
 * Stands in for the outside services the online-order plug-ins talk to: the HTTP and MQTT plumbing shared by the
 * Menugreat cloud (MenugreatCloud) and the WooCommerce store (WooCommerceStore), and the MQTT broker that the cloud
 * and the back office publish new orders on (embedded moquette). Run alone, it is only the broker.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
	/** System property: the port of the MQTT broker on this machine, 1883 when not set. */
	public static final String PROP_MQTT_PORT = "standins.mqtt.port";

	/** An HTTP answer. */
	public record Reply(int status, String type, String body) {
		public static Reply json(int status, Object json) {
			return new Reply(status, "application/json; charset=UTF-8", json.toString());
		}

		public static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=UTF-8", text);
		}
	}

	/** Thrown by a handler to answer at once, as with a refused login. */
	public static class Refusal extends RuntimeException {
		final Reply reply;

		public Refusal(Reply reply) {
			super(reply.body());
			this.reply = reply;
		}
	}

	public interface Handler {
		Reply handle(HttpExchange exchange) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger(PROP_MQTT_PORT, 1883);
		startBroker(port);
		Thread.currentThread().join();
	}

	/**
	 * Serves on this machine's loopback address, one request at a time, printing each request address (path and query)
	 * and answer status, as a server's access log does.
	 */
	public static void serve(String name, int port, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Reply reply;
			try {
				reply = handler.handle(exchange);
			} catch (Refusal e) {
				reply = e.reply;
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.text(500, String.valueOf(e));
			}
			byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
		});
		server.start();
		System.out.println(name + " listening on http://localhost:" + port);
	}

	public static JSONObject readJson(String file) throws IOException {
		return new JSONObject(Files.readString(Path.of(file)));
	}

	/** Decodes a query string or form body; a name without "=" gets an empty value. */
	public static Map<String, String> params(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return params;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The name and password of the request's Basic authorization header; null without one. */
	public static String[] basicCredentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return new String[] { pair[0], pair.length > 1 ? pair[1] : "" };
	}

	public static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Starts the broker on the port of {@value #PROP_MQTT_PORT} unless one listens there already, and connects to it.
	 */
	public static MqttClient connectBroker() throws Exception {
		int port = Integer.getInteger(PROP_MQTT_PORT, 1883);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			System.out.println("Using the MQTT broker on port " + port);
		} catch (IOException e) {
			startBroker(port);
		}
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "standin-" + System.nanoTime(), new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		client.connect(options);
		return client;
	}

	private static void startBroker(int port) throws IOException {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		new Server().startServer(config);
		System.out.println("MQTT broker listening on tcp://localhost:" + port);
	}

	/**
	 * Publishes {"ticketIds": [...], "terminalKey": "..."} on the topic; the key is left out when blank. A broker that
	 * is away is only reported.
	 */
	public static void announce(MqttClient client, String topic, List<String> ticketIds, String terminalKey) {
		JSONObject payload = new JSONObject().put("ticketIds", new JSONArray(ticketIds));
		if (terminalKey != null && !terminalKey.isBlank()) {
			payload.put("terminalKey", terminalKey);
		}
		try {
			client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
			System.out.println("MQTT " + topic + " " + payload);
		} catch (MqttException e) {
			System.out.println("MQTT " + topic + " not published: " + e.getMessage());
		}
	}
}
