/*
 * Gives one shared data-access object whose inherited GenericDAO operations work on ImageResource,
 * the class returned as its reference class.
 */
package com.telvelix.model.dao;

import com.telvelix.model.ImageResource;

public class ImageResourceDAO extends GenericDAO {
	private static ImageResourceDAO instance;

	public static ImageResourceDAO getInstance() {
		if (instance == null) {
			instance = new ImageResourceDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return ImageResource.class;
	}
}
