package com.telvelix.ui.dialog;

import com.telvelix.util.POSUtil;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * The base of the POS dialogs: application modal, disposed when closed, and canceled unless a
 * subclass calls setCanceled(false) before closing it.
 */
public class POSDialog extends JDialog {
	/**
	 * Starts true, so every way of closing counts as canceled until a subclass sets it to false.
	 */
	private boolean canceled = true;

	/**
	 * Owned by the focused window, or by the POS window when none has focus.
	 */
	public POSDialog() {
		this(POSUtil.getFocusedWindow(), null);
	}

	public POSDialog(Window owner, String title) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initUI();
	}

	/**
	 * Builds the dialog's components. It runs inside the constructor, before the subclass's own
	 * field initializers.
	 */
	protected void initUI() {
	}

	/**
	 * Shows the dialog centred on its owner, at its packed size unless a size was set. A modal
	 * dialog returns from here only once it is closed.
	 */
	public void open() {
		if (getWidth() == 0 || getHeight() == 0) {
			pack();
		}
		// Comes after pack, because centring needs the final size.
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
