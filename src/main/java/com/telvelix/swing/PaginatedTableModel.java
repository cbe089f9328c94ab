package com.telvelix.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model showing one page of rows. The rows are the current page; numRows is the total count
 * of rows over all pages, currentRowIndex the index of the page's first row in that total, and
 * pageSize the number of rows a page holds. Subclasses give the cell values.
 */
public abstract class PaginatedTableModel extends AbstractTableModel implements PaginationSupport {
	private final String[] columnNames;
	private List rows = new ArrayList();
	private int numRows;
	private int currentRowIndex;
	/**
	 * The page size is fixed at construction.
	 */
	private final int pageSize;

	public PaginatedTableModel(String[] columnNames, int pageSize) {
		this.columnNames = columnNames;
		this.pageSize = pageSize;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	public List getRows() {
		// The live list is returned; changing it fires no table event.
		return rows;
	}

	public void setRows(List rows) {
		// A null list becomes empty, so getRowCount never meets null.
		this.rows = rows == null ? new ArrayList() : rows;
		fireTableDataChanged();
	}

	public int getNumRows() {
		return numRows;
	}

	public void setNumRows(int numRows) {
		// Fires no event and leaves getRowCount alone, which stays the size of the current page.
		this.numRows = numRows;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		// Setting the index loads no rows; setRows supplies the page.
		this.currentRowIndex = currentRowIndex;
	}

	public int getPageSize() {
		return pageSize;
	}
}
