package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A customer of the online portal; tokens made for one are signed with its secret code (Base64 text).
 */
@Entity
public class SiiopaCustomer {
	/**
	 * Names the email field for queries; it must stay equal to the field's name.
	 */
	public static final String PROP_EMAIL = "email"; //$NON-NLS-1$

	@Id
	private String id;
	private String email;
	/**
	 * Base64 text, not key bytes; decode it before signing with it.
	 */
	private String secretCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSecretCode() {
		return secretCode;
	}

	public void setSecretCode(String secretCode) {
		this.secretCode = secretCode;
	}
}
