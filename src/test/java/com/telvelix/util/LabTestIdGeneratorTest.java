/*
 * Lab test ids are a date prefix followed by a three-digit daily counter, and the generator skips
 * any number that a stored ticket item already holds.
 */
package com.telvelix.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.dao.TicketDAO;

public class LabTestIdGeneratorTest {

	@Test
	public void dailySequenceSkipsIdsThatItemsHold() {
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		// The prefix is the two-digit year minus 23, followed by month and day. For example,
		// yyMMdd 250314 gives 25 - 23 = 2 followed by 0314, so the prefix is 20314 and the first
		// id is 20314001.
		String prefix = (Integer.parseInt(today.substring(0, 2)) - 23) + today.substring(2);
		assertEquals(prefix + "001", LabTestIdGenerator.generateLabTestId());

		Ticket ticket = new Ticket();
		TicketItem item = new TicketItem();
		item.setLabTestId(prefix + "002");
		item.setTicket(ticket);
		ticket.getTicketItems().add(item);
		TicketDAO.getInstance().save(ticket);

		// 002 is held by the saved item, so the next id jumps from 001 to 003.
		assertEquals(prefix + "003", LabTestIdGenerator.generateLabTestId());
	}
}
