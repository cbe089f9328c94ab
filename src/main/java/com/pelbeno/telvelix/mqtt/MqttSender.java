package com.pelbeno.telvelix.mqtt;

/**
 * Who announces an order over MQTT: the last part of an order message's topic, and the source kept with each
 * stored online order.
 */
public enum MqttSender {
	/**
	 * A constant's name must match the topic's last part exactly, so renaming one changes both the
	 * topic it answers to and the stored source.
	 */
	ONLINE_ORDER, WOOCOMMERCE
}
