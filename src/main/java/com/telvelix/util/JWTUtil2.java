/*
 * Creates and reads JSON Web Tokens. The two createToken overloads fill a claim map for either a
 * customer or a user, then sign it with HS256 using a Base64-decoded secret taken from that
 * account, optionally with an expiry. getTokenValues reads the payload segment without checking
 * the signature. decodeToken verifies the token with the given key and copies its claims into a
 * new map.
 */
package com.telvelix.util;

import com.telvelix.PosLog;
import com.telvelix.model.SiiopaCustomer;
import com.telvelix.model.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class JWTUtil2 {
	public static final String QUERY_PARAM_TOKEN = "token";
	public static final String TOKEN = "jwt_token";
	public static final String STORE = "str";
	public static final String TERMINAL = "trm";
	public static final String USER = "usr";
	public static final String USER_OUTLET = "usr_oult";
	public static final String SIIOPA_CUSTOMER_EMAIL = "siiopa_customer_email";
	public static final String JWT_DEFAULT_SECRET_KEY = "<JWT_DEFAULT_SECRET_KEY>";
	public static final String LOG_ACCESS = "logAccess";

	/**
	 * The claims hold the customer email, outlet, store and logAccess. The customer's secret code
	 * must be Base64 text, because it is decoded into the signing key.
	 */
	public static String createToken(SiiopaCustomer siiopaCustomer, String outletId, String storeUUID, boolean logAccess, int tokenExpirationInSec) {
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put(SIIOPA_CUSTOMER_EMAIL, siiopaCustomer.getEmail());
		dataMap.put(USER_OUTLET, outletId);
		dataMap.put(STORE, storeUUID);
		dataMap.put(LOG_ACCESS, logAccess);
		return buildToken(siiopaCustomer.getSecretCode(), dataMap, tokenExpirationInSec);
	}

	/**
	 * The claims hold the user id instead of an email. The signing key is the user's long
	 * password, decoded as Base64.
	 */
	public static String createToken(User user, String outletId, String storeUUID, boolean logAccess, int tokenExpirationInSec) {
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put(USER, user.getId());
		dataMap.put(USER_OUTLET, outletId);
		dataMap.put(STORE, storeUUID);
		dataMap.put(LOG_ACCESS, logAccess);
		return buildToken(user.getLongPassword(), dataMap, tokenExpirationInSec);
	}

	private static String buildToken(String secretKey, Map<String, Object> dataMap, int tokenExpirationInSec) {
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
		byte[] apiKeySecretBytes = new Base64().decode(secretKey);
		Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());

		long nowMillis = System.currentTimeMillis();
		Date now = new Date(nowMillis);

		// Let's set the JWT Claims
		JwtBuilder builder = Jwts.builder().setId(UUID.randomUUID().toString()).setIssuedAt(now).setSubject("Oro").signWith(signatureAlgorithm, signingKey);
		builder = builder.setClaims(dataMap);

		// A zero or negative value leaves the token with no expiry. For example, 3600 gives now
		// plus 3,600,000 ms.
		if (tokenExpirationInSec > 0) {
			// if it has been specified, let's add the expiration
			long ttlMillis = tokenExpirationInSec * 1000L;
			long expMillis = nowMillis + ttlMillis;
			Date exp = new Date(expMillis);
			builder = builder.setExpiration(exp);
		}

		// Builds the JWT and serializes it to a compact, URL-safe string
		String token = builder.compact();
		PosLog.info(JWTUtil2.class, "jwt token created");
		return token;
	}

	public static Map<String, Object> getTokenValues(String token) {
		if (StringUtils.isBlank(token)) {
			return new HashMap<String, Object>();
		}
		// A compact JWS has header, payload and signature segments, and index 1 is the payload.
		String[] tokenValues = token.split("\\.");

		// Fewer than two segments, as in a token without dots, returns an empty map instead of
		// failing on the index.
		if (tokenValues.length < 2) {
			return new HashMap<String, Object>();
		}

		// Base64(true) is the URL-safe codec that JWT segments use. No signature check is made,
		// and a payload that is not JSON throws from JSONObject.
		return new JSONObject(new String(new Base64(true).decode(tokenValues[1]))).toMap();
	}
	
	public static Map<String, Object> decodeToken(String secretKey, String token) {
		Map<String, Object> tokenValuesMap = new HashMap<String, Object>();
		if (StringUtils.isBlank(token)) {
			return tokenValuesMap;
		}
		// The jjwt parser throws if the signature does not match the key or if the token has
		// expired, so only verified claims reach the map.
		Claims claims = Jwts.parser().setSigningKey(new Base64().decode(secretKey)).parseClaimsJws(token).getBody();
		for (String key : claims.keySet()) {
			tokenValuesMap.put(key, claims.get(key));
		}
		
		return tokenValuesMap;
	}
}
