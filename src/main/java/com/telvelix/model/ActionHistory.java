/*
 * Persists one user action as a JPA entity keyed by a string id the caller sets. The PROP_
 * constants name the properties used to query by action name and time.
 */
package com.telvelix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * One line of the journal of what users did: the action, its description, when and by whom.
 */
@Entity
public class ActionHistory {
	/**
	 * These strings must match the field names; renaming a field without changing its constant
	 * breaks the queries that use it.
	 */
	public static final String PROP_ACTION_NAME = "actionName"; //$NON-NLS-1$
	public static final String PROP_ACTION_TIME = "actionTime"; //$NON-NLS-1$

	@Id
	private String id;
	private String actionName;
	/**
	 * A length of 4000 makes the column wider than the provider default, so long descriptions fit.
	 */
	@Column(length = 4000)
	private String description;
	private Date actionTime;
	/**
	 * Kept as a plain id rather than a relation, so loading an entry does not load the user.
	 */
	private String performerId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getActionTime() {
		return actionTime;
	}

	public void setActionTime(Date actionTime) {
		this.actionTime = actionTime;
	}

	public String getPerformerId() {
		return performerId;
	}

	public void setPerformerId(String performerId) {
		this.performerId = performerId;
	}
}
