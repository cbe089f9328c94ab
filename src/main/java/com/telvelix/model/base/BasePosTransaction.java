/*
 * Mapped superclass holding a transaction's columns with plain accessors;
 * BalanceUpdateTransactionDAO reads and writes these fields when it posts balance rows. Money is
 * kept in doubles and flags in primitives, so an unset amount reads 0 and an unset flag reads
 * false, never null. Related rows are referenced by String id, with ticket as the one mapped
 * association. Extra values go in the properties map, stored as name/value rows of their own and
 * loaded together with the transaction.
 */
package com.telvelix.model.base;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.telvelix.model.PaymentType;
import com.telvelix.model.Ticket;

/**
 * The stored fields of a transaction; {@link com.telvelix.model.PosTransaction} adds its logic.
 * Related rows (user, reason, drawer, ...) are kept by id.
 */
@MappedSuperclass
public abstract class BasePosTransaction {
	/**
	 * Each constant must match its field's name, since code that names fields as strings relies on
	 * it; a renamed field needs its constant renamed too.
	 */
	public static final String PROP_ID = "id"; //$NON-NLS-1$
	public static final String PROP_AMOUNT = "amount"; //$NON-NLS-1$
	public static final String PROP_BATCH_NO = "batchNo"; //$NON-NLS-1$
	public static final String PROP_MEMO_NO = "memoNo"; //$NON-NLS-1$
	public static final String PROP_OUTLET_ID = "outletId"; //$NON-NLS-1$
	public static final String PROP_TRANSACTION_TIME = "transactionTime"; //$NON-NLS-1$
	public static final String PROP_USER_ID = "userId"; //$NON-NLS-1$
	public static final String PROP_VOIDED = "voided"; //$NON-NLS-1$
	public static final String PROP_ACCOUNT_MANAGER_ID = "accountManagerId"; //$NON-NLS-1$
	public static final String PROP_REASON_ID = "reasonId"; //$NON-NLS-1$
	public static final String PROP_RECEPIENT_ID = "recepientId"; //$NON-NLS-1$
	public static final String PROP_DRAWER_RESETTED = "drawerResetted"; //$NON-NLS-1$
	public static final String PROP_TERMINAL_ID = "terminalId"; //$NON-NLS-1$

	/**
	 * AssignedIdListener fills this with a random UUID when it is still null at persist.
	 */
	@Id
	private String id;
	/**
	 * saveBankAccountTransaction dates its balance row with this time, falling back to the
	 * server's time when it is null.
	 */
	private Date transactionTime;
	private Date eventTime;
	private Date voidDate;
	/**
	 * amount, tender, change, tolerance and tax are independent doubles; nothing here derives one
	 * from another. The balance DAO methods take the amount passed to them and set the sign
	 * themselves with Math.abs, so the sign stored here does not decide money in or out.
	 */
	private double amount;
	private double tenderAmount;
	private double changeAmount;
	private double toleranceAmount;
	private double taxAmount;
	/**
	 * Stored as the constant's name, so renaming a PaymentType constant leaves existing rows
	 * unmatched.
	 */
	@Enumerated(EnumType.STRING)
	private PaymentType paymentType;
	/**
	 * Holds a TransactionType name as a String. In saveBankAccountTransaction, OUT or DEBIT makes
	 * the bank row negative unless the object is a PurchaseRefundTransaction: an OUT transaction
	 * of 250 posts -250, a purchase refund posts 250.
	 */
	private String transactionType;
	private boolean voided;
	private boolean captured;
	private boolean accountProcessed;
	private boolean drawerResetted;
	private boolean confirmPayment;
	private String note;
	/**
	 * saveAccountsManagerExpensesTransaction sets this from the batch number it is given.
	 */
	private String batchNo;
	private String memoNo;
	private String sourceType;
	private String cardReader;
	private String customerId;
	private String entityId;
	private String outletId;
	/**
	 * populateAccountsManagerTransaction sets this to the project passed in, after the balance row
	 * is saved.
	 */
	private String projectId;
	private String reasonId;
	private String subReasonId;
	/**
	 * Copied onto the accounts manager's balance row by populateAccountsManagerTransaction.
	 */
	private String recepientId;
	private String userId;
	private String serverId;
	private String accountManagerId;
	private String terminalId;
	private String cashDrawerId;
	private String vendorId;
	/**
	 * ticketId and ticket are separate fields: setting one leaves the other as it was.
	 */
	private String ticketId;
	/**
	 * JPA fetches a many-to-one eagerly by default, so loading a transaction loads its ticket too.
	 */
	@ManyToOne
	private Ticket ticket;
	private String customPaymentId;
	private String customPaymentName;
	private String customPaymentFieldName;
	private String customPaymentRef;
	/**
	 * Stamped by GenericDAO.updateTime through its setter unless the entity's updateLastUpdateTime
	 * flag reads false.
	 */
	private Date lastUpdateTime;
	// Loaded by a second select: a join would repeat the transaction in lists and pages.
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@MapKeyColumn(name = "propertyName")
	@Column(name = "propertyValue", length = 2048)
	private Map<String, String> properties = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public Date getVoidDate() {
		return voidDate;
	}

	public void setVoidDate(Date voidDate) {
		this.voidDate = voidDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTenderAmount() {
		return tenderAmount;
	}

	public void setTenderAmount(double tenderAmount) {
		this.tenderAmount = tenderAmount;
	}

	public double getChangeAmount() {
		return changeAmount;
	}

	public void setChangeAmount(double changeAmount) {
		this.changeAmount = changeAmount;
	}

	public double getToleranceAmount() {
		return toleranceAmount;
	}

	public void setToleranceAmount(double toleranceAmount) {
		this.toleranceAmount = toleranceAmount;
	}

	public double getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public boolean isVoided() {
		return voided;
	}

	public void setVoided(boolean voided) {
		this.voided = voided;
	}

	public boolean isCaptured() {
		return captured;
	}

	public void setCaptured(boolean captured) {
		this.captured = captured;
	}

	public boolean isAccountProcessed() {
		return accountProcessed;
	}

	public void setAccountProcessed(boolean accountProcessed) {
		this.accountProcessed = accountProcessed;
	}

	public boolean isDrawerResetted() {
		return drawerResetted;
	}

	public void setDrawerResetted(boolean drawerResetted) {
		this.drawerResetted = drawerResetted;
	}

	public boolean isConfirmPayment() {
		return confirmPayment;
	}

	public void setConfirmPayment(boolean confirmPayment) {
		this.confirmPayment = confirmPayment;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getMemoNo() {
		return memoNo;
	}

	public void setMemoNo(String memoNo) {
		this.memoNo = memoNo;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getCardReader() {
		return cardReader;
	}

	public void setCardReader(String cardReader) {
		this.cardReader = cardReader;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getOutletId() {
		return outletId;
	}

	public void setOutletId(String outletId) {
		this.outletId = outletId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getReasonId() {
		return reasonId;
	}

	public void setReasonId(String reasonId) {
		this.reasonId = reasonId;
	}

	public String getSubReasonId() {
		return subReasonId;
	}

	public void setSubReasonId(String subReasonId) {
		this.subReasonId = subReasonId;
	}

	public String getRecepientId() {
		return recepientId;
	}

	public void setRecepientId(String recepientId) {
		this.recepientId = recepientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getAccountManagerId() {
		return accountManagerId;
	}

	public void setAccountManagerId(String accountManagerId) {
		this.accountManagerId = accountManagerId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getCashDrawerId() {
		return cashDrawerId;
	}

	public void setCashDrawerId(String cashDrawerId) {
		this.cashDrawerId = cashDrawerId;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	public String getCustomPaymentId() {
		return customPaymentId;
	}

	public void setCustomPaymentId(String customPaymentId) {
		this.customPaymentId = customPaymentId;
	}

	public String getCustomPaymentName() {
		return customPaymentName;
	}

	public void setCustomPaymentName(String customPaymentName) {
		this.customPaymentName = customPaymentName;
	}

	public String getCustomPaymentFieldName() {
		return customPaymentFieldName;
	}

	public void setCustomPaymentFieldName(String customPaymentFieldName) {
		this.customPaymentFieldName = customPaymentFieldName;
	}

	public String getCustomPaymentRef() {
		return customPaymentRef;
	}

	public void setCustomPaymentRef(String customPaymentRef) {
		this.customPaymentRef = customPaymentRef;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Returns the live map, not a copy: changes made through it are changes to the persisted
	 * collection.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Null when no value is stored under the key.
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Replaces any value already under the key; populateAccountsManagerTransaction stores the new
	 * balance row's id under balanceUpdateTransId, so a second call for the same transaction
	 * overwrites the first id.
	 */
	public void addProperty(String key, String value) {
		properties.put(key, value);
	}
}
