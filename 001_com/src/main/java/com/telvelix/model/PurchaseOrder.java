package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An order of goods from a vendor, booked to the ledger when received and when paid.
 */
@Entity
public class PurchaseOrder {
	@Id
	private String id;
	private String orderId;
	private Double totalAmount;
	private boolean fullPaid;
	private boolean accountProcessed;
	private String createdByUserId;
	@ManyToOne
	private InventoryVendor vendor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id other rows (ledger rows, transactions) refer to the order by.
	 */
	public String getEntityId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(Double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public boolean isFullPaid() {
		return fullPaid;
	}

	public void setFullPaid(boolean fullPaid) {
		this.fullPaid = fullPaid;
	}

	public boolean isAccountProcessed() {
		return accountProcessed;
	}

	public void setAccountProcessed(boolean accountProcessed) {
		this.accountProcessed = accountProcessed;
	}

	public String getCreatedByUserId() {
		return createdByUserId;
	}

	public void setCreatedByUserId(String createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public InventoryVendor getVendor() {
		return vendor;
	}

	public void setVendor(InventoryVendor vendor) {
		this.vendor = vendor;
	}
}
