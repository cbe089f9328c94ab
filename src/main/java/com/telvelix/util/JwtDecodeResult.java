/*
 * Serializable holder pairing a store with a user. Both are set in the constructor and only read
 * afterwards, since there are no setters.
 */
package com.telvelix.util;

import com.telvelix.model.Store;
import com.telvelix.model.User;

import java.io.Serializable;

public class JwtDecodeResult implements Serializable {

	private static final long serialVersionUID = 707385067792637407L;
	private Store store;
	private User user;

	public JwtDecodeResult(Store store, User user) {
		this.store = store;
		this.user = user;
	}

	public Store getStore() {
		return store;
	}

	public User getUser() {
		return user;
	}

}
