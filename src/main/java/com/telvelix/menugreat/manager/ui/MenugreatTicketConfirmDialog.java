/*
 * Modal OK/Cancel dialog that shows the ticket id and asks for a whole number of minutes before an
 * order is confirmed. The two-argument constructor builds the panel through initUI and then fills
 * the order label. Callers open it, check isCanceled, and read the entered minutes through
 * getTfMinute.
 */
package com.telvelix.menugreat.manager.ui;

import com.telvelix.POSConstants;
import com.telvelix.PosException;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.model.Ticket;
import com.telvelix.swing.IntegerTextField;
import com.telvelix.swing.POSLabel;
import com.telvelix.ui.dialog.OkCancelOptionDialog;
import com.telvelix.ui.dialog.POSMessageDialog;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;

public class MenugreatTicketConfirmDialog extends OkCancelOptionDialog {
	private IntegerTextField tfMinute;
	private Ticket ticket;

	private JLabel orderLabel;
	private JLabel minuteLabel;

	/**
	 * Builds no UI, so tfMinute and orderLabel stay null and getTfMinute returns null.
	 */
	public MenugreatTicketConfirmDialog() {
	}

	public MenugreatTicketConfirmDialog(String title, Ticket ticket) {
		super(title);
		setOkButtonText(POSConstants.CONFIRM);
		this.ticket = ticket;
		initUI(getContentPanel());
		// Must come after initUI, because orderLabel is created there.
		updateOrderLabel();
	}

	private void updateOrderLabel() {
		orderLabel.setText("Order# " + ticket.getUniqueId());
	}

	@Override
	public void doOk() {
		try {
			// isBlank also rejects whitespace-only text. The PosException is caught just below and
			// shown, and the dialog stays open with its canceled flag untouched.
			if (StringUtils.isBlank(tfMinute.getText())) {
				throw new PosException(MenugreatConnectorMessages.getString("MenugreatTicketConfirmDialog.0"));
			}
			// The dialog is marked not canceled only after a non-blank value passes the check,
			// which is what the confirm handler relies on.
			setCanceled(false);
			dispose();
		} catch (Exception e) {
			POSMessageDialog.showError(this, e.getMessage(), e);
		}
	}

	public void initUI(JPanel contentPanel) {
		JPanel mainCustomerPanel = new JPanel(new BorderLayout());
		JPanel orderPanel = new JPanel(new MigLayout("wrap 1,ins 10 0", "[][grow]"));
		tfMinute = new IntegerTextField(10);
		tfMinute.selectAll();

		orderLabel = new POSLabel();
		minuteLabel = new JLabel(MenugreatConnectorMessages.getString("MenugreatTicketConfirmDialog.1"));

		// "split 3" keeps the prompt, the minute field and its unit label on one row of the
		// single-column layout.
		orderPanel.add(new JLabel(MenugreatConnectorMessages.getString("MenugreatTicketConfirmDialog.2")), "split 3");
		orderPanel.add(tfMinute);
		orderPanel.add(minuteLabel);
		mainCustomerPanel.add(orderLabel, BorderLayout.NORTH);
		mainCustomerPanel.add(orderPanel);

		contentPanel.add(mainCustomerPanel);
	}

	public Ticket getUpdatedTicket() {
		return ticket;
	}

	public IntegerTextField getTfMinute() {
		return tfMinute;
	}
}
