/*
 * Opens the WooCommerce configuration dialog as a POS action, after scanning the open windows so
 * that no second dialog is created while one is already showing.
 */
package com.pelbeno.rest.service.ui;

import com.telvelix.actions.PosAction;
import com.telvelix.woocommerce.WoocommerceMessages;

import java.awt.Window;

public class WooCommerceConfigAction extends PosAction {

	public WooCommerceConfigAction() {
		super(WoocommerceMessages.getString("WooCommerceConfigAction.0")); //$NON-NLS-1$
	}

	public void execute() {
		Window[] windows = Window.getWindows();
		for (Window window : windows) {
			if (window.isShowing()) {
				if (window instanceof WooCommerceConfigDialog) {
					return;
				}
			}
		}

		WooCommerceConfigDialog dialog = new WooCommerceConfigDialog();
		dialog.setSize(820, 370);
		dialog.open();
	}

}
