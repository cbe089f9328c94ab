package com.pelbeno.rest.service.server;

import java.util.Date;

/**
 * Rules shared by the services that store synced data.
 */
public class BaseDataServiceDao {
	private static final BaseDataServiceDao instance = new BaseDataServiceDao();

	/**
	 * There is one shared instance, and it holds no state.
	 */
	public static BaseDataServiceDao get() {
		return instance;
	}

	/**
	 * A synced row replaces a stored one only when it is newer; a row without a time never
	 * replaces one that has a time.
	 */
	public boolean shouldSave(Date incomingUpdateTime, Date existingUpdateTime) {
		if (existingUpdateTime == null) {
			return true;
		}
		// Equal times do not count as newer, so an unchanged row is not saved again.
		return incomingUpdateTime != null && incomingUpdateTime.after(existingUpdateTime);
	}
}
