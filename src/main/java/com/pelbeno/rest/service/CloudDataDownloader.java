/*
 * Downloads cloud order data through the shared order data service: it first asks for the row
 * count, then fetches either in one call or in offset-based pages. Progress and status text go to
 * an optional observer, and each observer call is guarded for null. The offset held by the service
 * is state shared with this class: it is set to -1 before the count query and a single fetch, and
 * to page offsets while paging. After a successful download, the restaurant's ticket last-update
 * property is stamped with the date given at construction.
 */
package com.pelbeno.rest.service;

import com.telvelix.PosLog;
import com.telvelix.model.Restaurant;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.RestaurantDAO;
import com.pelbeno.telvelix.mqtt.service.ProgressObserver;

import java.util.Date;

public class CloudDataDownloader {
    /**
     * May be null; every use below checks it first.
     */
    private ProgressObserver progressObserver;

    private MenugreatOrderDataService orderDataService;
    private int errorCount;
    /**
     * Progress value supplied by the caller and returned as is; nothing in this class increases
     * it.
     */
    private Integer totalProgress = 0;


    public CloudDataDownloader(ProgressObserver progressObserver, Date lastUpdateDate, Date localTimeBeforeSync) {
        this.progressObserver = progressObserver;
        orderDataService = MenugreatOrderDataService.get();
        this.lastUpdateDate = lastUpdateDate;
    }

    private Date lastUpdateDate;

    /**
     * Returns the progress it was given. When the count is null or zero, nothing is fetched and
     * the update time is not stamped.
     */
    public Integer downloadAllData(Integer progress) throws Exception {
        errorCount = 0;
        orderDataService.setOffset(-1);
        this.totalProgress = progress;
        Integer max = null;

        PosLog.debug(getClass(), "=======================Checking for download=================");
        max = orderDataService.getMenugreatOrdersRowCount();
        if ((max != null) && (max != 0)) {
            PosLog.info(getClass(), "Table - " + Ticket.REF + ": " + max);
            PosLog.debug(getClass(), "=======================Starting Download=======================");
            // Set back to -1 so the single-call fetch and reportProgress both treat this as the
            // first page.
            orderDataService.setOffset(-1);
            reportProgress(max, "Downloading ticket..");
            if (progressObserver != null) {
                progressObserver.progress("Total records: " + max);
            }
            Integer records = max;
            // Counts up to one batch are fetched in one call, with the offset still at -1.
            if (records.intValue() <= SyncService.SYNC_BATCH_SIZE) {
                if (progressObserver != null) {
                    progressObserver.progress(50, "Downloading ticket..");
                }
                downloadOrders();
                updateLastUpdateTimeProperty(Ticket.class, lastUpdateDate);
                printSuccess();
            } else {
                // download in pages of 100 records
                int offset = 0;
                // For example, with a batch size of 100 and 250 rows, pages start at offsets 0,
                // 100 and 200, so there are three fetches.
                while (offset < records.intValue()) {
                    orderDataService.setOffset(offset);
                    downloadOrders();

                    // Percentage of rows fetched after this page, e.g. offset 200 of 250 rows
                    // gives (250 / 250) * 100 = 100: the last page counts only the rows left.
                    int tempProgress = (int) (Math.min(offset + SyncService.SYNC_BATCH_SIZE, records.intValue()) / (double) records.intValue() * 100.0D);
                    if (progressObserver != null) {
                        progressObserver.progress(tempProgress, "Total records: " + max);
                    }
                    offset += SyncService.SYNC_BATCH_SIZE;
                }
                // This is reached only after every page returns; an exception from any page
                // propagates and leaves the stored time unchanged.
                updateLastUpdateTimeProperty(Ticket.class, lastUpdateDate);
                printSuccess();
                if (progressObserver != null) {
                    progressObserver.hideSubProgressView();
                }
            }
        } else {
            if (progressObserver != null) {
                progressObserver.progress(50, "Downloading....");
            }
            printStatus("Nothing to download. Everything is up to date.");
            if (progressObserver != null) {
                progressObserver.hideSubProgressView();
            }
            return totalProgress;
        }
        if (progressObserver != null) {
            progressObserver.progress(totalProgress, "Downloading....");
        }
        PosLog.info(getClass(), "=======================Download Complete=======================");
        return totalProgress;
    }

    /**
     * Loads the restaurant, sets the property on it, and then saves it so the stamp is persisted.
     */
    public void updateLastUpdateTimeProperty(Class<?> dataClass, Date lastUpdateTime) {
        Restaurant restaurant = RestaurantDAO.getRestaurant();
        updateLastUpdateTimeProperty(restaurant, dataClass, lastUpdateTime);

        RestaurantDAO.getInstance().saveOrUpdate(restaurant);
    }

    public void updateLastUpdateTimeProperty(Restaurant restaurant, Class<?> dataClass, Date lastUpdateTime) {
        updateLastUpdateTimeProperty(restaurant, dataClass.getSimpleName(), lastUpdateTime);
    }

    /**
     * The key is the type name plus ".lastUpdateTime", such as "Ticket.lastUpdateTime"; the
     * service formats the date.
     */
    public void updateLastUpdateTimeProperty(Restaurant restaurant, String dataType, Date lastUpdateTime) {
        restaurant.addProperty(dataType + ".lastUpdateTime", MenugreatOrderDataService.formatSyncTime(lastUpdateTime));
    }

    public int getErrorCount() {
        return 0;
    }

    private void downloadOrders() throws Exception {
        orderDataService.downloadMenugreatOrders();
    }

    private void reportProgress(int rowCount, String message) throws Exception {
        // An offset above zero means a later page, so status is reported only at offset -1 or 0.
        if (orderDataService.getOffset() > 0) {
            return;
        }
        printStatus(message + " (" + rowCount + ") : ");

        if (progressObserver == null) {
            return;
        }


        progressObserver.progress(totalProgress, message);
    }

    private void printStatus(String status) {
        PosLog.debug(getClass(), status);

        if (progressObserver == null) {
            return;
        }


        // The leading newline starts each status on its own line in the observer's output.
        progressObserver.printInfo("\n" + status);
    }

    private void printSuccess() {
        if (progressObserver == null) {
            return;
        }

        progressObserver.printInfo("success");
    }
}
