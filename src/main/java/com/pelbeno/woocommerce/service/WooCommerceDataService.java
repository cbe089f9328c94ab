/*
 * Connects the point of sale to a WooCommerce store's REST API, pulling orders into local tickets
 * and pushing ticket status changes back. The store URL, consumer key and secret are read from the
 * Restaurant properties on each call. GET calls pass through the doGetRequest chain, which adds
 * the base path, the query built by getConnectionProperties and an OAuth signing filter, and turns
 * any status other than 200 into a RuntimeException. Returned order JSON goes to DataServiceDao,
 * saved under the WOOCOMMERCE source. Per-class sync times and the offset field narrow and page
 * downloads.
 */
package com.pelbeno.woocommerce.service;

import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.message.MqttClientMessages;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.RestaurantDAO;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.service.DataServiceDao;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WooCommerceDataService {
	/**
	 * Suffix of the store property holding a class's last sync time; the full key is the class
	 * simple name, a dot and this value, e.g. "Ticket.woocom.lastUpdateTime" for orders.
	 */
	public static final String PROP_LAST_UPDATE_TIME = "woocom.lastUpdateTime";
	/**
	 * Paging start for order downloads; -1 means no paging, so getConnectionProperties adds
	 * neither offset nor limit. Each instance from get() starts at -1, so setOffset must be called
	 * on the same instance before downloading.
	 */
	private int offset = -1;

	/**
	 * Reads the stored settings and tests them without checking them first; isConnected runs
	 * isCloudConfigured before this to avoid a call with missing settings.
	 */
	public PosResponse checkConnection() throws Exception {
		Restaurant store = RestaurantDAO.getRestaurant();

		String serviceURL = store.getProperty("woocommerce.web.service.url");
		String consumerKey = store.getProperty("consumer_key");
		String consumerSecretKey = store.getProperty("consumer_secret");

		return checkConnection(serviceURL, consumerKey, consumerSecretKey);
	}

	/**
	 * Sends one signed GET on the orders list as a probe; a 200 with a non-empty body yields a
	 * PosResponse, an empty body yields null, and any other status is thrown.
	 */
	public PosResponse checkConnection(String url, String consumerKey, String consumerSecretKey) throws Exception {
		try {
			Client client = createWebClient();
			List<NameValuePair> map = new ArrayList<>();
			map.add(new BasicNameValuePair("consumer_key", consumerKey));
			String paramString = URLEncodedUtils.format(map, "utf-8");
			
			// The key is sent as a query parameter; the secret only signs the request through the
			// OAuth filter and never travels. The base URL is used as given, and "/wp-json/wc/v3"
			// is appended here.
			WebResource webResource = client.resource(url + "/wp-json/wc/v3/orders?" + paramString);
			webResource.addFilter(createAuthFilter(consumerKey, consumerSecretKey, client));
			ClientResponse response = webResource
					.accept("application/json")
					.get(ClientResponse.class);

			// The response is closed before throwing so its connection is released; the status
			// still ends the message, e.g. a 401 becomes the message text followed by 401.
			if (response.getStatus() != 200) {
				response.close();
				throw new RuntimeException(MqttClientMessages.getString("PosWebService.72") + response.getStatus());
			}

			return createResponseFromEntity(response);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Signs each request with OAuth 1.0 HMAC-SHA1 using the consumer key and secret. The key
	 * alone also goes in the query string where doGetRequest and checkConnection build it.
	 */
	private OAuthClientFilter createAuthFilter(String consumerKey, String consumerSecretKey, Client client) {
		OAuthParameters params = new OAuthParameters();
		params.signatureMethod("HMAC-SHA1");
		params.setVersion("1.0");
		params.consumerKey(consumerKey);

		OAuthSecrets secrets = new OAuthSecrets();
		secrets.consumerSecret(consumerSecretKey);

		return new OAuthClientFilter(client.getProviders(), params, secrets);
	}

	/**
	 * Stored base URL plus the REST version path; unlike checkConnection, the URL here always
	 * comes from the store.
	 */
	private String getServiceUrl() {
		Restaurant store = RestaurantDAO.getRestaurant();
		return store.getProperty("woocommerce.web.service.url") + "/wp-json/wc/v3";
	}

	/**
	 * Entry point for order downloads; a null date leaves out the modified-after filter, so orders
	 * are not narrowed by modification time.
	 */
	private ClientResponse doGetRequest(String requestPath, Date date) throws Exception {
		return doGetRequest(requestPath, createWebClient(), getConnectionProperties(date));
	}

	private ClientResponse doGetRequest(String requestPath, Client client, List<NameValuePair> map) throws Exception {
		return doGetRequest(requestPath, client, getServiceUrl(), map);
	}

	/**
	 * Last step of the chain; the signing filter reads key and secret from the store again, and
	 * the shorter overloads take the query key from the store too, so both keys agree.
	 */
	private ClientResponse doGetRequest(String requestPath, Client client, String serviceUrl, List<NameValuePair> map) throws Exception {
		String paramString = URLEncodedUtils.format(map, "utf-8");
		WebResource webResource = client.resource(serviceUrl + requestPath + "?" + paramString);

		Restaurant store = RestaurantDAO.getRestaurant();

		webResource.addFilter(createAuthFilter(store.getProperty("consumer_key"), store.getProperty("consumer_secret"), client));
		ClientResponse response = webResource
				.accept("application/json")
				.get(ClientResponse.class);

		if (response.getStatus() != 200) {
			response.close();
			throw new RuntimeException(MqttClientMessages.getString("PosWebService.72") + response.getStatus());
		}
		return response;
	}

	/**
	 * Reading the entity consumes the body; an empty or null body gives null, which isConnected
	 * and checkIsConnectedToHost count as not connected.
	 */
	private PosResponse createResponseFromEntity(ClientResponse response) {
		String jsonResponse = response.getEntity(String.class);
		PosResponse posResponse = null;

		if (StringUtils.isNotEmpty(jsonResponse)) {
			posResponse = PosResponse.create(response.getStatus(), jsonResponse);
		}

		return posResponse;
	}

	/**
	 * Never throws: missing settings give false without a network call, and any failure is logged
	 * and gives false.
	 */
	public boolean isConnected() {
		try {
			if (!isCloudConfigured()) {

				return false;
			}

			PosResponse posResponse = checkConnection();

			return posResponse != null && posResponse.getResponseCode() == 200;
		} catch (Exception e) {
			PosLog.error(getClass(), e.getMessage());
			return false;
		}
	}

	/**
	 * Unlike isConnected, skips the configuration check and wraps any failure in a PosException
	 * with the same message, so the caller gets the reason.
	 */
	public boolean checkIsConnectedToHost() {
		try {
			PosResponse posResponse = checkConnection();
			return posResponse != null && posResponse.getResponseCode() == 200;
		} catch (Exception e) {
			throw new PosException(e.getMessage());
		}
	}

	/**
	 * True only when URL, key and secret are all non-empty; an error reading the store is logged
	 * and treated as not configured.
	 */
	public boolean isCloudConfigured() {
		try {
			Restaurant store = RestaurantDAO.getRestaurant();

			String serviceURL = store.getProperty("woocommerce.web.service.url");
			String userName = store.getProperty("consumer_key");
			String password = store.getProperty("consumer_secret");

			if (!StringUtils.isNotEmpty(serviceURL) ||
					!StringUtils.isNotEmpty(userName) ||
					!StringUtils.isNotEmpty(password)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			PosLog.error(getClass(), e.getMessage());
			return false;
		}
	}

	/**
	 * A new Jersey client is made per request and the OAuth filter is added to each WebResource,
	 * so no signing setup is shared between calls.
	 */
	private Client createWebClient() {
		Client client = Client.create();
		client.getProperties();
		return client;
	}

	/**
	 * Builds the GET query. With a last update time and offset 200 the list is consumer_key,
	 * modified_after, dates_are_gmt=true, offset=200, limit=100; with a null time and offset -1 it
	 * holds only consumer_key.
	 */
	private List<NameValuePair> getConnectionProperties(Date lastUpdateTime) {
		Restaurant store = RestaurantDAO.getRestaurant();
		List<NameValuePair> map = new ArrayList<>();
		map.add(new BasicNameValuePair("consumer_key", store.getProperty("consumer_key")));

		if (lastUpdateTime != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastUpdateTime);
			// getISO8601Date formats in the JVM default zone but appends that zone's offset, so
			// the string still names one exact instant.
			String fromCalendar = getISO8601Date(calendar);
			map.add(new BasicNameValuePair("modified_after", fromCalendar));
			map.add(new BasicNameValuePair("dates_are_gmt", "true"));
		}
		if (offset >= 0) {
			map.add(new BasicNameValuePair("offset", String.valueOf(offset)));
			map.add(new BasicNameValuePair("limit", String.valueOf(100)));
		}
		return map;
	}

	public static WooCommerceDataService get() {
		return new WooCommerceDataService();
	}

	/**
	 * Returns false as soon as any property key ends with ".woocom.lastUpdateTime", that is once
	 * any class has a stored sync time; an empty property map gives true.
	 */
	public boolean isNewSchema() {
		Restaurant store = RestaurantDAO.getRestaurant();
		Map<String, String> properties = store.getProperties();//find if there is some key ending with ".woocom.lastUpdateTime"
		Set<String> keySet = properties.keySet();
		for (String key : keySet) {
			if (key.endsWith("." + PROP_LAST_UPDATE_TIME))
				return false;
		}
		return true;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public Date getLastUpdateTime(Class<?> clazz) throws Exception {
		return getLastUpdateTime(clazz, RestaurantDAO.getRestaurant());
	}

	/**
	 * Returns null when the property is missing or when parseSyncTime cannot read it in either
	 * format; that null makes downloads skip the modified-after filter.
	 */
	public Date getLastUpdateTime(Class<?> clazz, Restaurant store) throws Exception {
		String dateProperty = store.getProperty(clazz.getSimpleName() + "." + WooCommerceDataService.PROP_LAST_UPDATE_TIME);
		if (dateProperty != null) {
			return parseSyncTime(dateProperty);
		}
		return null;
	}

	/**
	 * Sync times are stored as "MM-dd-yyyy HH:mm:ss" in UTC, the format formatSyncTime writes. If
	 * parsing fails or leaves text over, as an AM/PM marker, the value is retried as a 12-hour time
	 * with AM/PM in the default time zone.
	 */
	public static Date parseSyncTime(String date) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
			ParsePosition position = new ParsePosition(0);
			Date parse = simpleDateFormat.parse(date, position);
			// parse with a ParsePosition does not throw; on failure it returns null and leaves the
			// index at 0, so this check catches both failed parses and leftover text and sends
			// either to the fallback.
			if (position.getIndex() < date.length()) {
				throw new ParseException(date, position.getIndex());
			}
			return parse;
		} catch (Exception e) {
			return parseDateWithDefaultTimeAndSec(date);
		}
	}

	/**
	 * Parses in the JVM default zone; any failure returns null instead of throwing.
	 */
	public static Date parseDateWithDefaultTimeAndSec(String date)
			throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");
		try {
			return simpleDateFormat.parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The order id goes straight into the path; the single order JSON is converted, saved, and the
	 * saved ticket is returned.
	 */
	public Ticket downloadWoocommerceOrder(String orderId) throws Exception {
		ClientResponse response = doGetRequest("/orders/" + orderId, getLastUpdateTime(Ticket.class));
		String ticketJson = response.getEntity(String.class);
		return DataServiceDao.getInstance().saveOrUpdateTicket(OrgJsonUtil.convertTicketToJsonObject(ticketJson), MqttSender.WOOCOMMERCE);
	}

	/**
	 * Fetches the orders response, filtered by the Ticket sync time and paged by offset when set,
	 * and hands the raw JSON text to DataServiceDao to populate and save.
	 */
	public List<Object> downloadWoocommerceOrders() throws Exception {
		ClientResponse response = doGetRequest("/orders", getLastUpdateTime(Ticket.class));
		String ticketJson = response.getEntity(String.class);
		return DataServiceDao.getInstance().populateAndSaveOrUpdateTickets(ticketJson, MqttSender.WOOCOMMERCE);
	}

	/**
	 * Counterpart of the first format in parseSyncTime; it always writes UTC so stored times do
	 * not depend on the JVM zone.
	 */
	public static String formatSyncTime(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
	}

	/**
	 * Unlike the GETs, the query holds only the status, appended as given, and the PUT sends no
	 * body; signing still uses the stored key and secret.
	 */
	private ClientResponse createPutRequest(String requestPath, String status) throws Exception {
		Client client = createWebClient();
		String serviceUrl = getServiceUrl() + requestPath + "?status=" + status;
		WebResource webResource = client.resource(serviceUrl);

		Restaurant store = RestaurantDAO.getRestaurant();

		webResource.addFilter(createAuthFilter(store.getProperty("consumer_key"), store.getProperty("consumer_secret"), client));
		ClientResponse response = webResource
				.accept("application/json")
				.put(ClientResponse.class);

		if (response.getStatus() != 200) {
			response.close();
			throw new RuntimeException(MqttClientMessages.getString("PosWebService.72") + response.getStatus());
		}
		return response;
	}

	/**
	 * The ticket's global id serves as the WooCommerce order id; the status name is converted by
	 * OrgJsonUtil.fromTicketStatus, and the order JSON the store returns is saved locally.
	 */
	public void uploadTicketStatus(Ticket ticket, TicketStatus ticketStatus) throws Exception {
		String ticketId = ticket.getGlobalId();

		ClientResponse response = createPutRequest("/orders/" + ticketId, OrgJsonUtil.fromTicketStatus(ticketStatus.name()));
		String ticketJson = response.getEntity(String.class);
		DataServiceDao.getInstance().saveOrUpdateTicket(OrgJsonUtil.convertTicketToJsonObject(ticketJson), MqttSender.WOOCOMMERCE);
	}

	/**
	 * Requires a global id that is a WooCommerce order id; the download both saves the order and
	 * returns the ticket whose properties overwrite this one.
	 */
	public void updateTicket(Ticket ticket) throws Exception {
		// Fetches the order again, stores it, and gives the ticket the store's version of it.
		PropertyUtils.copyProperties(ticket, downloadWoocommerceOrder(ticket.getGlobalId()));
	}

	/**
	 * Returns the calendar time as an ISO 8601 string, with a colon inserted
	 * into the time zone offset (e.g. +06:00).
	 *
	 * @param calendar Calendar to format as an ISO 8601 string.
	 * @return ISO 8601 string representation of the calendar time.
	 */
	public String getISO8601Date(Calendar calendar) {
		Date date = calendar.getTime();
		String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
				.format(date);

		// The Z pattern makes a 24-character string ending in an offset such as "+0600"; index 22
		// falls between its hour and minute digits, so "+06" and "00" are joined by a colon.
		return formatted.substring(0, 22) + ":" + formatted.substring(22);
	}

}
