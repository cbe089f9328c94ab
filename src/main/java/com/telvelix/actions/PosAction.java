package com.telvelix.actions;

import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.POSUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A menu or button action whose work is the subclass's execute; an exception from it is shown as
 * an error.
 */
public abstract class PosAction extends AbstractAction {

	public PosAction(String name) {
		super(name);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any exception, checked or not, is caught here, so it shows as a dialog instead of
		// reaching the event thread.
		try {
			execute();
		} catch (Exception ex) {
			POSMessageDialog.showError(POSUtil.getFocusedWindow(), ex.getMessage(), ex);
		}
	}

	public abstract void execute();
}
