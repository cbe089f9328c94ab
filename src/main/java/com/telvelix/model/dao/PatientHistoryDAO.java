/*
 * Turns booking admissions, doctor visits, nurse visits and prescriptions into PatientHistory
 * records, each keyed by a reference type and the source record's id, and reads them back per
 * patient. The save, update and saveOrUpdate overrides call updateTime before delegating to the
 * base DAO, and delete only flags a PatientHistory as deleted instead of removing it. Prescription
 * histories are looked up by type and id first, so saving the same prescription again rewrites its
 * existing record. Each call to the admission, doctor-visit and nurse-visit methods builds a new
 * record instead. The read methods open their own session and close it before returning.
 */
package com.telvelix.model.dao;

import com.telvelix.PosException;
import com.telvelix.model.BookingInfo;
import com.telvelix.model.Customer;
import com.telvelix.model.DoctorVisit;
import com.telvelix.model.DoctorVisitDiagnosisItem;
import com.telvelix.model.DoctorVisitMedicineItem;
import com.telvelix.model.NurseVisit;
import com.telvelix.model.Patient;
import com.telvelix.model.PatientAllergy;
import com.telvelix.model.PatientHistory;
import com.telvelix.model.PatientHistory.HistoryRefType;
import com.telvelix.model.Prescription;
import com.telvelix.model.PrescriptionItem;
import com.telvelix.model.ProductType;
import com.telvelix.model.Severity;
import com.telvelix.model.Symptom;
import com.telvelix.model.base.BasePatientHistory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class PatientHistoryDAO extends BasePatientHistoryDAO {
	
	/**
	 * Calls updateTime before the base save; update and saveOrUpdate below follow the same
	 * pattern.
	 */
	protected Serializable save(Object obj, org.hibernate.Session s) {
		updateTime(obj);
		return super.save(obj, s);
	}
	
	protected void update(Object obj, org.hibernate.Session s) {
		updateTime(obj);
		super.update(obj, s);
	}
	
	protected void saveOrUpdate(Object obj, org.hibernate.Session s) {
		updateTime(obj);
		super.saveOrUpdate(obj, s);
	}
	
	@Override
	protected void delete(Object obj, org.hibernate.Session s) {
		// Soft delete: a PatientHistory is marked deleted and updated in place, and any other
		// object type is ignored. The call goes to super.update directly, so this class's
		// updateTime stamp is not applied.
		if (obj instanceof PatientHistory) {
			PatientHistory patientHistory = (PatientHistory) obj;
			patientHistory.setDeleted(Boolean.TRUE);
			super.update(patientHistory, s);
		}
	}
	
	/**
	 * Returns the history for one source record, or null when the type is null or refId is blank.
	 * setMaxResults(1) keeps uniqueResult to a single row even if several match, and rows flagged
	 * deleted are not filtered out.
	 */
	public PatientHistory getPatientHistory(HistoryRefType historyRefType, String refId) {
		if (historyRefType == null || StringUtils.isBlank(refId))
			return null;
		
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(PatientHistory.class);
			criteria.add(Restrictions.eq(PatientHistory.PROP_HISTORY_REF_TYPE, historyRefType.name()));
			criteria.add(Restrictions.eq(PatientHistory.PROP_REF_ID, refId));
			criteria.setMaxResults(1);
			return (PatientHistory) criteria.uniqueResult();
		}
	}
	
	public void saveAdmissionHistory(BookingInfo booking) {
		saveAdmissionHistory(booking, null);
	}
	
	/**
	 * With a null session the record is saved through the DAO's own save(Object). Otherwise it is
	 * saved in the caller's session, so it becomes part of the caller's unit of work.
	 */
	public void saveAdmissionHistory(BookingInfo booking, Session session) {
		PatientHistory history = new PatientHistory();
		history.setCreateDate(booking.getCreatedDate());
		history.setRefId(booking.getId());
		history.setHistoryRefType(HistoryRefType.BOOKING_INFO.name());
		history.setPatientId(booking.getCustomerId());
		history.setDoctorId(booking.getDoctorId());
		history.putDoctorName(booking.getDoctorName());
		history.setSummary("Admission info");
		
		// The booking must carry a customer, because its approximate age goes into the vital
		// snapshot alongside the booking's own measurements.
		Customer patient = booking.getCustomer();
		history.putPatientVital(history.new PatientVital(patient.getApproxAge(),
				booking.getPatientHeightInCm(), booking.getPatientWeight(),
				booking.getPatientPressureUp(), booking.getPatientPressureDown(),
				booking.getPatientTemperature(), booking.getPatientBpm()));
		
		// Problems and allergies are put only when their lists are non-empty, so empty or null
		// lists leave those entries unset.
		List<Symptom> symptoms = booking.getSymptoms();
		if (symptoms != null && !symptoms.isEmpty()) {
			history.putProblems(symptoms.stream().map(t -> t.getName()).collect(Collectors.toList()));
		}
		
		List<PatientAllergy> patientAllergies = booking.getPatientAllergies();
		if (patientAllergies != null && !patientAllergies.isEmpty()) {
			// Severity.fromString maps the stored severity text to its enum, so the history keeps
			// the display string rather than the raw value.
			history.putAllergies(patientAllergies.stream()
					.map(t -> history.new PatientAllergy(t.getAllergyName(), Severity.fromString(t.getSeverity()).getDisplayString()))
					.collect(Collectors.toList()));
		}
		
		history.setNote(booking.getNote());
		if (session == null) {
			save(history);
		}
		else {
			save(history, session);
		}
	}
	
	/**
	 * Unlike the admission and nurse variants, this method has no session overload and always
	 * saves through save(Object).
	 */
	public void saveDoctorVisitHistory(DoctorVisit doctorVisit) {
		PatientHistory history = new PatientHistory();
		history.setCreateDate(doctorVisit.getCreatedDate());
		history.setRefId(doctorVisit.getId());
		history.setHistoryRefType(HistoryRefType.DOCTOR_VISIT.name());
		history.setPatientId(doctorVisit.getPatientId());
		history.setDoctorId(doctorVisit.getDoctorId());
		history.putDoctorName(doctorVisit.getDoctorName());
		history.setSummary("Doctor visited");
		
		history.putDoctorName(doctorVisit.getDoctorName());
		history.putProblems(doctorVisit.getProblems());
		List<DoctorVisitDiagnosisItem> diagnosisItems = doctorVisit.getDiagnosisItems();
		if (diagnosisItems != null && !diagnosisItems.isEmpty()) {
			history.putPatientDiagnoses(diagnosisItems.stream().map(t -> history.new PatientDiagnosis(t.getName())).collect(Collectors.toList()));
		}
		List<DoctorVisitMedicineItem> medicineItems = doctorVisit.getMedicineItems();
		if (medicineItems != null && !medicineItems.isEmpty()) {
			// Each medicine is kept as its name plus the instruction text, with
			// getInstructionDisplay called with both flags false.
			history.putPatientMedications(medicineItems.stream()
				.map(t -> history.new PatientMedication(t.getItemNameAsString(), t.getInstructionDisplay(false, false)))
				.collect(Collectors.toList()));
		}
		List<String> instructions = doctorVisit.getInstructions();
		if (instructions != null && !instructions.isEmpty()) {
			history.putInstructions(instructions);
		}
		history.setNote(doctorVisit.getNotes());
		
		save(history);
	}
	
	
	public void saveNurseVisitHistory(NurseVisit nurseVisit) {
		saveNurseVisitHistory(nurseVisit, null);
	}
	
	public void saveNurseVisitHistory(NurseVisit nurseVisit, Session session) {
		PatientHistory history = new PatientHistory();
		history.setCreateDate(nurseVisit.getCreatedDate());
		history.setRefId(nurseVisit.getId());
		history.setHistoryRefType(HistoryRefType.NURSE_VISIT.name());
		history.setPatientId(nurseVisit.getPatientId());
		// Nurse histories carry no doctor. The patient's approximate age comes from
		// nurseVisit.getPatient(), so the visit must have a patient.
		history.setSummary("Nurse visited");
		
		Patient patient = nurseVisit.getPatient();
		
		history.putPatientVital(history.new PatientVital(patient.getApproxAge(),
				nurseVisit.getPatientHeightInCm(), nurseVisit.getPatientWeight(),
				nurseVisit.getPressureUp(), nurseVisit.getPressureDown(),
				nurseVisit.getTemparature(), nurseVisit.getHeartBitPerMinute()));
		
		history.putProblems(nurseVisit.getProblems());
		history.setNote(nurseVisit.getNotes());
		
		if (session == null) {
			save(history);
		}
		else {
			save(history, session);
		}
	}
	
	/**
	 * Upserts the single history for a prescription. An existing PRESCRIPTION record with the same
	 * id is reused, so re-saving an edited prescription overwrites it rather than duplicating it.
	 * The AtomicReference lets the lambdas below read the history, because a local that is
	 * reassigned in the if block would not be effectively final.
	 */
	public void savePrescriptionHistory(Prescription prescription) {
		AtomicReference<PatientHistory> historyAtomic = new AtomicReference<>(getPatientHistory(HistoryRefType.PRESCRIPTION, prescription.getId()));
		if (historyAtomic.get() == null) {
			PatientHistory history = new PatientHistory();
			history.setCreateDate(prescription.getCreatedDate());
			history.setRefId(prescription.getId());
			history.setDoctorId(prescription.getDoctorId());
			history.putDoctorName(prescription.getDoctorName());
			history.setHistoryRefType(HistoryRefType.PRESCRIPTION.name());
			history.setSummary("Prescription");
			
			historyAtomic.set(history);
		}
		
		// Patient, vitals, problems, diagnoses, medications and note are rewritten on every call,
		// while creation date, ref id, doctor and summary are set only for a new record.
		historyAtomic.get().setPatientId(prescription.getPatientId());
		
		Customer patient = prescription.getPatient();
		historyAtomic.get().putPatientVital(historyAtomic.get().new PatientVital(patient.getApproxAge(),
				prescription.getHeightInCM(), prescription.getWeightInKG(),
				prescription.getBpUp(), prescription.getBpDown(),
				prescription.getTemparature(), prescription.getBpm()));
		
		historyAtomic.get().putProblems(prescription.getProblems());
		// Items whose product type is PATHOLOGY become diagnoses and the rest become medications.
		// partitioningBy yields both keys even when one side is empty: three medicines and no
		// tests give true→[] and false→[three items].
		Map<Boolean, List<PrescriptionItem>> partitioned = prescription.getItems().stream()
			.collect(Collectors.partitioningBy(t -> ProductType.PATHOLOGY.name().equals(t.getProductType())));
		
		List<PrescriptionItem> diagnosisItems = partitioned.get(true);
		List<PrescriptionItem> medicineItems = partitioned.get(false);
		if (diagnosisItems != null && !diagnosisItems.isEmpty()) {
			historyAtomic.get().putPatientDiagnoses(diagnosisItems.stream().map(t -> historyAtomic.get().new PatientDiagnosis(t.getName())).collect(Collectors.toList()));
		}
		else {
			// Putting null clears diagnoses left from an earlier save when the prescription no
			// longer has pathology items; medications are cleared the same way below.
			historyAtomic.get().putPatientDiagnoses(null);
		}
		
		if (medicineItems != null && !medicineItems.isEmpty()) {
			historyAtomic.get().putPatientMedications(medicineItems.stream()
					.map(t -> historyAtomic.get().new PatientMedication(t.getMenuItem().getDisplayName(), t.getInstructionDisplay(false, false)))
					.collect(Collectors.toList()));
		}
		else {
			historyAtomic.get().putPatientMedications(null);
		}
		
		historyAtomic.get().setNote(prescription.getNotes());
		
		// A non-blank id means the record came from the lookup and is updated; a new record has no
		// id yet and is saved.
		if (StringUtils.isNotBlank(historyAtomic.get().getId())) {
			update(historyAtomic.get());
		}
		else {
			save(historyAtomic.get());
		}
	}
	
	public List<PatientHistory> findHistories(String patientId, Date fromDate, Date toDate) {
		return findHistories(patientId, fromDate, toDate, false);
	}
	
	/**
	 * Each of the three arguments is required, and a missing one raises a PosException with a
	 * user-facing message. The date range is inclusive at both ends, and results come back newest
	 * first. skipNurseVisits excludes NURSE_VISIT records.
	 */
	public List<PatientHistory> findHistories(String patientId, Date fromDate, Date toDate, boolean skipNurseVisits) {
		if (StringUtils.isBlank(patientId)) {
			throw new PosException("Patient ID is required");
		}
		if (fromDate == null) {
			throw new PosException("Select from date");
		}
		if (toDate == null) {
			throw new PosException("Select to date");
		}
		
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(PatientHistory.class);
			criteria.add(Restrictions.eq(PatientHistory.PROP_PATIENT_ID, patientId));
			criteria.add(Restrictions.between(PatientHistory.PROP_CREATE_DATE, fromDate, toDate));
			if (skipNurseVisits) {
				criteria.add(Restrictions.ne(PatientHistory.PROP_HISTORY_REF_TYPE, HistoryRefType.NURSE_VISIT.name()));
			}
			criteria.addOrder(Order.desc(PatientHistory.PROP_CREATE_DATE));
			
			return criteria.list();
		}
	}
	
	/**
	 * Returns at most one history per reference type, the latest by create date. For example, a
	 * patient with five doctor visits and one prescription yields two entries. The list is then
	 * sorted newest first across types, and a blank id gives an empty list.
	 */
	public List<PatientHistory> findHistoriesByPatientId(String patientId) {
		List<PatientHistory> list = new ArrayList<>();
		
		if (StringUtils.isBlank(patientId))
			return list;
		
		try (Session session = createNewSession()) {
			// All per-type lookups share one session instead of opening one each.
			for (HistoryRefType historyRefType : HistoryRefType.values()) {
				PatientHistory patientHistory = getPatientHistory(session, patientId, historyRefType);
				if (patientHistory != null) {
					list.add(patientHistory);
				}
			}
		}
		
		if (!list.isEmpty()) {
			list.sort(Comparator.comparing(BasePatientHistory::getCreateDate).reversed());
		}
		return list;
	}

	/**
	 * Ordering by create date descending before the one-row limit makes the single row returned
	 * the latest of that type for the patient.
	 */
	private PatientHistory getPatientHistory(Session session, String patientId, HistoryRefType refType) {
		Criteria criteria = session.createCriteria(PatientHistory.class);
		criteria.add(Restrictions.eq(PatientHistory.PROP_PATIENT_ID, patientId));
		criteria.add(Restrictions.eq(PatientHistory.PROP_HISTORY_REF_TYPE, refType.name()));
		criteria.setMaxResults(1);
		criteria.addOrder(Order.desc(PatientHistory.PROP_CREATE_DATE));
		return (PatientHistory) criteria.uniqueResult();
	}
}
