/*
 * JPA entity for one chart-of-accounts type, tying a name to its group by the group's id string
 * rather than by a relation.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A type of account in the chart of accounts, within a type group.
 */
@Entity
public class COAAccountType {
	/**
	 * Property names for queries by id or by group; each must match its field's name.
	 */
	public static final String PROP_ID = "id"; //$NON-NLS-1$
	public static final String PROP_COA_ACCOUNT_TYPE_GROUP_ID = "coaAccountTypeGroupId"; //$NON-NLS-1$

	@Id
	private String id;
	private String name;
	private String coaAccountTypeGroupId;

	public COAAccountType() {
	}

	/**
	 * Makes a type with no group; coaAccountTypeGroupId stays null until set.
	 */
	public COAAccountType(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCoaAccountTypeGroupId() {
		return coaAccountTypeGroupId;
	}

	public void setCoaAccountTypeGroupId(String coaAccountTypeGroupId) {
		this.coaAccountTypeGroupId = coaAccountTypeGroupId;
	}
}
