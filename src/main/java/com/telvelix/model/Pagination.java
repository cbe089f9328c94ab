package com.telvelix.model;

import java.util.List;

import com.telvelix.swing.PaginationSupport;

/**
 * A page of rows outside any table model. A page size below 1 means no limit.
 */
public class Pagination<T> implements PaginationSupport {
	private final int currentRowIndex;
	private final int pageSize;
	/**
	 * Zero until setNumRows is called.
	 */
	private int numRows;
	/**
	 * Null until setRows; setRows keeps the given list itself and does not check its elements
	 * against T.
	 */
	private List<T> dataList;

	public Pagination(int currentRowIndex, int pageSize) {
		this.currentRowIndex = currentRowIndex;
		this.pageSize = pageSize;
	}

	@Override
	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}

	@Override
	public void setRows(List rows) {
		this.dataList = rows;
	}

	public List<T> getDataList() {
		return dataList;
	}

	/**
	 * The count of all matching rows, not only the page's.
	 */
	public int getNumRows() {
		return numRows;
	}
}
