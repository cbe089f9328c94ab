/*
 * Talks to the remote store web service over HTTP with Jersey: it checks logins and store ids,
 * reads store, outlet, server-time and order data, and pushes ticket status changes back.
 * Connection settings (service URL, schema, username, password, customer id, outlet id) are read
 * from the Restaurant properties each time a request is built, so they must be stored before any
 * store call. Store reads go through sendRequest, which joins createStoreClient and
 * buildQueryParams and hands off to sendGetRequest, where any non-200 status becomes an exception.
 * Per-type sync marks live in properties named "<SimpleName>.lastUpdateTime", written by
 * formatSyncTime and read back by parseSyncTime. The only instance state is the paging offset, and
 * get() returns a fresh instance on every call.
 */
package com.pelbeno.rest.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telvelix.PosException;
import com.telvelix.PosLog;
import com.telvelix.main.Application;
import com.telvelix.message.MqttClientMessages;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Terminal;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketStatus;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.util.POSUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelbeno.common.util.TerminalUtil;
import com.pelbeno.telvelix.mqtt.MqttSender;
import com.pelbeno.telvelix.mqtt.service.DataServiceDao;
import com.pelbeno.telvelix.mqtt.service.OrgJsonUtil;
import com.pelbeno.telvelix.mqtt.service.Outlet;
import com.pelbeno.telvelix.mqtt.service.PosResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.hibernate.StaleStateException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class to push and pull data from RemoteAPI and mapping
 */
public class MenugreatOrderDataService {
	/**
	 * Base address for the fallback page link built in getOroHubAutoLoginTokenUrl when the service
	 * gives no token URL.
	 */
	public static final String LOG_SERVER_URL = "https://backoffice.example";

	/**
	 * Query parameter name under which buildQueryParams sends a date as epoch milliseconds.
	 */
	public static final String PROP_LAST_UPDATE_TIME = "lastUpdateTime";

	/**
	 * Paging offset for store reads; while it is negative (the default -1), buildQueryParams adds
	 * neither offset nor limit, so the server is asked for everything.
	 */
	private int offset = -1;

	/**
	 * Uses the saved service URL and credentials with this terminal's id; a missing Restaurant
	 * property reaches login as null.
	 */
	public PosResponse checkConnection() throws Exception {

		Restaurant restaurant = RestaurantDAO.getRestaurant();
		Terminal terminal = Application.getInstance().getTerminal();

		return checkConnection(restaurant.getProperty("menugreat.web.service.url"),
						restaurant.getProperty("menugreat.web.service.username"),
						restaurant.getProperty("menugreat.web.service.password"),
						String.valueOf(terminal.getId()));
	}

	public PosResponse checkConnection(String webServiceUrl, String email, String password,
			String terminalId) throws Exception {
		return login(webServiceUrl, email, password, terminalId);
	}

	/**
	 * Unlike the store calls, credentials go in the POST form body rather than a Basic auth
	 * header, together with the device UID and fixed product fields.
	 */
	public PosResponse login(String webServiceUrl, String email, String password, String terminalId)
			throws Exception {
		ClientResponse clientResponse = null;
		try {
			Client client = createClient();
			MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
			formData.add("device_id", TerminalUtil.getSystemUID());
			formData.add("user_email", email);
			formData.add("password", password);
			formData.add("terminalId", terminalId);
			formData.add("product_id", "fp_menugreat");
			formData.add("product_name", "Floreant POS Menugreat");

			WebResource webResource = client.resource(webServiceUrl + "/service/store/login");
			clientResponse = webResource.accept("application/json")
					.post(ClientResponse.class, formData);
			// Any non-200 status throws a PosException with the status code appended to the
			// localized message.
			if (clientResponse.getStatus() != 200) {
				throw new PosException(
						MqttClientMessages.getString("PosWebService.72") + clientResponse.getStatus());
			}
			// An empty body yields a null result rather than an exception, and callers such as
			// isConnected treat null as not connected.
			String jsonStr = clientResponse.getEntity(String.class);
			if (StringUtils.isNotEmpty(jsonStr)) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				return gson.fromJson(jsonStr, PosResponse.class);
			}
		} catch (Exception e) {
			throw e;
		} 
		return null;
	}

	/**
	 * Returns true or throws; it never returns false, so callers must catch exceptions to learn
	 * why a URL or store id was rejected.
	 */
	public boolean doValidateUrl(String webServiceUrl, String uid) throws Exception {
		ClientResponse response = null;
		try {

			if (StringUtils.isEmpty(webServiceUrl)) {
				throw new PosException(MqttClientMessages.getString("CloudLoginPanel.0"));
			}
			if (StringUtils.isEmpty(uid)) {
				throw new PosException(MqttClientMessages.getString("PosWebService.0"));
			}

			Client client = createClient();
			WebResource resource = client.resource(webServiceUrl + "/service/store/validateid")
					.queryParam("storeId", uid);
			response = resource.accept("text/plain").get(ClientResponse.class);
			// On 409 the server's own plain-text body becomes the exception message shown to the
			// user.
			if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
				String entity = response.getEntity(String.class);
				throw new PosException(entity);
			}
			if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new PosException(MqttClientMessages.getString("CloudLoginPanel.5"));
			}
			// Any other non-200 status is raised as a RuntimeException rather than a PosException.
			if (response.getStatus() != 200) {
				throw new RuntimeException(
						MqttClientMessages.getString("PosWebService.68") + response.getStatus());
			}
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Stores the first store's friendlyUid as the "store_url" property, which
	 * getOroHubAutoLoginTokenUrl later appends to its fallback link.
	 */
	public void loadStoreInfo(Restaurant restaurant) throws Exception {
		ClientResponse response = sendRequest("/store", null);
		String entity = response.getEntity(String.class);
		JSONArray jsonArray = new JSONArray(entity);
		// Only index 0 is read; an empty array makes org.json throw here.
		JSONObject jsonObject = jsonArray.getJSONObject(0);
		restaurant.addProperty("store_url",
				jsonObject.getString("friendlyUid"));
	}

	/**
	 * Builds the URL and Basic-auth client from the arguments instead of saved properties, so it
	 * works before the account settings are stored.
	 */
	public boolean isRemoteAccountEmpty(String webServiceUrl, String email, String password,
			String customerId, String schema) throws Exception {
		Client client = createClient(email, password);
		String url = webServiceUrl + "/service/data/store/" + schema;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("device_id", TerminalUtil.getSystemUID()));
		params.add(new BasicNameValuePair("customer_id", customerId));
		ClientResponse response = sendGetRequest("/isEmpty", client, url, params);

		return response.getEntity(Boolean.class);
	}

	/**
	 * Jersey deserializes the JSON body into a raw List; element types depend on the JSON provider
	 * in use.
	 */
	public List getDataList(String resourcePath) throws Exception {
		ClientResponse response = sendRequest(resourcePath, null);
		return response.getEntity(new GenericType<List>() {
		});
	}

	/**
	 * Composes "<service url>/service/data/store/<schema>"; every store resource path is appended
	 * to this.
	 */
	private static String getStoreBaseUrl() {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		return restaurant.getProperty("menugreat.web.service.url") + "/service/data/store/"
				+ restaurant.getProperty("menugreat.web.service.schema");
	}

	private ClientResponse sendRequest(String resourcePath, Date lastUpdateDate) throws Exception {

		Client client = createStoreClient();
		List<NameValuePair> params = buildQueryParams(lastUpdateDate);

		return sendRequestWithClient(resourcePath, client, params);
	}

	private ClientResponse sendRequestWithClient(String resourcePath, Client client,
			List<NameValuePair> params) throws Exception {
		return sendGetRequest(resourcePath, client, getStoreBaseUrl(), params);
	}

	/**
	 * The query string is appended by hand, so resourcePath must start with "/" and carry no query
	 * of its own.
	 */
	private static ClientResponse sendGetRequest(String resourcePath, Client client,
			String storeBaseUrl, List<NameValuePair> params) throws Exception {
		String queryString = URLEncodedUtils.format(params, "utf-8");
		WebResource resource = client.resource(storeBaseUrl + resourcePath + "?" + queryString);
		ClientResponse response = resource.accept("application/json").get(ClientResponse.class);
		int status = response.getStatus();
		// A failed response is closed before throwing; a successful one stays open so the caller
		// can read its entity.
		if (status != 200) {
			response.close();
			throw new RuntimeException(MqttClientMessages.getString("PosWebService.72") + status);
		}
		return response;
	}

	private static PosResponse parseResponse(ClientResponse response) {
		PosResponse posResponse = null;
		String entity = response.getEntity(String.class);
		if (StringUtils.isNotEmpty(entity)) {
			Gson gson = new GsonBuilder().create();
			posResponse = gson.fromJson(entity, PosResponse.class);
		}
		return posResponse;
	}

	/**
	 * Returns false when settings are incomplete and logs and swallows any failure, so it is
	 * suited to status checks that must not throw.
	 */
	public boolean isConnected() {
		try {
			if (!isCloudConfigured()) {
				return false;
			}

			PosResponse response = checkConnection();
			return response != null && response.getResponseCode() == 200;
		} catch (Exception e) {
			PosLog.error(getClass(), e.getMessage());
			return false;
		}
	}

	/**
	 * Unlike isConnected, it skips the configuration check and rethrows failures as PosException.
	 */
	public boolean checkIsConnectedToHost() {
		try {
			PosResponse response = checkConnection();
			return response != null && response.getResponseCode() == 200;
		} catch (Exception e) {
			throw new PosException(e.getMessage());
		}
	}

	/**
	 * All three of URL, username and password must be non-empty; schema and customer id are not
	 * checked here.
	 */
	public boolean isCloudConfigured() {
		try {
			Restaurant restaurant = RestaurantDAO.getRestaurant();
			String webServiceUrl = restaurant.getProperty("menugreat.web.service.url");
			String email = restaurant.getProperty("menugreat.web.service.username");
			String password = restaurant.getProperty("menugreat.web.service.password");
			if (StringUtils.isNotEmpty(webServiceUrl) && StringUtils.isNotEmpty(email)
					&& StringUtils.isNotEmpty(password)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			PosLog.error(getClass(), e.getMessage());
			return false;
		}
	}

	/**
	 * A new Jersey Client is created on every call; none is cached or shared between requests.
	 */
	private static Client createClient() {
		Client client = Client.create();
		client.getProperties();
		return client;
	}

	/**
	 * The account's email and password go in each request's Basic authorization header, never in
	 * its address.
	 */
	private static Client createClient(String email, String password) {
		Client client = createClient();
		client.addFilter(new HTTPBasicAuthFilter(email, password));
		return client;
	}

	/**
	 * Basic-auth client for store calls, using the saved username and password.
	 */
	private static Client createStoreClient() {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		return createClient(restaurant.getProperty("menugreat.web.service.username"),
				restaurant.getProperty("menugreat.web.service.password"));
	}

	/**
	 * Every store GET and uploadData carry this same set of identifying parameters.
	 */
	private List<NameValuePair> buildQueryParams(Date lastUpdateDate) {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("device_id", TerminalUtil.getSystemUID()));
		// Customer and outlet ids come from Restaurant properties and are sent as they are.
		params.add(new BasicNameValuePair("customer_id", restaurant.getProperty("menugreat.web.service.customer.id")));
		params.add(new BasicNameValuePair("source", "Floreant POS"));
		params.add(new BasicNameValuePair("product_id", "fp_menugreat"));
		params.add(new BasicNameValuePair("product_name", "Floreant POS Menugreat"));
		params.add(new BasicNameValuePair("outletId", restaurant.getProperty("outlet_id")));
		// Only a non-null date narrows the result; for example a date at 1,700,000,000,000 ms is
		// sent as lastUpdateTime=1700000000000.
		if (lastUpdateDate != null) {
			params.add(new BasicNameValuePair(PROP_LAST_UPDATE_TIME, String.valueOf(
					lastUpdateDate.getTime())));
		}
		
		// With offset 200 the server is asked for rows 200 onward, 100 at a time; offset 0 still
		// enables paging.
		if (offset >=0) {
			params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
			params.add(new BasicNameValuePair("limit", "100"));
		}
		return params;
	}

	/**
	 * Each call yields a separate instance, so an offset set on one instance does not affect
	 * another.
	 */
	public static MenugreatOrderDataService get() {
		return new MenugreatOrderDataService();
	}

	/**
	 * Returns true only when no property key ends in ".lastUpdateTime", that is, when no per-type
	 * sync mark has been recorded yet.
	 */
	public boolean isNewSchema() {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		Map<String, String> properties = restaurant.getProperties();
		for (String key : properties.keySet()) {
			if (key.endsWith(".lastUpdateTime")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Times the /currentTime request locally and adds the elapsed milliseconds to the parsed
	 * server time.
	 */
	public Date getCurrentServerTime() throws Exception {

		long t1 = System.currentTimeMillis();

		ClientResponse response = sendRequest("/currentTime", null);

		long t2 = System.currentTimeMillis();

		long timeSpent = t2 - t1;

		String string = response.getEntity(String.class);

		// The response text must match this pattern, including a numeric zone offset such as
		// +0000, or parse throws.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSSZ");
		Date serverTime = format.parse(string);

		if (timeSpent > 0) {
			//add the request round-trip time
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(serverTime);
			// Calendar is lenient by default, so an overflowing millisecond field rolls over: .900
			// plus 250 ms becomes .150 of the next second.
			calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND) + (int) timeSpent);
			return calendar.getTime();
		}

		return serverTime;
	}

	public boolean hasMultiOutletSubscription() throws Exception {
		ClientResponse response = sendRequest("/hasMultiOutletSubscription", null);
		String trueOrFalse = response.getEntity(String.class);
		// Only the exact lowercase body "true" counts; any other text, including "TRUE", gives
		// false.
		return trueOrFalse.equals("true");
	}

	/**
	 * A blank body means the server has no update time and yields null; otherwise the same pattern
	 * as getCurrentServerTime is used.
	 */
	public Date getMaxLastUpdateTime() throws Exception {
		ClientResponse response = sendRequest("/lastUpdateTime", null);
		String dateStr = response.getEntity(String.class);
		if (StringUtils.isBlank(dateStr)) {
			return null;
		}
		return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSSZ").parse(dateStr);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public Date getLastUpdateTime(Class<?> genericClass) throws Exception {

		return getLastUpdateTime(genericClass, RestaurantDAO.getRestaurant());
	}

	/**
	 * Reads the property "<SimpleName>.lastUpdateTime", for example "Ticket.lastUpdateTime";
	 * returns null when absent, which makes later requests unfiltered.
	 */
	public Date getLastUpdateTime(Class<?> genericClass, Restaurant restaurant) throws Exception {

		String property = restaurant.getProperty(genericClass.getSimpleName() + ".lastUpdateTime");
		if (property != null) {
			return parseSyncTime(property);
		}
		return null;
	}

	/**
	 * First tries the 24-hour UTC pattern that formatSyncTime writes; any failure falls through to
	 * the 12-hour parser.
	 */
	public static Date parseSyncTime(String property) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			ParsePosition position = new ParsePosition(0);
			// This overload returns null instead of throwing on mismatch; the index check that
			// follows then throws, and the catch sends the text to the fallback.
			Date d = format.parse(property, position);
			// Text left over, as an AM/PM marker, is read by the 12-hour format below.
			if (position.getIndex() < property.length()) {
				throw new ParseException(property, position.getIndex());
			}
			return d;
		} catch (Exception e) {

		}
		return parseDateWithDefaultTimeAndSec(property);
	}

	/**
	 * Parses in the JVM's default time zone, not UTC, and returns null on any parse failure
	 * instead of throwing.
	 */
	public static Date parseDateWithDefaultTimeAndSec(String property) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");
		try {
			return format.parse(property);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Counts orders changed since the stored Ticket sync mark.
	 */
	public Integer getMenugreatOrdersRowCount() throws Exception {
		Restaurant restaurant = RestaurantDAO.getRestaurant();

		Date lastUpdateTime = getLastUpdateTime(Ticket.class, restaurant);
		Client client = createStoreClient();
		List<NameValuePair> params = buildQueryParams(lastUpdateTime);
		String queryString = URLEncodedUtils.format(params, "utf-8");

		WebResource resource = client.resource(
				getStoreBaseUrl() + "/menugreatOrders/count?" + queryString);
		// This request bypasses sendGetRequest, so its status is not checked and an error body
		// reaches POSUtil.parseInteger.
		ClientResponse response = resource.accept("application/json").get(ClientResponse.class);
		String rowCount = response.getEntity(String.class);

		return POSUtil.parseInteger(rowCount);
	}

	/**
	 * Only orders changed since the stored Ticket sync mark are requested; DataServiceDao parses
	 * the JSON and saves or updates each ticket locally.
	 */
	public List<Object> downloadMenugreatOrders() throws Exception {
		ClientResponse response = sendRequest("/menugreatOrders", getLastUpdateTime(Ticket.class));

		String jsonStr = response.getEntity(String.class);
		return DataServiceDao.getInstance().populateAndSaveOrUpdateTickets(jsonStr,
			MqttSender.ONLINE_ORDER);
	}

	/**
	 * The returned ticket is saved locally through DataServiceDao before being returned.
	 */
	public Ticket getTicket(String ticketId) throws Exception {
		ClientResponse response = sendRequest("/ticket/" + ticketId, getLastUpdateTime(Ticket.class));

		String jsonStr = response.getEntity(String.class);
		return DataServiceDao.getInstance().saveOrUpdateTicket(
			OrgJsonUtil.convertTicketToJsonObject(jsonStr), MqttSender.ONLINE_ORDER);
	}


	/**
	 * Writes the 24-hour UTC form that parseSyncTime reads first, so both must keep the same
	 * pattern and zone.
	 */
	public static String formatSyncTime(Date time) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}

	public List<Restaurant> getAllStores() throws Exception {
		return getAllStores(true);
	}

	/**
	 * Requests the full store list without a date filter and returns its first entry, or null when
	 * the list is empty.
	 */
	public Restaurant getStore() throws Exception {
		List<Restaurant> stores = getAllStores(false);
		if (stores != null && stores.size() > 0) {
			return stores.get(0);
		}
		return null;
	}

	public List<Restaurant> getAllStores(boolean updatedOnly) throws Exception {

		// With updatedOnly, only stores changed since the Restaurant sync mark are requested; each
		// array element is then mapped to a Restaurant by OrgJsonUtil.
		ClientResponse response = sendRequest("/store", updatedOnly ? getLastUpdateTime(Restaurant.class)
				: null);
		String entity = response.getEntity(String.class);
		JSONArray jsonArray = new JSONArray(entity);
		List<Restaurant> stores = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Restaurant store = (Restaurant) OrgJsonUtil.fromJson(jsonObject, Restaurant.class);
			stores.add(store);
		}
		return stores;
	}

	public List<Outlet> getOutlets() throws Exception {
		return getOutlets(true);
	}

	/**
	 * Each element of the returned JSON array is mapped to an Outlet by OrgJsonUtil, keeping the
	 * server's order.
	 */
	public List<Outlet> getOutlets(boolean updatedOnly) throws Exception {
		ClientResponse response = sendRequest("/outlet", null);
		String entity = response.getEntity(String.class);
		JSONArray jsonArray = new JSONArray(entity);
		List<Outlet> outlets = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Outlet outlet = (Outlet) OrgJsonUtil.fromJson(jsonObject, Outlet.class);
			outlets.add(outlet);
		}
		return outlets;
	}

	/**
	 * Sends the status change as form data, then on 200 saves the ticket returned by the server
	 * and copies its properties onto the caller's ticket.
	 */
	public void uploadTicketStatus(Ticket ticket, TicketStatus status, String deliveryTime,
			String reason) throws Exception {
		Restaurant restaurant = RestaurantDAO.getRestaurant();

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ticketStatus", status.name()));
		params.add(new BasicNameValuePair("outletId", restaurant.getProperty("outlet_id")));
		params.add(new BasicNameValuePair("ticketId", ticket.getGlobalId()));
		params.add(new BasicNameValuePair("deliveryTime", deliveryTime));
		params.add(new BasicNameValuePair("reason", reason));
		// The local version and this terminal's UID go with the change; a 409 reply surfaces as a
		// StaleStateException.
		params.add(new BasicNameValuePair("ticketVersion", String.valueOf(ticket.getVersion())));
		params.add(new BasicNameValuePair("sourceTerminalKey", TerminalUtil.getSystemUID()));

		ClientResponse response = uploadData("onlineTicketStatus", params);
		if (response != null && response.getStatus() == Response.Status.OK.getStatusCode()) {
			String string = response.getEntity(String.class);
			JSONObject json = OrgJsonUtil.convertTicketToJsonObject(string);
			Ticket updatedTicket = OrgJsonUtil.getObjectMapper().readValue(string, Ticket.class);
			OrgJsonUtil.loadUnresolvedProperties(updatedTicket, json);
			// Failures while saving or copying are logged and not rethrown, so the caller's ticket
			// may stay unchanged after a successful upload.
			try {
				DataServiceDao.getInstance().saveOrUpdateTicket(json, updatedTicket,
					MqttSender.ONLINE_ORDER);
				PropertyUtils.copyProperties(ticket, updatedTicket);
			} catch (Exception e) {
				PosLog.error(getClass(), e.getMessage());
			}
		} else if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
			throw new StaleStateException(MqttClientMessages.getString("MenugreatOrderDataService.3"));
		} else if (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
			throw new StaleStateException(MqttClientMessages.getString("MenugreatOrderDataService.4"));
		} else {
			throw new StaleStateException(MqttClientMessages.getString("MenugreatOrderDataService.5"));
		}
	}

	/**
	 * Replaces the local ticket's properties with the server copy fetched by global id; a null
	 * result leaves the ticket unchanged.
	 */
	public void updateTicket(Ticket ticket) throws JsonProcessingException, JsonMappingException,
			Exception, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		Ticket remoteTicket = getTicket(ticket.getGlobalId());
		if (remoteTicket == null) {
			return;
		}
		PropertyUtils.copyProperties(ticket, remoteTicket);
	}

	/**
	 * Makes two requests: a /currentTime GET, whose result is sent as lastUpdateTime, and then a
	 * PUT of the form fields to "<base>/<dataType>/save".
	 */
	public ClientResponse uploadData(String dataType, List<NameValuePair> postData) throws Exception {

		Date currentServerTime = getCurrentServerTime();

		Client client = createStoreClient();
		List<NameValuePair> params = buildQueryParams(currentServerTime);
		MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
		if (postData != null) {
			for (NameValuePair param : postData) {
				formData.add(param.getName(), param.getValue());
			}
		}

		String queryString = URLEncodedUtils.format(params, "utf-8");

		WebResource resource = client.resource(
				getStoreBaseUrl() + "/" + dataType + "/save?" + queryString);

		// The raw response is returned unchecked, so callers must examine its status themselves,
		// as uploadTicketStatus does.
		return resource.accept("application/json")
				.put(ClientResponse.class,
						formData);
	}

	/**
	 * Asks the service for an auto-login URL when connected; a blank body or any failure falls
	 * back to a link built from the stored "store_url".
	 */
	public String getOroHubAutoLoginTokenUrl() {
		if (isConnected()) {
			try {
				ClientResponse response = sendRequest("/getAutoLoginTokenUrl", null);
				String entity = response.getEntity(String.class);

				if (StringUtils.isNotBlank(entity)) {
					return entity;
				}
			} catch (Exception e) {
				PosLog.error(getClass(), e);
			}
		}

		Restaurant restaurant = RestaurantDAO.getRestaurant();
		return LOG_SERVER_URL + "/store/" + restaurant.getProperty("store_url");
	}
}
