package com.telvelix.report;

import java.util.List;

/**
 * The rows of a printed report, in print order.
 */
public abstract class AbstractReportDataSource {
	/**
	 * Kept as passed, not copied, so later changes to the list show in the rows.
	 */
	private final List rows;

	protected AbstractReportDataSource(List rows) {
		this.rows = rows;
	}

	public List getRows() {
		return rows;
	}
}
