package com.telvelix.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OrderColumn;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.telvelix.model.base.BaseTicketItem;
import com.telvelix.util.NumberUtil;

/**
 * One line of a ticket, with its modifiers and cooking instructions. The tax rate is a percentage of
 * the line's subtotal.
 */
@Entity
public class TicketItem extends BaseTicketItem implements ITicketItem {
	public static final String PROP_LAB_TEST_ID = "labTestId"; //$NON-NLS-1$

	private double taxRate;
	private double discountAmount;
	private String pathologyRoomNo;
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@OrderColumn
	private List<TicketItemModifier> ticketItemModifiers = new ArrayList<>();
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@OrderColumn
	private List<String> cookingInstructions = new ArrayList<>();

	/**
	 * Unit price times quantity, passed through NumberUtil.round, with no discount or tax taken
	 * off. For example, 2.5 × 3 gives 7.5 before rounding.
	 */
	public double getSubtotalAmount() {
		return NumberUtil.round(getUnitPrice() * getQuantity());
	}

	/**
	 * The quantity and the name, as "2 x Tea" (a fractional quantity with two decimals); empty when
	 * the item has no name.
	 */
	@Override
	public String getNameDisplay() {
		if (StringUtils.isEmpty(getName())) {
			return ""; //$NON-NLS-1$
		}
		double quantity = getQuantity();
		// A whole quantity is cast to long so that 2.0 shows as "2 x Tea" rather than "2.0 x Tea".
		// The cast is used only when isFractional is false.
		return (NumberUtil.isFractional(quantity) ? NumberUtil.getCurrencyFormatWithoutCurrencySymbol(quantity) : String.valueOf((long) quantity)) + " x " + getName(); //$NON-NLS-1$
	}

	@Override
	public String getSubTotalAmountDisplay() {
		return NumberUtil.getCurrencyFormatWithoutCurrencySymbol(getSubtotalAmount());
	}

	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public List<TicketItemModifier> getTicketItemModifiers() {
		return ticketItemModifiers;
	}

	public void setTicketItemModifiers(List<TicketItemModifier> ticketItemModifiers) {
		this.ticketItemModifiers = ticketItemModifiers;
	}

	public List<String> getCookingInstructions() {
		return cookingInstructions;
	}

	public void setCookingInstructions(List<String> cookingInstructions) {
		this.cookingInstructions = cookingInstructions;
	}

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
