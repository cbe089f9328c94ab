package com.telvelix.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A downloaded online order: the order's id at its source, the source (an MqttSender name) and
 * the order's JSON as the source sent it.
 */
@Entity
public class OnlineOrder {
	/**
	 * These strings must equal the field names they look up.
	 */
	public static final String PROP_TICKET_ID = "ticketId"; //$NON-NLS-1$
	public static final String PROP_SOURCE = "source"; //$NON-NLS-1$

	/**
	 * The id alone is the key, so two sources sending the same order id would share one row.
	 */
	@Id
	private String id;
	private String ticketId;
	private String source;
	/**
	 * Lob, so the JSON is kept whole as the source sent it.
	 */
	@Lob
	private String ticketJson;
	private Date lastUpdateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTicketJson() {
		return ticketJson;
	}

	public void setTicketJson(String ticketJson) {
		this.ticketJson = ticketJson;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
