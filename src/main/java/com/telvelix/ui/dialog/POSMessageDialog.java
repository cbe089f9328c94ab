package com.telvelix.ui.dialog;

import com.telvelix.Messages;
import com.telvelix.PosLog;
import com.telvelix.ui.RefreshableView;
import com.telvelix.util.POSUtil;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal message, error and question dialogs. A message or error asked for off the event thread
 * (for example by a sync worker) is shown on the event thread without blocking the caller.
 */
public class POSMessageDialog {

	public static void showMessage(String message) {
		showMessage(POSUtil.getFocusedWindow(), message);
	}

	public static void showMessage(Component parent, String message) {
		show(parent, message, Messages.getString("POSMessageDialog.0"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
	}

	public static void showError(String message) {
		showError(POSUtil.getFocusedWindow(), message);
	}

	public static void showError(Component parent, String message) {
		show(parent, message, Messages.getString("POSMessageDialog.1"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Logs the exception and shows the message.
	 */
	public static void showError(Component parent, String message, Throwable e) {
		PosLog.error(POSMessageDialog.class, message, e);
		showError(parent, message);
	}

	/**
	 * Returns JOptionPane.YES_OPTION, NO_OPTION, or CLOSED_OPTION when the dialog is closed.
	 */
	public static int showYesNoQuestionDialog(Component parent, String message, String title) {
		// Unlike showMessage and showError, this is not moved to the event thread; it runs on the
		// calling thread and blocks it until an answer is given.
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Shows the message with Reload and Cancel buttons; Reload calls the view's refresh.
	 */
	public static void showMessageDialogWithReloadButton(Component parent, RefreshableView view, String message) {
		String reload = Messages.getString("POSMessageDialog.2"); //$NON-NLS-1$
		// Cancel reuses the Cancel text of the OK/Cancel dialog.
		Object[] options = { reload, Messages.getString("OkCancelOptionDialog.1") }; //$NON-NLS-1$
		int option = JOptionPane.showOptionDialog(parent, message, Messages.getString("POSMessageDialog.0"), JOptionPane.DEFAULT_OPTION, //$NON-NLS-1$
				JOptionPane.WARNING_MESSAGE, null, options, reload);
		// Index 0 is Reload. Cancel (1) and closing the window (CLOSED_OPTION) do nothing.
		if (option == 0) {
			view.refresh();
		}
	}

	private static void show(Component parent, String message, String title, int type) {
		Runnable dialog = () -> JOptionPane.showMessageDialog(parent, message, title, type);
		if (SwingUtilities.isEventDispatchThread()) {
			// On the event thread the modal dialog blocks, and this call returns only once it is
			// closed.
			dialog.run();
		}
		else {
			// Queued, so the caller returns at once, before the dialog is shown or closed.
			SwingUtilities.invokeLater(dialog);
		}
	}
}
