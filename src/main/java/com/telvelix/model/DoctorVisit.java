/*
 * JPA entity for one doctor visit, linking a Patient and a Doctor. It owns four ordered lists:
 * problem texts, diagnosis items, medicine items and instructions, each kept in its own collection
 * table and loaded eagerly with the visit. The id and doctor-name helpers read through the
 * relations and return null when the patient or doctor is unset.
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
 * A doctor's visit to a patient: the problems found, diagnoses, medicines and instructions given.
 */
@Entity
public class DoctorVisit {
	@Id
	private String id;
	private Date createdDate;
	/**
	 * Links a Patient row, whereas BookingInfo links a Customer.
	 */
	@ManyToOne
	private Patient patient;
	@ManyToOne
	private Doctor doctor;
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> problems;
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<DoctorVisitDiagnosisItem> diagnosisItems;
	/**
	 * Each medicine item is embedded in this visit and refers to a MenuItem, so a medicine is a
	 * menu item.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<DoctorVisitMedicineItem> medicineItems;
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> instructions;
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
	/**
	 * Returns null rather than failing when no doctor is set.
	 */
	public String getDoctorName() { return doctor == null ? null : doctor.getName(); }
	public List<String> getProblems() { return problems; }
	public void setProblems(List<String> problems) { this.problems = problems; }
	public List<DoctorVisitDiagnosisItem> getDiagnosisItems() { return diagnosisItems; }
	public void setDiagnosisItems(List<DoctorVisitDiagnosisItem> diagnosisItems) { this.diagnosisItems = diagnosisItems; }
	public List<DoctorVisitMedicineItem> getMedicineItems() { return medicineItems; }
	public void setMedicineItems(List<DoctorVisitMedicineItem> medicineItems) { this.medicineItems = medicineItems; }
	public List<String> getInstructions() { return instructions; }
	public void setInstructions(List<String> instructions) { this.instructions = instructions; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
}
