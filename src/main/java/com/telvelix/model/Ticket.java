/*
 * Represents one bill as a persistence entity that implements Payable, so payment code can settle
 * it the same way as a purchase order. The priced amounts are plain stored fields that other code
 * sets. The paid amount is not stored but is summed again from the transactions set on every call,
 * and getDueAmount, getDueValue and isPaid all derive from that sum measured against totalAmount.
 * Items and transactions are linked through the ticket field on their own side and load eagerly. A
 * string property map carries extra named values.
 */
package com.telvelix.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.telvelix.model.dao.StoreDAO;
import com.telvelix.payment.common.Payable;
import com.telvelix.util.NumberUtil;

/**
 * An order (bill) with its items and payments. The amounts (total, tax, discounts, fees) are set
 * when the ticket is priced; what is paid and due follows from its transactions.
 */
@Entity
public class Ticket implements Payable {
	public static final String PROP_CREATE_DATE = "createDate"; //$NON-NLS-1$
	public static final String REF = "Ticket"; //$NON-NLS-1$

	/**
	 * No generator is declared, so the caller must assign the id before the ticket is saved.
	 */
	@Id
	private String id;
	private String uniqueId;
	private String globalId;
	private int version;
	private Date createDate;
	/**
	 * Both enums are stored by constant name, so renaming a TicketType or TicketStatus constant
	 * stops existing rows from loading.
	 */
	@Enumerated(EnumType.STRING)
	private TicketType ticketType;
	@Enumerated(EnumType.STRING)
	private TicketStatus ticketStatus;
	@ManyToOne
	private Customer customer;
	@ManyToOne
	private User owner;
	private String doctorId;
	private String referrerId;
	private String outletId;
	private Date otDate;
	/**
	 * The amounts are primitive doubles that start at zero; nothing in this class recomputes them
	 * from the items.
	 */
	private double totalAmount;
	private double taxAmount;
	private double discountAmount;
	private double ticketDiscountAmount;
	private double advanceAmount;
	private double labDoctorFee;
	private double referrerFeeOnNetSales;
	private double toleranceFactor;
	private double serviceCharge;
	private double deliveryCharge;
	private String orderTypeId;
	private boolean voided;
	private boolean accountProcessed;
	private boolean customerWillPickup;
	private String source;
	@ManyToOne
	private Project project;
	/**
	 * The due value while a settlement pays the ticket; unset, it is the due amount.
	 */
	@Transient
	private Double dueValue;
	private Date lastUpdateTime;
	/**
	 * With cascade ALL and orphanRemoval, saving the ticket saves its items, and an item taken out
	 * of this list is deleted. Because of mappedBy, each item's own ticket field holds the link,
	 * so an item added here must have its ticket set too. SUBSELECT fetches the items of every
	 * ticket loaded by one query in a single extra query.
	 */
	@OneToMany(mappedBy = "ticket", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	private List<TicketItem> ticketItems = new ArrayList<>();
	/**
	 * Cascade ALL saves new transactions along with the ticket. There is no orphanRemoval, so
	 * removing a transaction from the set does not delete its row.
	 */
	@OneToMany(mappedBy = "ticket", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	private Set<PosTransaction> transactions = new HashSet<>();
	/**
	 * One row per property name, with values limited to 2048 characters by the column.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@MapKeyColumn(name = "propertyName")
	@Column(name = "propertyValue", length = 2048)
	private Map<String, String> properties = new HashMap<>();

	/**
	 * Null when the ticket has no customer.
	 */
	public String getCustomerId() {
		return customer == null ? null : customer.getId();
	}

	/**
	 * What the ticket's transactions paid, less what was refunded; voided transactions count
	 * nothing.
	 */
	public double getPaidAmountAfterRefund() {
		// Refunds are subtracted as positive amounts, and rounding is applied once to the total.
		// For example, payments of 100 and 20 (voided) plus a refund of 30 give 100 - 30 = 70.
		double paid = 0;
		for (PosTransaction transaction : transactions) {
			if (!transaction.isVoided()) {
				paid += transaction instanceof RefundTransaction ? -transaction.getAmount() : transaction.getAmount();
			}
		}
		return NumberUtil.round(paid);
	}

	/**
	 * The total less what was paid; negative when more was paid than the total.
	 */
	public double getDueAmount() {
		// For example, a total of 150 with 70 paid leaves 80 due; with 160 paid it gives -10.
		return NumberUtil.round(totalAmount - getPaidAmountAfterRefund());
	}

	/**
	 * A payment of this ticket; the settlement binds it to the ticket when it saves it.
	 */
	@Override
	public PosTransaction createTransaction() {
		// A plain PosTransaction, not a subclass, stamped with StoreDAO.getServerTimestamp().
		PosTransaction transaction = new PosTransaction();
		transaction.setTransactionTime(StoreDAO.getServerTimestamp());
		return transaction;
	}

	@Override
	public String getEntityId() {
		return id;
	}

	@Override
	public double getDueValue() {
		// Once setDueValue has been called, this returns that fixed value whatever the
		// transactions say. For example, with 80 due, setDueValue(30) makes this 30 while
		// getDueAmount stays 80. The field is transient, so it is null again on a freshly loaded
		// ticket.
		return dueValue == null ? getDueAmount() : dueValue;
	}

	@Override
	public void setDueValue(double dueValue) {
		this.dueValue = dueValue;
	}

	public boolean isPaid() {
		// Uses getDueAmount, not getDueValue, so a due value set during settlement does not change
		// it. A zero or negative due counts as paid, so a ticket with a zero total and no
		// transactions is paid.
		return getDueAmount() <= 0;
	}

	/**
	 * Unit price times quantity of the items that are not voided, before any discount.
	 */
	public double getSubtotalAmountWithoutItemDiscount() {
		// Only the sum is rounded. For example, 2 x 50 plus 1 x 20 (voided) gives 100.
		return NumberUtil.round(ticketItems.stream().filter(item -> !item.isVoided()).mapToDouble(item -> item.getUnitPrice() * item.getQuantity()).sum());
	}

	public boolean hasAnyLabItem() {
		// Voided items count here too, unlike in the subtotal. The match is an exact,
		// case-sensitive comparison with the constant name, so a null product type never matches.
		return ticketItems.stream().anyMatch(item -> ProductType.match(item.getProductType(), ProductType.PATHOLOGY));
	}

	/**
	 * Whether the ticket came from the Menugreat online orders (source ONLINE_ORDER).
	 */
	public boolean isSourceOnline() {
		// Exact, case-sensitive match; a null source gives false.
		return "ONLINE_ORDER".equals(source); //$NON-NLS-1$
	}

	/**
	 * Whether the ticket came from a WooCommerce store (source WOOCOMMERCE).
	 */
	public boolean isSourceWoocomerce() {
		// Exact, case-sensitive match; a null source gives false.
		return "WOOCOMMERCE".equals(source); //$NON-NLS-1$
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getProperty(String key, String defaultValue) {
		// A name that is missing, or mapped to a null or empty value, gives defaultValue.
		return StringUtils.defaultIfEmpty(properties.get(key), defaultValue);
	}

	/**
	 * Replaces any value already stored under the same name.
	 */
	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getGlobalId() {
		return globalId;
	}

	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public TicketType getTicketType() {
		return ticketType;
	}

	public void setTicketType(TicketType ticketType) {
		this.ticketType = ticketType;
	}

	public TicketStatus getTicketStatus() {
		return ticketStatus;
	}

	public void setTicketStatus(TicketStatus ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getReferrerId() {
		return referrerId;
	}

	public void setReferrerId(String referrerId) {
		this.referrerId = referrerId;
	}

	public String getOutletId() {
		return outletId;
	}

	public void setOutletId(String outletId) {
		this.outletId = outletId;
	}

	public Date getOtDate() {
		return otDate;
	}

	public void setOtDate(Date otDate) {
		this.otDate = otDate;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	public double getTicketDiscountAmount() {
		return ticketDiscountAmount;
	}

	public void setTicketDiscountAmount(double ticketDiscountAmount) {
		this.ticketDiscountAmount = ticketDiscountAmount;
	}

	public double getAdvanceAmount() {
		return advanceAmount;
	}

	public void setAdvanceAmount(double advanceAmount) {
		this.advanceAmount = advanceAmount;
	}

	public double getLabDoctorFee() {
		return labDoctorFee;
	}

	public void setLabDoctorFee(double labDoctorFee) {
		this.labDoctorFee = labDoctorFee;
	}

	public double getReferrerFeeOnNetSales() {
		return referrerFeeOnNetSales;
	}

	public void setReferrerFeeOnNetSales(double referrerFeeOnNetSales) {
		this.referrerFeeOnNetSales = referrerFeeOnNetSales;
	}

	public double getToleranceFactor() {
		return toleranceFactor;
	}

	public void setToleranceFactor(double toleranceFactor) {
		this.toleranceFactor = toleranceFactor;
	}

	public double getServiceCharge() {
		return serviceCharge;
	}

	public void setServiceCharge(double serviceCharge) {
		this.serviceCharge = serviceCharge;
	}

	public double getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(double deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}

	public String getOrderTypeId() {
		return orderTypeId;
	}

	public void setOrderTypeId(String orderTypeId) {
		this.orderTypeId = orderTypeId;
	}

	public boolean isVoided() {
		return voided;
	}

	public void setVoided(boolean voided) {
		this.voided = voided;
	}

	public boolean isAccountProcessed() {
		return accountProcessed;
	}

	public void setAccountProcessed(boolean accountProcessed) {
		this.accountProcessed = accountProcessed;
	}

	public boolean isCustomerWillPickup() {
		return customerWillPickup;
	}

	public void setCustomerWillPickup(boolean customerWillPickup) {
		this.customerWillPickup = customerWillPickup;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Returns the live list. With orphanRemoval, Hibernate expects a managed ticket to keep the
	 * list instance it loaded, so change that list instead of passing a new one to setTicketItems.
	 */
	public List<TicketItem> getTicketItems() {
		return ticketItems;
	}

	public void setTicketItems(List<TicketItem> ticketItems) {
		this.ticketItems = ticketItems;
	}

	/**
	 * Returns the live set; a transaction added here is saved with the ticket through the cascade.
	 */
	public Set<PosTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(Set<PosTransaction> transactions) {
		this.transactions = transactions;
	}
}
