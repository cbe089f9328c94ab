/*
 * Mapped superclass with a ticket item's columns and plain accessors, inherited by the entity that
 * extends it. Each item links to one ticket through a many-to-one association, while its name,
 * category and product type are held as strings rather than linked rows.
 */
package com.telvelix.model.base;

import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import com.telvelix.model.Ticket;

/**
 * The stored fields of a ticket item. The product type is a ProductType name; unitCost is what one
 * sold unit cost the shop, referrerFeeOnReport the referrer's fee on the item.
 */
@MappedSuperclass
public abstract class BaseTicketItem {
	/**
	 * AssignedIdListener fills this with a random UUID when it is still null at persist.
	 */
	@Id
	private String id;
	/**
	 * JPA fetches a many-to-one eagerly by default, so loading an item loads its ticket as well.
	 */
	@ManyToOne
	private Ticket ticket;
	private String name;
	private String categoryName;
	private String productType;
	/**
	 * Price, quantity, cost and fee are doubles, so quantity can be fractional, and each reads 0
	 * until set.
	 */
	private double unitPrice;
	private double quantity;
	private double unitCost;
	private double referrerFeeOnReport;
	/**
	 * The three flags are independent; setting one changes neither of the others.
	 */
	private boolean voided;
	private boolean returned;
	private boolean returnedSource;
	private String labTestId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getUnitCost() {
		return unitCost;
	}

	public void setUnitCost(double unitCost) {
		this.unitCost = unitCost;
	}

	public double getReferrerFeeOnReport() {
		return referrerFeeOnReport;
	}

	public void setReferrerFeeOnReport(double referrerFeeOnReport) {
		this.referrerFeeOnReport = referrerFeeOnReport;
	}

	public boolean isVoided() {
		return voided;
	}

	public void setVoided(boolean voided) {
		this.voided = voided;
	}

	public boolean isReturned() {
		return returned;
	}

	public void setReturned(boolean returned) {
		this.returned = returned;
	}

	public boolean isReturnedSource() {
		return returnedSource;
	}

	public void setReturnedSource(boolean returnedSource) {
		this.returnedSource = returnedSource;
	}

	public String getLabTestId() {
		return labTestId;
	}

	public void setLabTestId(String labTestId) {
		this.labTestId = labTestId;
	}
}
