/*
 * JPA entity for one account, holding a unique account code, its type's id and a map of extra
 * string properties. putDefaultCoa writes one flag into that map, and toString shows the code and
 * the name.
 */
package com.telvelix.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One account of the chart of accounts, found by its account code.
 */
@Entity
public class ChartOfAccounts {
	public static final String PROP_ID = "id"; //$NON-NLS-1$
	public static final String PROP_ACCOUNT_CODE = "accountCode"; //$NON-NLS-1$
	public static final String PROP_COA_ACCOUNT_TYPE_ID = "coaAccountTypeId"; //$NON-NLS-1$

	@Id
	private String id;
	/**
	 * Unique constraint: two accounts cannot share a code, so saving a duplicate fails in the
	 * database.
	 */
	@Column(unique = true)
	private String accountCode;
	private String name;
	private String coaAccountTypeId;
	/**
	 * Properties are kept as name and value rows in their own table; SUBSELECT loads those of many
	 * accounts in one extra query instead of one query per account.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@MapKeyColumn(name = "propertyName")
	@Column(name = "propertyValue")
	private Map<String, String> properties = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCoaAccountTypeId() {
		return coaAccountTypeId;
	}

	public void setCoaAccountTypeId(String coaAccountTypeId) {
		this.coaAccountTypeId = coaAccountTypeId;
	}

	/**
	 * Marks the account as one of the default chart of accounts.
	 */
	public void putDefaultCoa(boolean defaultCoa) {
		// Stored as the text "true" or "false" under the key defaultCoa, replacing any earlier
		// value.
		properties.put("defaultCoa", String.valueOf(defaultCoa)); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		// For example, code 1010 and name Cash give "1010 Cash"; a null part prints as "null".
		return accountCode + " " + name; //$NON-NLS-1$
	}
}
