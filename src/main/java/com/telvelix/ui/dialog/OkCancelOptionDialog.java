package com.telvelix.ui.dialog;

import com.telvelix.Messages;
import com.telvelix.swing.PosButton;
import com.telvelix.ui.TitlePanel;
import com.telvelix.util.POSUtil;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog with a title pane on top, a content panel for the subclass in the middle and OK and
 * Cancel buttons below. OK calls doOk, which the subclass gives; Cancel and the window's close box
 * leave the dialog canceled.
 */
public abstract class OkCancelOptionDialog extends POSDialog {
	/**
	 * These fields must stay without initializers: initUI sets them during POSDialog's
	 * constructor, and an initializer would run afterwards and overwrite them with null.
	 */
	private TitlePanel titlePanel;
	private JPanel contentPanel;
	private PosButton btnOk;

	/**
	 * initUI still runs through POSDialog's constructor, but the title pane stays empty until
	 * setTitlePaneText is called.
	 */
	public OkCancelOptionDialog() {
	}

	public OkCancelOptionDialog(String title) {
		this(POSUtil.getFocusedWindow(), title);
	}

	public OkCancelOptionDialog(Window owner, String title) {
		super(owner, title);
		// titlePanel already exists here, because super ran initUI.
		setTitlePaneText(title);
	}

	@Override
	protected void initUI() {
		titlePanel = new TitlePanel();
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 10, 5, 10));

		btnOk = new PosButton(Messages.getString("OkCancelOptionDialog.0")); //$NON-NLS-1$
		btnOk.addActionListener(e -> doOk());
		PosButton btnCancel = new PosButton(Messages.getString("OkCancelOptionDialog.1")); //$NON-NLS-1$
		btnCancel.addActionListener(e -> doCancel());

		JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0 10 10 10")); //$NON-NLS-1$
		buttonPanel.add(new JSeparator(), "growx,wrap"); //$NON-NLS-1$
		// "sg buttons" gives OK and Cancel the same size, at least 100 wide, and "split 2" puts
		// both in one centred cell.
		buttonPanel.add(btnOk, "split 2,alignx center,sg buttons,w 100::"); //$NON-NLS-1$
		buttonPanel.add(btnCancel, "sg buttons"); //$NON-NLS-1$

		add(titlePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public void setTitlePaneText(String text) {
		titlePanel.setTitle(text);
	}

	public void setOkButtonText(String text) {
		btnOk.setText(text);
	}

	public abstract void doOk();

	/**
	 * Cancel calls this. The close box skips it, but canceled is still true from the start.
	 */
	public void doCancel() {
		setCanceled(true);
		dispose();
	}
}
