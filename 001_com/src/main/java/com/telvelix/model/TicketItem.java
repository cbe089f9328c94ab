package com.telvelix.model;

import javax.persistence.Entity;

import com.telvelix.model.base.BaseTicketItem;

/**
 * One line of a ticket.
 */
@Entity
public class TicketItem extends BaseTicketItem {
	public static final String PROP_LAB_TEST_ID = "labTestId"; //$NON-NLS-1$

	private double discountAmount;
	private String pathologyRoomNo;

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	/**
	 * The room where the patient gives the sample for this lab test.
	 */
	public String getPathologyRoomNo() {
		return pathologyRoomNo;
	}

	public void setPathologyRoomNo(String pathologyRoomNo) {
		this.pathologyRoomNo = pathologyRoomNo;
	}
}
