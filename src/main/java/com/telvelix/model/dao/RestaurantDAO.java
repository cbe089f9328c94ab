package com.telvelix.model.dao;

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
	 * The shop's row; null before the program made it.
	 */
	public static Restaurant getRestaurant() {
		try (Session session = getInstance().createNewSession()) {
			// setMaxResults(1) keeps uniqueResult from throwing if more than one row exists. The
			// first row returned is used.
			return (Restaurant) session.createCriteria(Restaurant.class).setMaxResults(1).uniqueResult();
		}
	}
}
