/*
 * Runs a full download of remote ticket data: it records the server and local clocks first, hands
 * both to CloudDataDownloader and reports completion to the observer afterward. Only the Ticket
 * model is listed for syncing, tagged with the current outlet id.
 */
package com.pelbeno.rest.service;

import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.RestaurantDAO;
import com.pelbeno.telvelix.mqtt.service.ProgressObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloads ticket data from the remote server.
 */
public class SyncService {

	public static final String TICKET = "Ticket";

	public static final int SYNC_BATCH_SIZE = 100;



	public static void sync(ProgressObserver observer) throws Exception {
		// Both times are taken before any download starts, giving CloudDataDownloader a
		// server/local clock pair for the same moment.
		Date remoteTimeBeforeSync = MenugreatOrderDataService.get().getCurrentServerTime();
		Date localTimeBeforeSync = new Date();

		CloudDataDownloader cloudDataDownloader = new CloudDataDownloader(observer,
				remoteTimeBeforeSync,
				localTimeBeforeSync);

		cloudDataDownloader.downloadAllData(0);
		// Reached only when downloadAllData returns; an exception skips the completion callback.
		observer.progressComplete(true);
	}


	public static List<DataSyncInfo> getSyncModelClasses() {
		Restaurant restaurant = RestaurantDAO.getRestaurant();
		String outletId = restaurant.getProperty("outlet_id");
		List<DataSyncInfo> info = new ArrayList<DataSyncInfo>();
		info.add(new DataSyncInfo(Ticket.class, TICKET, outletId));
		return info;
	}

	public static List<String> getOutletRelatedModelClasses() {
		List<String> info = new ArrayList<String>();
		info.add(TICKET);
		return info;
	}
}
