package com.telvelix.model;

/**
 * Kind of ticket: outdoor visit, in-patient, operation theatre, pharmacy or blood bank.
 */
public enum TicketType {
	/**
	 * Adding a constant anywhere but the end shifts ordinal() for every constant after it.
	 */
	OUTDOOR, IPD, OT, PHARMA, BLOOD_BANK, BLOOD_BANK_ISSUE
}
