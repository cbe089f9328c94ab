/*
 * JPA entity for one patient booking, linking a Customer and a Doctor through many-to-one
 * relations. It stores the vitals recorded at the booking and ordered symptom and allergy lists
 * that load eagerly with it. The id and name helpers read through those links and return null when
 * the link is unset.
 */
package com.telvelix.model;

import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;

/**
 * A patient's booking (admission) with a doctor, with the vitals, symptoms and allergies taken at it.
 */
@Entity
public class BookingInfo {
	@Id
	private String id;
	private Date createdDate;
	/**
	 * The patient is a Customer row; the helpers below take its id from that row.
	 */
	@ManyToOne
	private Customer customer;
	@ManyToOne
	private Doctor doctor;
	/**
	 * Boxed types, so a vital that was never measured stays null instead of reading as 0.
	 */
	private Double patientHeightInCm;
	private Double patientWeight;
	private Integer patientPressureUp;
	private Integer patientPressureDown;
	private Double patientTemperature;
	private Integer patientBpm;
	@ManyToMany(fetch = FetchType.EAGER)
	@OrderColumn
	private List<Symptom> symptoms;
	/**
	 * Allergies are embedded values owned by this booking and kept in its own collection table,
	 * also eager and ordered.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<PatientAllergy> patientAllergies;
	@Lob
	private String note;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Date getCreatedDate() { return createdDate; }
	public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
	public Customer getCustomer() { return customer; }
	public void setCustomer(Customer customer) { this.customer = customer; }
	/**
	 * Reads the id through the relation and returns null when no customer is set, rather than
	 * failing.
	 */
	public String getCustomerId() { return customer == null ? null : customer.getId(); }
	public Doctor getDoctor() { return doctor; }
	public void setDoctor(Doctor doctor) { this.doctor = doctor; }
	public String getDoctorId() { return doctor == null ? null : doctor.getId(); }
	public String getDoctorName() { return doctor == null ? null : doctor.getName(); }
	public Double getPatientHeightInCm() { return patientHeightInCm; }
	public void setPatientHeightInCm(Double patientHeightInCm) { this.patientHeightInCm = patientHeightInCm; }
	public Double getPatientWeight() { return patientWeight; }
	public void setPatientWeight(Double patientWeight) { this.patientWeight = patientWeight; }
	public Integer getPatientPressureUp() { return patientPressureUp; }
	public void setPatientPressureUp(Integer patientPressureUp) { this.patientPressureUp = patientPressureUp; }
	public Integer getPatientPressureDown() { return patientPressureDown; }
	public void setPatientPressureDown(Integer patientPressureDown) { this.patientPressureDown = patientPressureDown; }
	public Double getPatientTemperature() { return patientTemperature; }
	public void setPatientTemperature(Double patientTemperature) { this.patientTemperature = patientTemperature; }
	public Integer getPatientBpm() { return patientBpm; }
	public void setPatientBpm(Integer patientBpm) { this.patientBpm = patientBpm; }
	public List<Symptom> getSymptoms() { return symptoms; }
	public void setSymptoms(List<Symptom> symptoms) { this.symptoms = symptoms; }
	public List<PatientAllergy> getPatientAllergies() { return patientAllergies; }
	public void setPatientAllergies(List<PatientAllergy> patientAllergies) { this.patientAllergies = patientAllergies; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
}
