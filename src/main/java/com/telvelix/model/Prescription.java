/*
 * Stores one doctor's prescription for one patient as a persistence entity: vital signs, an
 * ordered list of problem texts, ordered prescription lines embedded in the same record, and
 * free-text notes. Patient and doctor are many-to-one references. getPatientId, getDoctorId and
 * getDoctorName read through those references and return null when one is unset, so callers can
 * show an unlinked prescription without their own null check.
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
 * A doctor's prescription for a patient: vitals, problems, and items (pathology tests and medicines).
 */
@Entity
public class Prescription {
	/**
	 * No generator is declared, so the caller must assign the id before the prescription is saved.
	 */
	@Id
	private String id;
	private Date createdDate;
	@ManyToOne
	private Patient patient;
	@ManyToOne
	private Doctor doctor;
	/**
	 * The vitals are boxed types, so a reading that was never taken stays null instead of showing
	 * as zero.
	 */
	private Double heightInCM;
	private Double weightInKG;
	private Integer bpUp;
	private Integer bpDown;
	private Double temparature;
	private Integer bpm;
	/**
	 * The order column stores each problem's list position, so problems load back in the order
	 * they were saved; EAGER loads them together with the prescription.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> problems;
	/**
	 * Lines are embeddables with no id of their own, stored in a collection table and indexed by
	 * position, so a line exists only inside its prescription.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<PrescriptionItem> items;
	/**
	 * As a large object, the notes are not held to the normal string column length.
	 */
	@Lob
	private String notes;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Date getCreatedDate() { return createdDate; }
	public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
	public Patient getPatient() { return patient; }
	public void setPatient(Patient patient) { this.patient = patient; }
	public String getPatientId() { return patient == null ? null : patient.getId(); }
	public Doctor getDoctor() { return doctor; }
	public void setDoctor(Doctor doctor) { this.doctor = doctor; }
	public String getDoctorId() { return doctor == null ? null : doctor.getId(); }
	public String getDoctorName() { return doctor == null ? null : doctor.getName(); }
	public Double getHeightInCM() { return heightInCM; }
	public void setHeightInCM(Double heightInCM) { this.heightInCM = heightInCM; }
	public Double getWeightInKG() { return weightInKG; }
	public void setWeightInKG(Double weightInKG) { this.weightInKG = weightInKG; }
	public Integer getBpUp() { return bpUp; }
	public void setBpUp(Integer bpUp) { this.bpUp = bpUp; }
	public Integer getBpDown() { return bpDown; }
	public void setBpDown(Integer bpDown) { this.bpDown = bpDown; }
	public Double getTemparature() { return temparature; }
	public void setTemparature(Double temparature) { this.temparature = temparature; }
	public Integer getBpm() { return bpm; }
	public void setBpm(Integer bpm) { this.bpm = bpm; }
	/**
	 * Returns the field itself, so changes to the returned list change this prescription.
	 */
	public List<String> getProblems() { return problems; }
	public void setProblems(List<String> problems) { this.problems = problems; }
	public List<PrescriptionItem> getItems() { return items; }
	public void setItems(List<PrescriptionItem> items) { this.items = items; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
}
