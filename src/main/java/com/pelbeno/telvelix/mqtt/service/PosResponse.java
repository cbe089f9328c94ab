package com.pelbeno.telvelix.mqtt.service;

/**
 * A cloud service's answer to a login or connection check, as its JSON reads: the service's own
 * response code (200 when accepted), its message, and on success the store (schema) and customer ids.
 */
public class PosResponse {
	/**
	 * Stays 0 unless create or the JSON sets it, so a default-built response never matches the 200
	 * check.
	 */
	private int responseCode;
	private String msg;
	private String storeId;
	private String customerId;

	/**
	 * A response with the given code whose message is the service's answer.
	 */
	public static PosResponse create(int responseCode, String msg) {
		// storeId and customerId stay null here; only a JSON read fills them.
		PosResponse response = new PosResponse();
		response.responseCode = responseCode;
		response.msg = msg;
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getCustomerId() {
		return customerId;
	}
}
