package com.pelbeno.telvelix.mqtt;

import java.util.List;

/**
 * Told by {@link OroMqttClient} about its connection and about every order message.
 */
public interface OroMqttDataListener {

	/**
	 * Also called after every automatic reconnect, not only after the first connection.
	 */
	void mqttConnected();

	void mqttConnectionLost();

	/**
	 * @param ticketIds the ids of the new or changed orders
	 * @param senderUid the terminal key of the terminal that caused the message, null when it came from outside
	 * @param sender who announces the orders
	 */
	void ticketReceived(List<String> ticketIds, String senderUid, MqttSender sender);
}
