package com.telvelix.model.dao;

import org.hibernate.FetchMode;
import org.hibernate.Session;

import com.telvelix.model.Restaurant;

/**
 * The shop's one settings row.
 */
public class RestaurantDAO extends GenericDAO {
	private static RestaurantDAO instance;

	public static RestaurantDAO getInstance() {
		if (instance == null) {
			instance = new RestaurantDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Restaurant.class;
	}

	/**
	 * The shop's row; null before the program made it. Its properties are read by a second
	 * select, as the row limit would otherwise cut the joined property rows to one.
	 */
	public static Restaurant getRestaurant() {
		try (Session session = getInstance().createNewSession()) {
			return (Restaurant) session.createCriteria(Restaurant.class).setFetchMode("properties", FetchMode.SELECT).setMaxResults(1).uniqueResult();
		}
	}
}
