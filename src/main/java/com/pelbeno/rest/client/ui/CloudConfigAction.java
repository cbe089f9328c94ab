/*
 * Menu action that opens the cloud configuration dialog at a fixed 550 by 370 size, its label read
 * from the connector message bundle.
 */
package com.pelbeno.rest.client.ui;

import com.telvelix.actions.PosAction;
import com.telvelix.menugreat.MenugreatConnectorMessages;

public class CloudConfigAction extends PosAction {

	public CloudConfigAction() {
		super(MenugreatConnectorMessages.getString("CloudConfigAction.0")); //$NON-NLS-1$
	}

	@Override
	public void execute() {

		CloudConfigDialog dialog = new CloudConfigDialog();
		dialog.setSize(550, 370);
		dialog.open();
	}

}
