/*
 * Holds the shop-wide settings as a mapped superclass, so its columns belong to the entity that
 * extends it. Besides the fixed fields, it carries an open map of named string properties, loaded
 * eagerly with one subselect and stored as one row per name. The logo is kept as raw image bytes,
 * and getStoreLogo turns them into a Swing icon when asked.
 */
package com.telvelix.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.MapKeyColumn;
import javax.swing.ImageIcon;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * The shop's one settings row. {@link Restaurant} is the same row under its other name: it is the
 * mapped class, this one holds the fields.
 */
@MappedSuperclass
public class Store {
	@Id
	private String id;
	private String name;
	private String uuid;
	private String defaultOutletId;
	private String customerLoginURL;
	private String storeBaseLink;
	@Lob
	private byte[] storeLogoImage;
	/**
	 * The column holds each value to 2048 characters; names are map keys, so adding a name that is
	 * already present replaces its value.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@MapKeyColumn(name = "propertyName")
	@Column(name = "propertyValue", length = 2048)
	private Map<String, String> properties = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDefaultOutletId() {
		return defaultOutletId;
	}

	public void setDefaultOutletId(String defaultOutletId) {
		this.defaultOutletId = defaultOutletId;
	}

	public String getCustomerLoginURL() {
		return customerLoginURL;
	}

	public void setCustomerLoginURL(String customerLoginURL) {
		this.customerLoginURL = customerLoginURL;
	}

	public String getStoreBaseLink() {
		return storeBaseLink;
	}

	public void setStoreBaseLink(String storeBaseLink) {
		this.storeBaseLink = storeBaseLink;
	}

	public void setStoreLogoImage(byte[] storeLogoImage) {
		this.storeLogoImage = storeLogoImage;
	}

	/**
	 * The logo from the stored image bytes; null when the shop has none.
	 */
	public ImageIcon getStoreLogo() {
		// Builds a new icon from the bytes on every call; nothing is cached.
		return storeLogoImage == null ? null : new ImageIcon(storeLogoImage);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Null when no property of that name was added.
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}
}
