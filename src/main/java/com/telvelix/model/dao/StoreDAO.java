package com.telvelix.model.dao;

import java.util.Date;

import com.telvelix.model.Restaurant;

/**
 * The shop's settings row under its other name, and the server's clock.
 */
public class StoreDAO extends GenericDAO {
	private static StoreDAO instance;

	public static StoreDAO getInstance() {
		if (instance == null) {
			instance = new StoreDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		// Same reference class as RestaurantDAO, so both DAOs work on the one settings table.
		return Restaurant.class;
	}

	/**
	 * The time on the database server, which is this machine.
	 */
	public static Date getServerTimestamp() {
		// Read from this machine's clock without a database query.
		return new Date();
	}
}
