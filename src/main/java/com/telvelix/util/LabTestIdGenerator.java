/*
 * Generates lab test ids from today's date and a three-digit daily sequence number. The leading
 * two-digit year is replaced by a year count: 24 or below becomes 1, and 25 becomes 2. New
 * sequence numbers are drawn until no ticket item already uses the id.
 */
package com.telvelix.util;

import com.telvelix.model.SequenceNumber;
import com.telvelix.model.dao.GenericDAO;
import com.telvelix.model.dao.SequenceNumberDAO;
import com.telvelix.model.dao.TicketItemDAO;

import java.util.Date;

import org.hibernate.Session;

public class LabTestIdGenerator {
	public static String generateLabTestId() {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			String formatedDate = SequenceNumber.yearMonthDayFormat.format(new Date());
			// split off the two-digit year from the rest of the date
			String[] parts = formatedDate.split("(?<=^.{2})", 2);
			int year = Integer.parseInt(parts[0]);
			
			if (year < 24) {
				year = 1;
			} else {
				year = year - 23;
			}
				
			String date = year + parts[1];
			// The sequence is keyed by the shortened date string, so numbering restarts for each
			// new date value.
			String labTestId = date + SequenceNumber.threeDigitDecimalFormat.format(SequenceNumberDAO.getInstance().getNextSequenceNumber("LAB_TEST_SEQUENCE_NUMBER", date));
			// Each collision draws the next number. The session is used only for these lookups.
			while (true) {
				if (TicketItemDAO.getInstance().findByLabTest(labTestId, session) != null) {
					labTestId = date + SequenceNumber.threeDigitDecimalFormat.format(SequenceNumberDAO.getInstance().getNextSequenceNumber("LAB_TEST_SEQUENCE_NUMBER", date));
				} else {
					break;
				}
			}
			return labTestId;
		}
	}
}
