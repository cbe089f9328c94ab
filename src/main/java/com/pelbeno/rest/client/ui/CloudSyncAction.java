/*
 * Swing action that opens the cloud sync dialog, first running the configuration dialog when the
 * cloud is not yet set up. Its static getOutlet picks the outlet id from the store loaded in the
 * service and is also called by the configuration dialog after login.
 */
package com.pelbeno.rest.client.ui;

import com.telvelix.PosException;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.model.Restaurant;
import com.telvelix.swing.PosUIManager;
import com.pelbeno.telvelix.mqtt.service.Outlet;
import com.pelbeno.rest.service.MenugreatOrderDataService;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public class CloudSyncAction extends AbstractAction {
	/**
	 * Passed to each sync dialog this action opens.
	 */
	private boolean performAutoSync = false;

	public CloudSyncAction(boolean performAutoSync) {
		super(MenugreatConnectorMessages.getString("CloudSyncAction.0")); //$NON-NLS-1$
		this.performAutoSync = performAutoSync;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// If the cloud is not configured, the config dialog is shown first; the sync dialog opens
		// only if configuration succeeded.
		boolean cloudConfigured = MenugreatOrderDataService.get().isCloudConfigured();
		if (!cloudConfigured) {
			CloudConfigAction configAction = new CloudConfigAction();
			configAction.execute();
			cloudConfigured = MenugreatOrderDataService.get().isCloudConfigured();
			if (!cloudConfigured) {
				return;
			}
		}
		CloudSyncDialog syncDialog = new CloudSyncDialog();
		syncDialog.setPerformAutoSync(performAutoSync);
		syncDialog.setMinimumSize(PosUIManager.getSize(650, 570));
		syncDialog.open();
	}

	/**
	 * Throws when no store is loaded; otherwise returns the store's default outlet unless a
	 * multi-outlet subscription with a non-empty outlet list exists, in which case the user picks
	 * one. A null or empty list, or a dialog that returns null, also gives the default id.
	 */
	public static String getOutlet() throws Exception {
		Restaurant store = MenugreatOrderDataService.get().getStore();
		if (store == null) {
			throw new PosException(MenugreatConnectorMessages.getString("CloudSyncAction.1")); //$NON-NLS-1$
		}
		String outletId = store.getDefaultOutletId();
		boolean hasMultiOutletSubscription = MenugreatOrderDataService.get().hasMultiOutletSubscription();
		if (!hasMultiOutletSubscription) {
			return outletId;
		}
		List<Outlet> outlets = MenugreatOrderDataService.get().getOutlets(false);
		if (outlets == null || outlets.isEmpty()) {
			return outletId;
		}
		Outlet selectedOutlet = OutletSelectionDialog.getOutlet(outletId, outlets);
		if (selectedOutlet == null) {
			return outletId;
		}
		return selectedOutlet.getId();
	}
}
