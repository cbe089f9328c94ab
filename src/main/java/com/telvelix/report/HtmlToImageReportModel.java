package com.telvelix.report;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The pages of a lab result rendered as pictures, one row ("image") per page; none until set.
 */
public class HtmlToImageReportModel extends AbstractTableModel {
	private List<BufferedImage> rows = new ArrayList<>();

	/**
	 * Keeps the given list itself, not a copy. A null list makes row counting throw.
	 */
	public void setRows(List<BufferedImage> rows) {
		this.rows = rows;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return "image"; //$NON-NLS-1$
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Only one column exists, so the column index is ignored.
		return rows.get(rowIndex);
	}
}
