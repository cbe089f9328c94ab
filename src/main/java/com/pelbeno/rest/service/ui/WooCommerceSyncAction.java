/*
 * Opens the WooCommerce sync dialog, first making sure the cloud connection is configured. If it
 * is not, the configuration action runs and the check is repeated. If it is still not configured,
 * nothing opens; otherwise the dialog gets the auto-sync flag and a minimum size and is shown.
 */
package com.pelbeno.rest.service.ui;

import com.telvelix.swing.PosUIManager;
import com.telvelix.woocommerce.WoocommerceMessages;
import com.pelbeno.woocommerce.service.WooCommerceDataService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class WooCommerceSyncAction extends AbstractAction {

    /**
     * Passed on to the dialog, which then starts a sync by itself when shown, provided the service
     * reports it is connected.
     */
    private boolean performAutoSync = Boolean.FALSE;

    public WooCommerceSyncAction(boolean performAutoSync) {
        super(WoocommerceMessages.getString("WooCommerceSyncAction.0")); //$NON-NLS-1$
        this.performAutoSync = performAutoSync;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        boolean isCloudConfigured = WooCommerceDataService.get().isCloudConfigured();
        if (!isCloudConfigured) {
            WooCommerceConfigAction action = new WooCommerceConfigAction();
            action.execute();
            // The dialog opens only if configuration succeeded.
            isCloudConfigured = WooCommerceDataService.get().isCloudConfigured();
            if (!isCloudConfigured) {
                return;
            }
        }

        WooCommerceSyncDialog dialog = new WooCommerceSyncDialog();
        dialog.setPerformAutoSync(performAutoSync);
        dialog.setMinimumSize(PosUIManager.getSize(650, 570));
        dialog.open();
    }
}
