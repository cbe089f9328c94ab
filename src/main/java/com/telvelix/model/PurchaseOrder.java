package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import com.telvelix.model.dao.StoreDAO;
import com.telvelix.payment.common.Payable;

/**
 * An order of goods from a vendor, booked to the ledger when received and when paid.
 */
@Entity
public class PurchaseOrder implements Payable {
	@Id
	private String id;
	private String orderId;
	/**
	 * May be null; getDueValue then counts it as 0.
	 */
	private Double totalAmount;
	/**
	 * What is left to pay the vendor; unset, the whole total. Negative when the vendor was paid more
	 * than the total.
	 */
	private Double dueAmount;
	/**
	 * This class never sets it from dueAmount; it changes only through setFullPaid.
	 */
	private boolean fullPaid;
	private boolean accountProcessed;
	private String createdByUserId;
	@ManyToOne
	private InventoryVendor vendor;
	@ManyToOne
	private Project project;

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

	/**
	 * A payment to the vendor, or a refund from the vendor when the order is overpaid.
	 */
	@Override
	public PosTransaction createTransaction() {
		// Zero or more due pays the vendor; below zero the vendor pays back.
		PosTransaction transaction = getDueValue() < 0 ? new PurchaseRefundTransaction() : new PurchaseTransaction();
		transaction.setTransactionTime(StoreDAO.getServerTimestamp());
		return transaction;
	}

	/**
	 * A purchase order has no customer.
	 */
	@Override
	public String getCustomerId() {
		return null;
	}

	@Override
	public double getDueValue() {
		// Total 100 and no due set gives 100. After setDueValue(30) it gives 30; with neither set
		// it gives 0.
		return dueAmount != null ? dueAmount : totalAmount == null ? 0 : totalAmount;
	}

	@Override
	public void setDueValue(double dueValue) {
		// Once set, the total no longer counts, and this setter cannot unset it.
		this.dueAmount = dueValue;
	}

	@Override
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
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
