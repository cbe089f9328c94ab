package com.telvelix.model;

/**
 * Order status of a ticket, as online orders move from pending to completed.
 */
public enum TicketStatus {
	/**
	 * Screens show the display string, while name() keeps the constant's own spelling. For
	 * example, OnTheWay is displayed as "On the way".
	 */
	Pending("Pending"), Confirmed("Confirmed"), Preparing("Preparing"), Ready("Ready"), DriverAssigned("Driver assigned"), OnTheWay("On the way"),
	Completed("Completed"), Canceled("Canceled"), DeliveryFailed("Delivery failed"), HOLD("On hold");

	private final String displayString;

	private TicketStatus(String displayString) {
		this.displayString = displayString;
	}

	public String getDisplayString() {
		return displayString;
	}
}
