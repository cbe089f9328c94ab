/*
 * Prompts for one outlet from a list, skipping those marked deleted, and shows the chosen outlet's
 * name, address, zip code and telephone in read-only fields. The constructor fills the combo box
 * and clears its selection. It then attaches an item listener that copies the selection into
 * selectedOutlet and refills the fields through initialize, and finally picks the preset or first
 * outlet so the fields show it. getOutlet opens the dialog and returns the selection, throwing
 * PosException on cancel, while doOk refuses to close while nothing is selected.
 */
package com.pelbeno.rest.client.ui;

import com.telvelix.PosException;
import com.telvelix.menugreat.MenugreatConnectorMessages;
import com.telvelix.swing.FixedLengthTextField;
import com.telvelix.swing.IntegerTextField;
import com.telvelix.swing.POSTextField;
import com.telvelix.swing.PosUIManager;
import com.telvelix.ui.dialog.OkCancelOptionDialog;
import com.telvelix.ui.dialog.POSMessageDialog;
import com.telvelix.util.POSUtil;
import com.pelbeno.telvelix.mqtt.service.Outlet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Label;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class OutletSelectionDialog extends OkCancelOptionDialog {

	/**
	 * Raw combo box holding Outlet objects; the default renderer shows each one by its toString
	 * text.
	 */
	private JComboBox outletComboBox;

	/**
	 * Last outlet picked in the combo; the listener keeps it when the selection becomes null, so
	 * the fields keep showing that outlet.
	 */
	private Outlet selectedOutlet;

	private FixedLengthTextField nameField;
	private FixedLengthTextField addressLine1Field;
	private FixedLengthTextField addressLine2Field;
	private FixedLengthTextField streetField;
	private POSTextField telephoneField;
	private IntegerTextField zipCodeField;

	private JLabel storeLabel;

	public OutletSelectionDialog(String selectedId, List<Outlet> outlets)
			throws HeadlessException {
		super(POSUtil.getFocusedWindow(), MenugreatConnectorMessages.getString("OutletSelectionDialog.0")); //$NON-NLS-1$

		JPanel panelMain = new JPanel(new FlowLayout());
		panelMain.setBorder(new EmptyBorder(10, 10, 10, 10));

		Outlet outletToSelect = null;
		outletComboBox = new JComboBox();

		// Deleted outlets are skipped both for display and as the preset, so a selectedId naming a
		// deleted outlet falls back to the first item.
		Iterator<Outlet> it = outlets.iterator();
		while (it.hasNext()) {
			Outlet outlet = it.next();
			if (outlet.isDeleted()) {
				continue;
			}
			if (selectedId != null
					&& selectedId.equals(outlet.getId())) {
				outletToSelect = outlet;
			}
			outletComboBox.addItem(outlet);
		}

		// Cleared before the listener is attached, so the later selection counts as a change and
		// fires the listener even when the preset is the first item, which the combo would
		// otherwise hold already.
		outletComboBox.setSelectedItem(null);
		
		outletComboBox.addItemListener(e -> {
			Object value = outletComboBox.getSelectedItem();
			if(value instanceof Outlet) {
				selectedOutlet = (Outlet) value;
			}
			this.initialize();
		});

		panelMain.add(
				new Label(MenugreatConnectorMessages.getString("OutletSelectionDialog.2"))); //$NON-NLS-1$
		panelMain.add(outletComboBox);

		getContentPanel().add(panelMain, BorderLayout.NORTH);

		JPanel storePanel = new JPanel(new MigLayout(
				"fillx,hidemode 3", "[][grow][][grow]", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		storeLabel = new JLabel(MenugreatConnectorMessages.getString("StoreConfigurationView.0") //$NON-NLS-1$
				+ MenugreatConnectorMessages.getString("StoreConfigurationView.1")); //$NON-NLS-1$
		storePanel.add(storeLabel, "cell 0 2"); //$NON-NLS-1$

		nameField = new FixedLengthTextField();
		nameField.setLength(120);
		storePanel.add(nameField, "cell 1 2 3 1,growx"); //$NON-NLS-1$

		JLabel lblAddressLine1 = new JLabel(
				MenugreatConnectorMessages.getString("RestaurantConfigurationView.7") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		storePanel.add(lblAddressLine1, "cell 0 3"); //$NON-NLS-1$

		addressLine1Field = new FixedLengthTextField();
		addressLine1Field.setLength(60);
		storePanel.add(addressLine1Field, "cell 1 3 3 1,growx"); //$NON-NLS-1$

		JLabel lblAddressLine2 = new JLabel(
				MenugreatConnectorMessages.getString("StoreConfigurationView.3") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		storePanel.add(lblAddressLine2, "cell 0 4"); //$NON-NLS-1$

		addressLine2Field = new FixedLengthTextField();
		addressLine2Field.setLength(60);
		storePanel.add(addressLine2Field, "cell 1 4 3 1,growx"); //$NON-NLS-1$

		JLabel lblStreet = new JLabel(
				MenugreatConnectorMessages.getString("StoreConfigurationView.4") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		storePanel.add(lblStreet, "cell 0 5"); //$NON-NLS-1$

		streetField = new FixedLengthTextField();
		streetField.setLength(60);
		storePanel.add(streetField, "cell 1 5 3 1,growx"); //$NON-NLS-1$

		JLabel lblZipCode = new JLabel(
				MenugreatConnectorMessages.getString("RestaurantConfigurationView.19")); //$NON-NLS-1$
		storePanel.add(lblZipCode, "cell 0 9"); //$NON-NLS-1$

		zipCodeField = new IntegerTextField();
		storePanel.add(zipCodeField, "cell 1 9,growx"); //$NON-NLS-1$
		zipCodeField.setColumns(10);

		JLabel lblTelephone = new JLabel(
				MenugreatConnectorMessages.getString("RestaurantConfigurationView.22")); //$NON-NLS-1$
		storePanel.add(lblTelephone, "cell 0 10"); //$NON-NLS-1$

		telephoneField = new POSTextField();
		storePanel.add(telephoneField, "cell 1 10,growx"); //$NON-NLS-1$

		JScrollPane scrollPane = new JScrollPane(storePanel);
		scrollPane.setBorder(null);
		getContentPanel().add(scrollPane);
		
		setSize(PosUIManager.getSize(700, 580));
		
		try {
			// Runs before any selection, while selectedOutlet is still null, so it returns at
			// once; the try only shields the constructor.
			initialize();
		} catch (Exception e) {
		}
		// Setting the selection fires the item listener, which fills in the fields. If selectedId
		// was not found, the first item is used; with no outlet to offer, nothing is selected and OK
		// shows an error.
		if (outletToSelect != null) {
			outletComboBox.setSelectedItem(outletToSelect);
		} else if (outletComboBox.getItemCount() > 0) {
			outletComboBox.setSelectedIndex(0);
		}
		
		// Called last, so every field stays read-only and only displays the outlet's data.
		disableFields();
	}

	private void onOutletSelected() {
		Object value = outletComboBox.getSelectedItem();
		if(value instanceof Outlet) {
			selectedOutlet = (Outlet) value;
		}

		initialize();
	}

	/**
	 * Does nothing until an outlet is chosen; a null zip code becomes empty text, while other
	 * values go to setText as they are.
	 */
	public void initialize(){
		if (selectedOutlet == null) {
			return;
		}
		
		nameField.setText(selectedOutlet.getName());
		addressLine1Field
				.setText(selectedOutlet.getAddressLine1());
		addressLine2Field
				.setText(selectedOutlet.getAddressLine2());
		streetField.setText(selectedOutlet.getStreet());
		zipCodeField
				.setText(selectedOutlet.getZipCode() == null ? "" : selectedOutlet.getZipCode()); //$NON-NLS-1$
		telephoneField
				.setText(selectedOutlet.getTelephone());
	}

	@Override
	public String getName() {
		return "Select outlet";
	}
	
	public void disableFields() {

		nameField.setEditable(false);
		addressLine1Field.setEditable(false);
		addressLine2Field.setEditable(false);
		streetField.setEditable(false);
		telephoneField.setEditable(false);
		zipCodeField.setEditable(false);
	}

	/**
	 * Reads the combo directly, so it returns null when nothing is selected.
	 */
	public Outlet getSelectedOutlet() {
		return (Outlet) outletComboBox.getSelectedItem();
	}

	/**
	 * With no selection, it shows an error and stays open; otherwise it marks the dialog as not
	 * cancelled before disposing, and getOutlet checks that flag.
	 */
	public void doOk() {
		try {
			selectedOutlet = (Outlet) outletComboBox.getSelectedItem();
			
			if (selectedOutlet == null) {
				POSMessageDialog.showError(
						MenugreatConnectorMessages.getString("OutletSelectionDialog.4")); //$NON-NLS-1$
				return;
			}

			setCanceled(false);
			dispose();
		} catch (Exception e) {
			POSMessageDialog.showError(this, e.getMessage(), e);
		}
	}

	/**
	 * A null selectedId, or one not in the list, selects the first outlet that is not deleted.
	 * Cancel throws PosException with the same message doOk shows for an empty selection, so
	 * callers get an exception rather than null.
	 */
	public static Outlet getOutlet(String selectedId, List<Outlet> outlets) {
		OutletSelectionDialog dialog = new OutletSelectionDialog(selectedId, outlets);
		dialog.open();

		if (dialog.isCanceled()) {
			throw new PosException(MenugreatConnectorMessages.getString("OutletSelectionDialog.4")); //$NON-NLS-1$
		}
		
		return dialog.getSelectedOutlet();
	}
}
