package com.telvelix.report;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.telvelix.model.TicketItem;

/**
 * The item rows of an invoice, one per ticket item; the column names are the field names of the invoice
 * templates.
 */
public class LabTestReportModel extends AbstractTableModel {
	/**
	 * The order here is the column order, and getValueAt picks a value by name, so a new column
	 * goes in both places.
	 */
	private static final String[] COLUMNS = { "itemName", "categoryName", "unitPrice", "quantity", "discount", "amount", "sampleId", "roomNo" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private List<TicketItem> rows = new ArrayList<>();
	private boolean showQuantityWithItemName;

	public void setRows(List<TicketItem> rows) {
		// The list is kept as given and read on every repaint; a null list fails in getRowCount.
		this.rows = rows;
		fireTableDataChanged();
	}

	/**
	 * With this set the item name carries the quantity ("Napa x 10"), for layouts without a quantity column.
	 */
	public void setShowQuantityWithItemName(boolean showQuantityWithItemName) {
		// Fires no table event, so cells already shown change only on their next repaint.
		this.showQuantityWithItemName = showQuantityWithItemName;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		TicketItem item = rows.get(rowIndex);
		switch (COLUMNS[columnIndex]) {
			case "itemName": //$NON-NLS-1$
				// Quantity in "#,##0.##": 10 gives "Napa x 10", 2.5 gives "x 2.5", 1500 gives "x
				// 1,500".
				return showQuantityWithItemName ? item.getName() + " x " + new DecimalFormat("#,##0.##").format(item.getQuantity()) : item.getName(); //$NON-NLS-1$ //$NON-NLS-2$
			case "categoryName": //$NON-NLS-1$
				return item.getCategoryName();
			case "unitPrice": //$NON-NLS-1$
				return item.getUnitPrice();
			case "quantity": //$NON-NLS-1$
				return item.getQuantity();
			case "discount": //$NON-NLS-1$
				return item.getDiscountAmount();
			case "amount": //$NON-NLS-1$
				// Unit price 120, quantity 3 and discount 20 give 340.
				return item.getUnitPrice() * item.getQuantity() - item.getDiscountAmount();
			case "sampleId": //$NON-NLS-1$
				return item.getLabTestId();
			default:
				// Only "roomNo" is left to reach the default.
				return item.getPathologyRoomNo();
		}
	}
}
