/*
 * Saves bookings, doctor visits, nurse visits and prescriptions for one patient. It then checks
 * the history rows the history DAO builds from each: summary, note, doctor, create date and a JSON
 * properties blob. The find methods are checked for inclusive date bounds, newest-first order, the
 * nurse-visit skip flag, argument checks and soft delete. All event dates fall in March 2024
 * through day().
 */
package com.telvelix.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvelix.PosException;
import com.telvelix.model.BookingInfo;
import com.telvelix.model.Doctor;
import com.telvelix.model.DoctorVisit;
import com.telvelix.model.DoctorVisitDiagnosisItem;
import com.telvelix.model.DoctorVisitMedicineItem;
import com.telvelix.model.MenuItem;
import com.telvelix.model.NurseVisit;
import com.telvelix.model.Patient;
import com.telvelix.model.PatientAllergy;
import com.telvelix.model.PatientHistory;
import com.telvelix.model.PatientHistory.HistoryRefType;
import com.telvelix.model.Prescription;
import com.telvelix.model.PrescriptionItem;
import com.telvelix.model.ProductType;
import com.telvelix.model.Symptom;

public class PatientHistoryDAOTest {
	/**
	 * JUnit 4 builds a new instance for each test method, so each test saves its own doctor and
	 * patient. Patient queries then see only that test's histories.
	 */
	private final PatientHistoryDAO dao = PatientHistoryDAO.getInstance();
	private final GenericDAO db = GenericDAO.getInstance();
	private final Doctor doctor = doctor("Dr. Rahman");
	private final Patient patient = saved(patient());

	/**
	 * Returns the same object after saving it, so a save can be nested inside an expression.
	 */
	private <T> T saved(T obj) {
		db.save(obj);
		return obj;
	}

	/**
	 * Reads the row in its own session, which is closed before the object is returned.
	 */
	private <T> T reload(Class<T> type, String id) {
		try (Session session = db.createNewSession()) {
			return session.get(type, id);
		}
	}

	private Doctor doctor(String name) {
		Doctor doctor = new Doctor();
		doctor.setName(name);
		return saved(doctor);
	}

	/**
	 * GregorianCalendar months start at 0, so the birth date is 1 January 1990. Tests compare the
	 * age against the patient's own getApproxAge rather than a fixed value.
	 */
	private static Patient patient() {
		Patient patient = new Patient();
		patient.setName("Ann");
		patient.setDateOfBirth(new GregorianCalendar(1990, 0, 1).getTime());
		return patient;
	}

	/**
	 * Month index 2 is March, so day(4) is 4 March 2024 at midnight.
	 */
	private static Date day(int day) {
		return new GregorianCalendar(2024, 2, day).getTime();
	}

	/**
	 * Parses the stored properties text; it fails if the text is not a JSON object.
	 */
	private static JsonObject details(PatientHistory history) {
		return JsonParser.parseString(history.getProperties()).getAsJsonObject();
	}

	private static List<String> refTypes(List<PatientHistory> histories) {
		return histories.stream().map(PatientHistory::getHistoryRefType).collect(Collectors.toList());
	}

	/**
	 * The random id gives a ref id even to bookings that are never saved, such as the one
	 * committed only through the caller's session.
	 */
	private BookingInfo booking(int day) {
		BookingInfo booking = new BookingInfo();
		booking.setId(UUID.randomUUID().toString());
		booking.setCreatedDate(day(day));
		booking.setCustomer(patient);
		booking.setDoctor(doctor);
		return booking;
	}

	private DoctorVisit doctorVisit(int day) {
		DoctorVisit visit = new DoctorVisit();
		visit.setId(UUID.randomUUID().toString());
		visit.setCreatedDate(day(day));
		visit.setPatient(patient);
		visit.setDoctor(doctor);
		return visit;
	}

	private NurseVisit nurseVisit(int day) {
		NurseVisit visit = new NurseVisit();
		visit.setId(UUID.randomUUID().toString());
		visit.setCreatedDate(day(day));
		visit.setPatient(patient);
		return visit;
	}

	private Prescription prescription(int day, PrescriptionItem... items) {
		Prescription prescription = new Prescription();
		prescription.setId(UUID.randomUUID().toString());
		prescription.setCreatedDate(day(day));
		prescription.setPatient(patient);
		prescription.setDoctor(doctor);
		prescription.setItems(Arrays.asList(items));
		return prescription;
	}

	private static PatientAllergy allergy(String name, String severity) {
		PatientAllergy allergy = new PatientAllergy();
		allergy.setAllergyName(name);
		allergy.setSeverity(severity);
		return allergy;
	}

	@Test
	public void admissionHistoryKeepsBookingVitalsSymptomsAndAllergies() {
		Symptom fever = new Symptom();
		fever.setName("Fever");
		BookingInfo booking = booking(1);
		// The random id is cleared so that saving the booking assigns one, and the history is then
		// looked up by that id.
		booking.setId(null);
		booking.setPatientHeightInCm(165.0);
		booking.setPatientBpm(72);
		booking.setSymptoms(Arrays.asList(saved(fever)));
		// The history spells severity "SEVERE" as "Severe" and turns a null severity into
		// "Unknown".
		booking.setPatientAllergies(Arrays.asList(allergy("Penicillin", "SEVERE"), allergy("Dust", null)));
		booking.setNote("Admitted to ward 3");
		saved(booking);

		// The booking is reloaded from the database first, so the history is built from the stored
		// row.
		dao.saveAdmissionHistory(reload(BookingInfo.class, booking.getId()));

		PatientHistory history = dao.getPatientHistory(HistoryRefType.BOOKING_INFO, booking.getId());
		assertEquals(patient.getId(), history.getPatientId());
		assertEquals(doctor.getId(), history.getDoctorId());
		assertEquals("Admission info", history.getSummary());
		assertEquals("Admitted to ward 3", history.getNote());
		// The history's create date is the booking's created date, not the time the history was
		// saved.
		assertEquals(day(1).getTime(), history.getCreateDate().getTime());
		assertNotNull(history.getLastUpdateTime());
		JsonObject details = details(history);
		assertEquals("Dr. Rahman", details.get("doctorName").getAsString());
		JsonObject vital = details.getAsJsonObject("patientVital");
		assertEquals(patient.getApproxAge(), vital.get("approxAge").getAsString());
		assertEquals(165.0, vital.get("heightInCm").getAsDouble(), 0);
		assertEquals(72, vital.get("bpm").getAsInt());
		// Vitals that were never set, such as weight, are left out of the JSON.
		assertFalse(vital.has("weight"));
		assertEquals("[\"Fever\"]", details.get("problems").toString());
		assertEquals("[{\"name\":\"Penicillin\",\"severity\":\"Severe\"},{\"name\":\"Dust\",\"severity\":\"Unknown\"}]",
				details.get("allergies").toString());
	}

	@Test
	public void admissionHistoryInCallersSessionIsSavedWithItsTransaction() {
		BookingInfo booking = booking(1);
		try (Session session = dao.createNewSession()) {
			Transaction tx = session.beginTransaction();
			dao.saveAdmissionHistory(booking, session);
			session.flush();
			// After flushing but before commit, the lookup finds nothing. Once committed, the row
			// is visible.
			assertNull(dao.getPatientHistory(HistoryRefType.BOOKING_INFO, booking.getId()));
			tx.commit();
		}
		assertNotNull(dao.getPatientHistory(HistoryRefType.BOOKING_INFO, booking.getId()));
	}

	@Test
	public void doctorVisitHistoryIsAddedOnEverySave() {
		MenuItem napa = new MenuItem();
		napa.setName("Napa 500");
		DoctorVisitDiagnosisItem diagnosis = new DoctorVisitDiagnosisItem();
		diagnosis.setName("Viral fever");
		DoctorVisitMedicineItem medicine = new DoctorVisitMedicineItem();
		medicine.setMenuItem(saved(napa));
		medicine.setDose("1+0+1");
		medicine.setDuration("5 days");
		DoctorVisit visit = doctorVisit(2);
		visit.setProblems(Arrays.asList("Fever", "Headache"));
		visit.setDiagnosisItems(Arrays.asList(diagnosis));
		visit.setMedicineItems(Arrays.asList(medicine));
		visit.setInstructions(Arrays.asList("Drink water"));
		visit.setNotes("Review in a week");

		dao.saveDoctorVisitHistory(visit);
		// Saving the same visit twice gives two history rows with the same ref id, unlike
		// prescriptions, which are updated in place.
		dao.saveDoctorVisitHistory(visit);

		List<PatientHistory> histories = dao.findHistories(patient.getId(), day(2), day(2));
		assertEquals(2, histories.size());
		assertEquals(visit.getId(), histories.get(1).getRefId());
		assertEquals("Doctor visited", histories.get(0).getSummary());
		assertEquals("Review in a week", histories.get(0).getNote());
		JsonObject details = details(histories.get(0));
		assertEquals("[\"Fever\",\"Headache\"]", details.get("problems").toString());
		assertEquals("[{\"name\":\"Viral fever\"}]", details.get("diagnoses").toString());
		// A medicine's instruction joins its dose and duration with a comma: "1+0+1, 5 days".
		assertEquals("[{\"name\":\"Napa 500\",\"instruction\":\"1+0+1, 5 days\"}]", details.get("medications").toString());
		assertEquals("[\"Drink water\"]", details.get("instructions").toString());
	}

	@Test
	public void nurseVisitHistoryHasVitalsAndNoDoctor() {
		NurseVisit visit = saved(nurseVisit(3));
		visit.setPressureUp(120);
		visit.setPressureDown(80);
		visit.setTemparature(99.5);
		visit.setProblems(Arrays.asList("Cough"));

		dao.saveNurseVisitHistory(visit);

		PatientHistory history = dao.getPatientHistory(HistoryRefType.NURSE_VISIT, visit.getId());
		// A nurse visit has no doctor, so the doctor id is null and doctorName is absent from the
		// JSON.
		assertNull(history.getDoctorId());
		assertEquals("Nurse visited", history.getSummary());
		JsonObject details = details(history);
		assertFalse(details.has("doctorName"));
		// The vitals keep this key order. The visit's temparature value is written under the key
		// "temperature".
		assertEquals("{\"approxAge\":\"" + patient.getApproxAge() + "\",\"pressureUp\":120,\"pressureDown\":80,\"temperature\":99.5}",
				details.get("patientVital").toString());
		assertEquals("[\"Cough\"]", details.get("problems").toString());
	}

	@Test
	public void prescriptionHistoryIsRefilledOnResave() throws Exception {
		MenuItem napa = new MenuItem();
		napa.setName("Napa 500");
		PrescriptionItem cbc = new PrescriptionItem();
		cbc.setName("CBC");
		cbc.setProductType(ProductType.PATHOLOGY.name());
		PrescriptionItem medicine = new PrescriptionItem();
		medicine.setMenuItem(saved(napa));
		medicine.setProductType(ProductType.GOODS.name());
		medicine.setDose("0+0+1");
		medicine.setInstruction("after meal");
		Prescription prescription = prescription(4, cbc, medicine);
		prescription.setBpUp(130);
		prescription.setNotes("first");
		dao.savePrescriptionHistory(prescription);
		PatientHistory first = dao.getPatientHistory(HistoryRefType.PRESCRIPTION, prescription.getId());
		JsonObject details = details(first);
		// The PATHOLOGY item is listed by name under diagnoses; the GOODS item becomes a
		// medication built from its menu item and "dose, instruction".
		assertEquals("[{\"name\":\"CBC\"}]", details.get("diagnoses").toString());
		assertEquals("[{\"name\":\"Napa 500\",\"instruction\":\"0+0+1, after meal\"}]", details.get("medications").toString());

		// Sleeps so the second save gets a later last-update time than the first, which the final
		// assertion needs.
		Thread.sleep(5);
		prescription.setCreatedDate(day(5));
		prescription.setDoctor(doctor("Dr. Karim"));
		prescription.setBpUp(110);
		prescription.setNotes("edited");
		prescription.setItems(Arrays.asList());
		dao.savePrescriptionHistory(prescription);

		// Re-saving the prescription updates its one history row instead of adding another.
		assertEquals(1, dao.findHistories(patient.getId(), day(1), day(30)).size());
		PatientHistory second = dao.getPatientHistory(HistoryRefType.PRESCRIPTION, prescription.getId());
		assertEquals(first.getId(), second.getId());
		assertEquals("edited", second.getNote());
		assertEquals(110, details(second).getAsJsonObject("patientVital").get("pressureUp").getAsInt());
		// The edit updates the note and vitals but keeps the first save's create date and doctor.
		// The empty item list removes both the diagnoses and the medications keys.
		assertEquals(day(4).getTime(), second.getCreateDate().getTime());
		assertEquals(doctor.getId(), second.getDoctorId());
		assertEquals("Dr. Rahman", details(second).get("doctorName").getAsString());
		assertFalse(details(second).has("diagnoses") || details(second).has("medications"));
		assertTrue(second.getLastUpdateTime().after(first.getLastUpdateTime()));
	}

	@Test
	public void getPatientHistoryWithoutTypeOrRefIdFindsNothing() {
		// A null type or a blank ref id returns null.
		assertNull(dao.getPatientHistory(null, "x"));
		assertNull(dao.getPatientHistory(HistoryRefType.DOCTOR_VISIT, " "));
	}

	@Test
	public void findHistoriesTakesBothEndDatesNewestFirstAndCanSkipNurseVisits() {
		dao.saveAdmissionHistory(booking(1));
		dao.saveDoctorVisitHistory(doctorVisit(2));
		dao.saveNurseVisitHistory(nurseVisit(3));
		dao.savePrescriptionHistory(prescription(4));

		// Both end dates are inclusive: day 1 and day 3 are found, the day 4 prescription is not,
		// and the results run newest first. Passing true drops the nurse visit.
		assertEquals(Arrays.asList("NURSE_VISIT", "DOCTOR_VISIT", "BOOKING_INFO"), refTypes(dao.findHistories(patient.getId(), day(1), day(3))));
		assertEquals(Arrays.asList("DOCTOR_VISIT", "BOOKING_INFO"), refTypes(dao.findHistories(patient.getId(), day(1), day(3), true)));
		assertTrue(dao.findHistories("someone else", day(1), day(30)).isEmpty());
	}

	@Test
	public void findHistoriesNeedsPatientAndBothDates() {
		// Each missing argument raises a PosException with its own message. An empty patient id
		// counts as missing.
		assertFindFails("Patient ID is required", "", day(1), day(2));
		assertFindFails("Select from date", "p", null, day(2));
		assertFindFails("Select to date", "p", day(1), null);
	}

	/**
	 * Passes only when a PosException with exactly this message is thrown. Any other exception
	 * propagates, and no exception fails the test.
	 */
	private void assertFindFails(String message, String patientId, Date from, Date to) {
		try {
			dao.findHistories(patientId, from, to);
		} catch (PosException e) {
			assertEquals(message, e.getMessage());
			return;
		}
		throw new AssertionError("no PosException for " + message);
	}

	@Test
	public void findHistoriesByPatientIdGivesNewestOfEachKind() {
		dao.saveAdmissionHistory(booking(1));
		DoctorVisit latest = doctorVisit(6);
		dao.saveDoctorVisitHistory(doctorVisit(2));
		dao.saveDoctorVisitHistory(latest);
		dao.saveNurseVisitHistory(nurseVisit(3));

		List<PatientHistory> histories = dao.findHistoriesByPatientId(patient.getId());
		// Each kind appears once, newest first. The doctor visit shown is the day 6 one, not the
		// earlier day 2 visit.
		assertEquals(Arrays.asList("DOCTOR_VISIT", "NURSE_VISIT", "BOOKING_INFO"), refTypes(histories));
		assertEquals(latest.getId(), histories.get(0).getRefId());
		// A blank patient id gives an empty list rather than an exception.
		assertTrue(dao.findHistoriesByPatientId(" ").isEmpty());
	}

	@Test
	public void deleteOnlyFlagsTheHistory() {
		NurseVisit visit = nurseVisit(3);
		dao.saveNurseVisitHistory(visit);

		dao.delete(dao.getPatientHistory(HistoryRefType.NURSE_VISIT, visit.getId()));
		dao.delete(visit);

		// After both deletes, the history row is still found, with its deleted flag set to true.
		assertEquals(Boolean.TRUE, dao.getPatientHistory(HistoryRefType.NURSE_VISIT, visit.getId()).getDeleted());
	}
}
