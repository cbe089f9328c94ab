/*
 * Stores one ledger row, where createLedgerEntry fills the ticket link, account, side, amount,
 * text and date from domain objects. The id, group, entry type, sort order, drawer and other links
 * are left for the caller to set. The row keeps only string ids, never relations, so
 * getChartOfAccountDisplay looks the account up through ChartOfAccountsDAO each time it is called.
 * Two transient flags travel with the object, are never stored, and steer which timestamps the
 * next save stamps.
 */
package com.telvelix.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import com.telvelix.model.dao.ChartOfAccountsDAO;

/**
 * One row of the double-entry ledger: an amount on one account, on the debit or credit side
 * (direction +1 or -1), so that sum(direction * amount) over a posting is zero.
 */
@Entity
public class LedgerEntry {
	/**
	 * Each constant equals the name of a field below, so renaming a field without updating its
	 * constant leaves the two apart.
	 */
	public static final String PROP_ACCOUNT_ID = "accountId"; //$NON-NLS-1$
	public static final String PROP_AMOUNT = "amount"; //$NON-NLS-1$
	public static final String PROP_CREATE_DATE = "createDate"; //$NON-NLS-1$
	public static final String PROP_DIRECTION = "direction"; //$NON-NLS-1$
	public static final String PROP_GROUP_ID = "groupId"; //$NON-NLS-1$
	public static final String PROP_LEDGER_ENTRY_TYPE = "ledgerEntryType"; //$NON-NLS-1$
	public static final String PROP_SORT_ORDER = "sortOrder"; //$NON-NLS-1$
	public static final String PROP_TICKET_ID = "ticketId"; //$NON-NLS-1$

	@Id
	private String id;
	/**
	 * Set from the caller's date in createLedgerEntry, not from the clock, so every row of one
	 * posting can carry the same date.
	 */
	private Date createDate;
	/**
	 * A plain id string rather than a relation, so loading a row loads no account; any account
	 * detail is fetched on demand.
	 */
	private String accountId;
	/**
	 * Boxed so a partly built row can hold null; any sum of direction times amount has to skip or
	 * reject rows where either is null.
	 */
	private Integer direction;
	private Double amount;
	private String description;
	private String ticketId;
	private String transactionId;
	private String purchaseOrderId;
	private String groupId;
	private String ledgerEntryType;
	private Integer sortOrder;
	private String cashDrawerId;
	private String payoutRecepientId;
	private String accountsManagerId;
	private String patientId;
	/**
	 * Nullable: getDeleted returns null for a row that never had the flag set, not false.
	 */
	private Boolean deleted;
	private Date lastUpdateTime;
	private Date lastSyncTime;
	/**
	 * Not persisted: a freshly built or freshly loaded entry starts with updateLastUpdateTime true
	 * and updateSyncTime false from these initializers.
	 */
	@Transient
	private boolean updateLastUpdateTime = true;
	@Transient
	private boolean updateSyncTime;

	/**
	 * A new row for the account: ticket may be null for postings that belong to no ticket.
	 */
	public static LedgerEntry createLedgerEntry(Ticket ticket, ChartOfAccounts account, DirectionType direction, double amount, String description, Date createDate) {
		LedgerEntry entry = new LedgerEntry();
		entry.setTicketId(ticket == null ? null : ticket.getId());
		// The account must not be null, since its id is read directly; a null account throws
		// NullPointerException.
		entry.setAccountId(account.getId());
		// Only the DirectionType's number is stored, so a null direction throws here as well.
		entry.setDirection(direction.getTypeNo());
		// The primitive amount is boxed, so a row made here never has a null amount; 25.0 is
		// stored as Double 25.0.
		entry.setAmount(amount);
		entry.setDescription(description);
		entry.setCreateDate(createDate);
		// Id, group id, entry type, sort order and the drawer, recipient, manager and patient ids
		// are still null at this point, and the caller sets them before saving.
		return entry;
	}

	/**
	 * The code and name of the row's account, or its id when the account is not stored.
	 */
	public String getChartOfAccountDisplay() {
		// No lookup happens when the account id is unset, and the result is then null.
		ChartOfAccounts account = accountId == null ? null : ChartOfAccountsDAO.getInstance().get(accountId);
		// Falls back to the raw id: a row whose accountId "X" matches no stored account shows "X",
		// while a found account shows its toString text.
		return account == null ? accountId : account.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getPurchaseOrderId() {
		return purchaseOrderId;
	}

	public void setPurchaseOrderId(String purchaseOrderId) {
		this.purchaseOrderId = purchaseOrderId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getLedgerEntryType() {
		return ledgerEntryType;
	}

	public void setLedgerEntryType(String ledgerEntryType) {
		this.ledgerEntryType = ledgerEntryType;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getCashDrawerId() {
		return cashDrawerId;
	}

	public void setCashDrawerId(String cashDrawerId) {
		this.cashDrawerId = cashDrawerId;
	}

	public String getPayoutRecepientId() {
		return payoutRecepientId;
	}

	public void setPayoutRecepientId(String payoutRecepientId) {
		this.payoutRecepientId = payoutRecepientId;
	}

	public String getAccountsManagerId() {
		return accountsManagerId;
	}

	public void setAccountsManagerId(String accountsManagerId) {
		this.accountsManagerId = accountsManagerId;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * Returns the raw flag, so callers should test with Boolean.TRUE.equals rather than unboxing,
	 * which throws on null.
	 */
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Whether the next save stamps the last update time (true) or keeps the one the row carries.
	 */
	public boolean isUpdateLastUpdateTime() {
		return updateLastUpdateTime;
	}

	public void setUpdateLastUpdateTime(boolean updateLastUpdateTime) {
		this.updateLastUpdateTime = updateLastUpdateTime;
	}

	/**
	 * Whether the next save stamps the last sync time.
	 */
	public boolean isUpdateSyncTime() {
		return updateSyncTime;
	}

	public void setUpdateSyncTime(boolean updateSyncTime) {
		this.updateSyncTime = updateSyncTime;
	}
}
