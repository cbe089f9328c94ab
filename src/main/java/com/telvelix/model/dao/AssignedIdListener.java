package com.telvelix.model.dao;

import java.util.UUID;

import javax.persistence.PrePersist;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The default listener of every entity (META-INF/orm.xml): ids are assigned Strings, and a new row
 * without one, saved itself or through a cascade, gets a random UUID.
 */
public class AssignedIdListener {

	@PrePersist
	public void assignId(Object entity) {
		try {
			// Acts only on a writable String id that is still null, so an id set before saving is
			// kept. Entities whose id has another type are left alone.
			if (PropertyUtils.isWriteable(entity, GenericDAO.PROP_ID) && PropertyUtils.getPropertyType(entity, GenericDAO.PROP_ID) == String.class
					&& PropertyUtils.getProperty(entity, GenericDAO.PROP_ID) == null) {
				PropertyUtils.setProperty(entity, GenericDAO.PROP_ID, UUID.randomUUID().toString());
			}
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked, which stops the persist.
			throw new IllegalStateException(e);
		}
	}
}
