package com.pelbeno.telvelix.mqtt.service;

/**
 * An outlet as the cloud service lists it: the same thing as the program's own outlet.
 */
public class Outlet extends com.telvelix.model.Outlet {

	/**
	 * The outlet's name, as a list of outlets shows it.
	 */
	@Override
	public String toString() {
		// Lists show the name alone instead of the default class and hash text.
		return getName();
	}
}
