package com.telvelix.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import com.telvelix.model.base.BasePosTransaction;
import com.telvelix.model.dao.CustomerDAO;

/**
 * A money movement: a payment of a ticket or purchase, a refund, a payout or an expense. All kinds
 * share one table, told apart by their class.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PosTransaction extends BasePosTransaction {
	private double tipsAmount;
	private double feeAmount;
	private String cardAuthCode;
	/**
	 * The bank account a confirmed custom payment goes into.
	 */
	@ManyToOne
	private BankAccount linkedBankAccount;

	public BankAccount getLinkedBankAccount() {
		return linkedBankAccount;
	}

	public void setLinkedBankAccount(BankAccount linkedBankAccount) {
		this.linkedBankAccount = linkedBankAccount;
	}

	/**
	 * Like the setters below, this stores only the id. Null clears it, and no getter here gives
	 * the object back.
	 */
	public void setReason(PayoutReason reason) {
		setReasonId(reason == null ? null : reason.getId());
	}

	public void setSubReason(PayoutSubReason subReason) {
		setSubReasonId(subReason == null ? null : subReason.getId());
	}

	public void setRecepient(PayoutRecepient recepient) {
		setRecepientId(recepient == null ? null : recepient.getId());
	}

	public void setProject(Project project) {
		setProjectId(project == null ? null : project.getId());
	}

	public void setUser(User user) {
		setUserId(user == null ? null : user.getId());
	}

	public void setServer(User server) {
		setServerId(server == null ? null : server.getId());
	}

	public void setAccountManager(User accountManager) {
		setAccountManagerId(accountManager == null ? null : accountManager.getId());
	}

	public void setCashDrawer(CashDrawer cashDrawer) {
		setCashDrawerId(cashDrawer == null ? null : cashDrawer.getId());
	}

	public void setTerminal(Terminal terminal) {
		setTerminalId(terminal == null ? null : terminal.getId());
	}

	public void setVendor(InventoryVendor vendor) {
		setVendorId(vendor == null ? null : vendor.getId());
	}

	/**
	 * Keeps the id of the bank account a custom payment will be confirmed into.
	 */
	public void putLinkedBankAccountId(String bankAccountId) {
		// Stored as a property, apart from the linkedBankAccount relation; setting one leaves the
		// other unchanged.
		addProperty("linkedBankAccountId", bankAccountId); //$NON-NLS-1$
	}

	public boolean isCard() {
		// Any other type, or none, is not a card.
		return getPaymentType() == PaymentType.CREDIT_CARD || getPaymentType() == PaymentType.DEBIT_CARD;
	}

	/**
	 * The payment type's display name; a custom payment shows its own name.
	 */
	public String buildPaymentTypeDisplayName() {
		// A custom payment with a blank name falls back to the plain display string.
		if (getPaymentType() == PaymentType.CUSTOM_PAYMENT && StringUtils.isNotBlank(getCustomPaymentName())) {
			return getCustomPaymentName();
		}
		// A null type gives an empty name, never null.
		return getPaymentType() == null ? "" : getPaymentType().getDisplayString(); //$NON-NLS-1$
	}

	public String getCustomerName() {
		// Loads the customer on every call. No id, or an id with no customer, gives an empty name.
		Customer customer = getCustomerId() == null ? null : CustomerDAO.getInstance().get(getCustomerId());
		return customer == null ? "" : customer.getName(); //$NON-NLS-1$
	}

	/**
	 * The custom payment's reference as a list of JSON objects (field name to reference); empty
	 * when the transaction has no reference.
	 */
	public List<JSONObject> getCustomPaymentRefJsonList() {
		List<JSONObject> refs = new ArrayList<>();
		if (StringUtils.isNotBlank(getCustomPaymentRef())) {
			// The list holds at most one object; an empty field name makes the key "ref".
			refs.add(new JSONObject().put(StringUtils.defaultIfEmpty(getCustomPaymentFieldName(), "ref"), getCustomPaymentRef())); //$NON-NLS-1$
		}
		return refs;
	}

	public double getTipsAmount() {
		return tipsAmount;
	}

	public void setTipsAmount(double tipsAmount) {
		this.tipsAmount = tipsAmount;
	}

	/**
	 * What the payment itself cost the customer, such as a card surcharge.
	 */
	public double getFeeAmount() {
		return feeAmount;
	}

	public void setFeeAmount(double feeAmount) {
		this.feeAmount = feeAmount;
	}

	/**
	 * The approval code the card processor gave the payment.
	 */
	public String getCardAuthCode() {
		return cardAuthCode;
	}

	public void setCardAuthCode(String cardAuthCode) {
		this.cardAuthCode = cardAuthCode;
	}
}
