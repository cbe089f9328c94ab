/*
 * JPA entity for a customer or patient, holding contact details, gender, blood group text and a
 * date-only birth date. getApproxAge derives the age through DateUtil.
 */
package com.telvelix.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.telvelix.model.util.DateUtil;

/**
 * A customer; in the clinic a patient, or a referrer.
 */
@Entity
public class Customer {
	@Id
	private String id;
	private String name;
	private String mobileNo;
	private String patientGender;
	/**
	 * Kept as text; BloodGroupType.fromNameString turns a name back into the enum and returns null
	 * for text that names no group.
	 */
	private String bloodGroup;
	/**
	 * DATE keeps only the day and drops the time of day.
	 */
	@Temporal(TemporalType.DATE)
	private Date dateOfBirth;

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

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getPatientGender() {
		return patientGender;
	}

	public void setPatientGender(String patientGender) {
		this.patientGender = patientGender;
	}

	public String getBloodGroup() {
		return bloodGroup;
	}

	public void setBloodGroup(String bloodGroup) {
		this.bloodGroup = bloodGroup;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * The age from the date of birth, as DateUtil.calculateAge gives it; null without a date of birth.
	 */
	public String getApproxAge() {
		return dateOfBirth == null ? null : DateUtil.calculateAge(dateOfBirth);
	}
}
