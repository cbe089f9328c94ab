package com.telvelix.model;

import javax.persistence.Entity;

import com.telvelix.model.base.BaseTicketItem;

/**
 * One line of a ticket.
 */
@Entity
public class TicketItem extends BaseTicketItem {
	public static final String PROP_LAB_TEST_ID = "labTestId"; //$NON-NLS-1$
}
