/*
 * Keeps, for each sequence id, the last number handed out. Two shared formatters turn a number and
 * a date into text parts.
 */
package com.telvelix.model;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The last number given out of one named sequence.
 */
@Entity
public class SequenceNumber {
	/**
	 * Pads to at least three digits, so 7 prints as "007", while 1234 keeps all four digits.
	 */
	public static final DecimalFormat threeDigitDecimalFormat = new DecimalFormat("000"); //$NON-NLS-1$
	public static final SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyMMdd"); //$NON-NLS-1$

	@Id
	private String id;
	private int lastNumber;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLastNumber() {
		return lastNumber;
	}

	public void setLastNumber(int lastNumber) {
		this.lastNumber = lastNumber;
	}
}
