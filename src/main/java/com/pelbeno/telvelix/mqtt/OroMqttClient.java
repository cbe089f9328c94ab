package com.pelbeno.telvelix.mqtt;

import com.telvelix.PosLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The terminal's one MQTT connection (Eclipse Paho) to the broker named by the system property
 * {@value #PROP_BROKER_URL} (default {@value #DEFAULT_BROKER_URL}).
 * <p>
 * For each topic part given to {@link #initMqttClient} it subscribes to "part#". A message on
 * "part" + {@link MqttSender} name, whose payload is {"ticketIds": [...], "terminalKey": "..."} (the key is left out
 * when no terminal caused the message), goes to every listener; messages on other topics (such as the "INFO" that
 * {@link #publishData} sends) are not for the listeners. A first connection that fails is tried again every
 * {@value #RETRY_SECONDS} seconds; a lost one is restored by Paho.
 */
public class OroMqttClient implements MqttCallbackExtended {
	public static final String PROP_BROKER_URL = "telvelix.mqtt.url";
	private static final String DEFAULT_BROKER_URL = "tcp://localhost:1883";
	private static final String TICKET_IDS = "ticketIds";
	private static final String TERMINAL_KEY = "terminalKey";
	private static final int RETRY_SECONDS = 10;
	private static final int QOS = 1;

	/**
	 * Created on first use by getInstance and never replaced, so every caller shares one client.
	 */
	private static OroMqttClient instance;

	private final List<OroMqttDataListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * A set, so calling initMqttClient again with the same parts adds no duplicate filter; parts
	 * are never removed.
	 */
	private final Set<String> topics = new CopyOnWriteArraySet<>();
	private ScheduledExecutorService retryTimer;
	private MqttAsyncClient client;
	private String topicPrefix;

	public static synchronized OroMqttClient getInstance() {
		if (instance == null) {
			instance = new OroMqttClient();
		}
		return instance;
	}

	/**
	 * Connects on the first call and subscribes under the given topic parts, each ending with "/", waiting for the
	 * connection and for the broker to confirm the subscriptions. {@link #publishData} publishes under the first part
	 * of the latest call.
	 */
	public synchronized void initMqttClient(String terminalKey, String topicPrefix, String storeTopic) throws MqttException {
		this.topicPrefix = topicPrefix;
		topics.add(topicPrefix + "#");
		topics.add(storeTopic + "#");
		if (client == null) {
			String url = System.getProperty(PROP_BROKER_URL, DEFAULT_BROKER_URL);
			// The nanoTime suffix gives each client its own id, so two connections with the same
			// terminal key do not end each other's session at the broker.
			client = new MqttAsyncClient(url, terminalKey + "-" + System.nanoTime(), new MemoryPersistence());
			client.setCallback(this);
			connect();
		}
		else if (client.isConnected()) {
			subscribe(true);
		}
	}

	private void connect() {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		// A clean session keeps no subscriptions at the broker across connections, which is why
		// both connect and connectComplete subscribe.
		options.setCleanSession(true);
		options.setConnectionTimeout(5);
		try {
			// On the first call this blocks the caller for up to the 5 s timeout; later attempts
			// run on the retry thread.
			client.connect(options).waitForCompletion();
			subscribe(true);
			notifyListeners(OroMqttDataListener::mqttConnected);
		} catch (MqttException e) {
			PosLog.info(getClass(), "MQTT broker " + client.getServerURI() + " not reached (" + e.getMessage() + "), trying again in "
					+ RETRY_SECONDS + " s");
			// The retry thread is made once and reused for every later attempt; as a daemon it
			// does not keep the JVM running.
			if (retryTimer == null) {
				retryTimer = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread thread = new Thread(r, "mqtt-connect");
					thread.setDaemon(true);
					return thread;
				});
			}
			// connect schedules itself again on each failure, so attempts go on every 10 s until
			// one succeeds. Paho's automatic reconnect covers only a connection that was once
			// made.
			retryTimer.schedule(this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
		}
	}

	/**
	 * Subscribes to the topics; with wait true until the broker confirms them. Paho's callback thread completes the
	 * tokens, so it must not wait.
	 */
	private void subscribe(boolean wait) {
		try {
			// A snapshot of the set; topics added after this are subscribed by the next call.
			String[] filters = topics.toArray(new String[0]);
			int[] qos = new int[filters.length];
			Arrays.fill(qos, QOS);
			IMqttToken token = client.subscribe(filters, qos);
			if (wait) {
				token.waitForCompletion();
			}
		} catch (MqttException e) {
			PosLog.error(getClass(), "MQTT subscription failed: " + e.getMessage());
		}
	}

	public void addDataListener(OroMqttDataListener listener) {
		// A listener already in the list, by equals, is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public boolean isConnectedToServer() {
		return client != null && client.isConnected();
	}

	/**
	 * Publishes the text on topic part + key; without a connection it is only logged.
	 */
	public void publishData(String key, String data) {
		if (!isConnectedToServer()) {
			PosLog.info(getClass(), "Not connected to MQTT, not published: " + key);
			return;
		}
		try {
			client.publish(topicPrefix + key, data.getBytes(StandardCharsets.UTF_8), QOS, false);
		} catch (MqttException e) {
			PosLog.error(getClass(), "MQTT publish failed: " + e.getMessage());
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		PosLog.info(getClass(), "Connected to MQTT broker " + serverURI);
		// A first connection subscribes in connect(); an automatic reconnect subscribes again here.
		if (reconnect) {
			subscribe(false);
			notifyListeners(OroMqttDataListener::mqttConnected);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		PosLog.info(getClass(), "MQTT connection lost: " + (cause == null ? "" : cause.getMessage()));
		notifyListeners(OroMqttDataListener::mqttConnectionLost);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		MqttSender sender;
		try {
			// The sender is the text after the last '/', so "shop/ONLINE_ORDER" gives
			// ONLINE_ORDER. Anything that is not a MqttSender name, such as INFO, is dropped
			// without a log.
			sender = MqttSender.valueOf(topic.substring(topic.lastIndexOf('/') + 1));
		} catch (IllegalArgumentException e) {
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
			JSONArray ids = json.optJSONArray(TICKET_IDS);
			List<String> ticketIds = new ArrayList<>();
			// A missing ticketIds array gives an empty list, and the listeners are still told.
			for (int i = 0; ids != null && i < ids.length(); i++) {
				ticketIds.add(ids.getString(i));
			}
			// null rather than an empty string when the key is absent.
			String senderUid = json.optString(TERMINAL_KEY, null);
			notifyListeners(listener -> listener.ticketReceived(ticketIds, senderUid, sender));
		} catch (Exception e) {
			PosLog.error(getClass(), "MQTT message on " + topic + " not readable: " + e.getMessage());
		}
	}

	/**
	 * Runs on Paho's thread, which must not see an exception, so a failing listener is only logged.
	 */
	private void notifyListeners(Consumer<OroMqttDataListener> call) {
		// The list is iterated as a snapshot, so a listener added during the loop is told from the
		// next event on.
		for (OroMqttDataListener listener : listeners) {
			try {
				call.accept(listener);
			} catch (Exception e) {
				PosLog.error(getClass(), e);
			}
		}
	}

	/**
	 * Nothing to do once a publish is delivered.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
