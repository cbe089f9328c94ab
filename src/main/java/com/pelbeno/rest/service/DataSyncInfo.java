package com.pelbeno.rest.service;

/**
 * One kind of data that a sync downloads: its class, its name at the service and the outlet it
 * is downloaded for.
 */
public class DataSyncInfo {
	private final Class<?> dataClass;
	private final String name;
	private final String outletId;

	/**
	 * All three values are final and assigned only here, so an instance never changes after it is
	 * built.
	 */
	public DataSyncInfo(Class<?> dataClass, String name, String outletId) {
		this.dataClass = dataClass;
		this.name = name;
		this.outletId = outletId;
	}
}
