/*
 * Stores one nurse visit: its date, the patient it belongs to, the readings taken, a list of
 * problems and free notes. Readings are boxed, so a value that was not taken stays null rather
 * than zero. getPatientId reads through the patient link and tolerates a missing patient.
 */
package com.telvelix.model;

import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;

/**
 * A nurse's round at a patient: the vitals taken and the problems noted.
 */
@Entity
public class NurseVisit {
	@Id
	private String id;
	private Date createdDate;
	/**
	 * Many visits can point at one patient, and this relation is the only patient link the visit
	 * holds, so the id is derived from it.
	 */
	@ManyToOne
	private Patient patient;
	private Double patientHeightInCm;
	private Double patientWeight;
	private Integer pressureUp;
	private Integer pressureDown;
	private Double temparature;
	private Integer heartBitPerMinute;
	/**
	 * Loaded together with the visit and kept in list order through an index column, so reordering
	 * the list changes the stored order.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> problems;
	/**
	 * Lob lets the notes grow past an ordinary string column's length.
	 */
	@Lob
	private String notes;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Date getCreatedDate() { return createdDate; }
	public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
	public Patient getPatient() { return patient; }
	public void setPatient(Patient patient) { this.patient = patient; }
	/**
	 * Null when no patient is set.
	 */
	public String getPatientId() { return patient == null ? null : patient.getId(); }
	public Double getPatientHeightInCm() { return patientHeightInCm; }
	public void setPatientHeightInCm(Double patientHeightInCm) { this.patientHeightInCm = patientHeightInCm; }
	public Double getPatientWeight() { return patientWeight; }
	public void setPatientWeight(Double patientWeight) { this.patientWeight = patientWeight; }
	public Integer getPressureUp() { return pressureUp; }
	public void setPressureUp(Integer pressureUp) { this.pressureUp = pressureUp; }
	public Integer getPressureDown() { return pressureDown; }
	public void setPressureDown(Integer pressureDown) { this.pressureDown = pressureDown; }
	public Double getTemparature() { return temparature; }
	public void setTemparature(Double temparature) { this.temparature = temparature; }
	public Integer getHeartBitPerMinute() { return heartBitPerMinute; }
	public void setHeartBitPerMinute(Integer heartBitPerMinute) { this.heartBitPerMinute = heartBitPerMinute; }
	public List<String> getProblems() { return problems; }
	/**
	 * Keeps the list passed in, not a copy, so later changes the caller makes to it show in this
	 * visit.
	 */
	public void setProblems(List<String> problems) { this.problems = problems; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
}
