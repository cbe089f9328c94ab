package com.telvelix.swing;

import java.util.List;

/**
 * A holder of one page of rows: the DAOs read where the page starts and how long it is, and
 * give back the count of all matching rows and the rows of the page.
 */
public interface PaginationSupport {
	/**
	 * Zero-based index of the page's first row; 0 means the first page.
	 */
	int getCurrentRowIndex();

	int getPageSize();

	/**
	 * The count of all matching rows, not only those of the page.
	 */
	void setNumRows(int numRows);

	void setRows(List rows);
}
