/*
 * Mapped superclass: each entity extending it gets these fields as columns, and Serializable
 * allows Java serialization of instances. Patient, doctor and referenced record are plain String
 * ids, not mapped associations, so loading a row loads none of them.
 */
package com.telvelix.model.base;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

/**
 * The stored columns of a patient history row. The details that vary by kind (vitals, problems, medications...)
 * live as JSON in properties, written by PatientHistory's put methods.
 */
@MappedSuperclass
public abstract class BasePatientHistory implements Serializable {
	public static final String PROP_CREATE_DATE = "createDate"; //$NON-NLS-1$
	public static final String PROP_HISTORY_REF_TYPE = "historyRefType"; //$NON-NLS-1$
	public static final String PROP_PATIENT_ID = "patientId"; //$NON-NLS-1$
	public static final String PROP_REF_ID = "refId"; //$NON-NLS-1$

	/**
	 * AssignedIdListener gives a new row a random UUID when this id is still null at persist.
	 */
	@Id
	private String id;
	private Date createDate;
	private String historyRefType;
	private String refId;
	private String patientId;
	private String doctorId;
	private String summary;
	/**
	 * note and properties are large objects, so their text is not bound by a plain string column's
	 * length.
	 */
	@Lob
	private String note;
	@Lob
	private String properties;
	/**
	 * Null and false both count as not deleted in GenericDAO's deleted filter; only true hides the
	 * row from findAll.
	 */
	private Boolean deleted;
	/**
	 * GenericDAO.updateTime sets this through its setter unless the entity's updateLastUpdateTime
	 * flag reads false.
	 */
	private Date lastUpdateTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date createDate) { this.createDate = createDate; }
	public String getHistoryRefType() { return historyRefType; }
	public void setHistoryRefType(String historyRefType) { this.historyRefType = historyRefType; }
	public String getRefId() { return refId; }
	public void setRefId(String refId) { this.refId = refId; }
	public String getPatientId() { return patientId; }
	public void setPatientId(String patientId) { this.patientId = patientId; }
	public String getDoctorId() { return doctorId; }
	public void setDoctorId(String doctorId) { this.doctorId = doctorId; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getProperties() { return properties; }
	public void setProperties(String properties) { this.properties = properties; }
	public Boolean getDeleted() { return deleted; }
	public void setDeleted(Boolean deleted) { this.deleted = deleted; }
	public Date getLastUpdateTime() { return lastUpdateTime; }
	public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
