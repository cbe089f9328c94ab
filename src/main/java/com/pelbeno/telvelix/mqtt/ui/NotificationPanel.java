/*
 * Keeps one Swing panel with two labels whose text and colour follow the reported MQTT connection
 * state and order events; each public call builds its text on the caller's thread and hands the
 * label change to the event dispatch thread.
 */
package com.pelbeno.telvelix.mqtt.ui;

import java.awt.Color;
import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.telvelix.message.MqttClientMessages;
import com.telvelix.model.Ticket;

import net.miginfocom.swing.MigLayout;

/**
 * The status bar's online-order panel, one for all plug-ins: whether the order messages are
 * connected, and the latest new orders, announced with a beep. Callable from any thread.
 */
public class NotificationPanel extends JPanel {
	private static NotificationPanel instance;

	private final JLabel connectionLabel = new JLabel();
	private final JLabel orderLabel = new JLabel();

	private NotificationPanel() {
		super(new MigLayout("ins 0", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$
		orderLabel.setForeground(Color.BLUE);
		add(orderLabel);
		add(connectionLabel);
		// Starts in the disconnected look until a connection is reported.
		mqttConnectionLost();
	}

	public static synchronized NotificationPanel getInstance() {
		if (instance == null) {
			instance = new NotificationPanel();
		}
		return instance;
	}

	public void mqttConnected() {
		showConnection(MqttClientMessages.getString("NotificationPanel.0"), new Color(0, 128, 0)); //$NON-NLS-1$
	}

	public void mqttConnectionLost() {
		showConnection(MqttClientMessages.getString("NotificationPanel.1"), Color.RED); //$NON-NLS-1$
	}

	public void ticketReceived(List<?> tickets) {
		// Every element must be a Ticket or the cast fails; tickets with ids 5 and 7 give "#5,
		// #7", and an empty list still sets the label and beeps.
		String orders = tickets.stream().map(ticket -> "#" + ((Ticket) ticket).getUniqueId()).collect(Collectors.joining(", ")); //$NON-NLS-1$ //$NON-NLS-2$
		SwingUtilities.invokeLater(() -> {
			orderLabel.setText(MessageFormat.format(MqttClientMessages.getString("NotificationPanel.2"), orders)); //$NON-NLS-1$
			Toolkit.getDefaultToolkit().beep();
		});
	}

	private void showConnection(String text, Color color) {
		// Label changes run on the event dispatch thread, where Swing expects them.
		SwingUtilities.invokeLater(() -> {
			connectionLabel.setText(text);
			connectionLabel.setForeground(color);
		});
	}

}
