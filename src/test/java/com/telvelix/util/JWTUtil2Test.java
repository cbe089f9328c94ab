/*
 * Round-trips tokens through JWTUtil2. A token created for a User is signed with the user's long
 * password, and one for a SiiopaCustomer with the customer's secret code; decodeToken returns the
 * claims only when given that same key. A positive expiry adds an exp claim and zero adds none.
 * getTokenValues reads the claims without checking the signature.
 */
package com.telvelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.telvelix.model.SiiopaCustomer;
import com.telvelix.model.User;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.SignatureException;

public class JWTUtil2Test {
	/**
	 * Each call Base64-encodes a fresh random UUID, so every call gives a different key and a
	 * token signed with one key fails against another.
	 */
	private static String secret() {
		return Base64.encodeBase64String(UUID.randomUUID().toString().getBytes());
	}

	private static User user() {
		User user = new User();
		user.setId("u-1");
		user.setLongPassword(secret());
		return user;
	}

	@Test
	public void userTokenDecodesWithTheLongPassword() {
		User user = user();
		String token = JWTUtil2.createToken(user, "outlet-1", "store-1", true, 60);

		Map<String, Object> claims = JWTUtil2.decodeToken(user.getLongPassword(), token);
		assertEquals("u-1", claims.get(JWTUtil2.USER));
		assertEquals("outlet-1", claims.get(JWTUtil2.USER_OUTLET));
		assertEquals("store-1", claims.get(JWTUtil2.STORE));
		assertEquals(Boolean.TRUE, claims.get(JWTUtil2.LOG_ACCESS));
		assertTrue(claims.containsKey("exp"));
	}

	@Test
	public void customerTokenDecodesWithTheSecretCodeOnly() {
		SiiopaCustomer customer = new SiiopaCustomer();
		customer.setEmail("ann@example.com");
		customer.setSecretCode(secret());
		String token = JWTUtil2.createToken(customer, "outlet-2", "store-2", false, 0);

		assertEquals("ann@example.com", JWTUtil2.decodeToken(customer.getSecretCode(), token).get(JWTUtil2.SIIOPA_CUSTOMER_EMAIL));
		try {
			// A newly generated secret differs from the customer's, so signature verification has
			// to fail here.
			JWTUtil2.decodeToken(secret(), token);
			throw new AssertionError("decoded with another secret");
		} catch (SignatureException expected) {
		}
	}

	@Test(expected = ExpiredJwtException.class)
	public void expiredTokenIsRefused() throws Exception {
		User user = user();
		String token = JWTUtil2.createToken(user, "outlet-1", "store-1", false, 1);
		// JWT exp is a whole-second timestamp, so 2.1 seconds outlasts the one-unit expiry with
		// margin to spare.
		Thread.sleep(2100);
		JWTUtil2.decodeToken(user.getLongPassword(), token);
	}

	@Test
	public void tokenValuesAreReadWithoutTheSecret() {
		Map<String, Object> values = JWTUtil2.getTokenValues(JWTUtil2.createToken(user(), "outlet-1", "store-1", true, 0));
		assertEquals("u-1", values.get(JWTUtil2.USER));
		assertFalse("no expiry when none is asked for", values.containsKey("exp"));
		// A string with no dots is not a token, and it yields an empty map instead of an
		// exception.
		assertTrue(JWTUtil2.getTokenValues("no-dots").isEmpty());
		// A blank token likewise gives an empty map from decodeToken, whatever secret is passed.
		assertTrue(JWTUtil2.decodeToken(secret(), " ").isEmpty());
	}
}
