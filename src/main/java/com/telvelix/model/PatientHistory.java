package com.telvelix.model;

import java.util.List;

import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvelix.model.base.BasePatientHistory;

/**
 * One entry of a patient's history, made from a booking, doctor visit, nurse visit or prescription. The put
 * methods keep their details as JSON in the properties column; putting null removes a detail.
 */
@Entity
public class PatientHistory extends BasePatientHistory {
	private static final Gson GSON = new Gson();

	/**
	 * What a history's ref id points at.
	 */
	public enum HistoryRefType {
		BOOKING_INFO, DOCTOR_VISIT, NURSE_VISIT, PRESCRIPTION
	}

	/**
	 * These keys name the details in the stored JSON; renaming one leaves rows written earlier
	 * under the old key.
	 */
	public void putDoctorName(String doctorName) {
		put("doctorName", doctorName); //$NON-NLS-1$
	}

	public void putPatientVital(PatientVital patientVital) {
		put("patientVital", patientVital); //$NON-NLS-1$
	}

	/**
	 * Null removes the key; an empty list is kept as an empty JSON array.
	 */
	public void putProblems(List<String> problems) {
		put("problems", problems); //$NON-NLS-1$
	}

	public void putAllergies(List<PatientAllergy> allergies) {
		put("allergies", allergies); //$NON-NLS-1$
	}

	public void putPatientDiagnoses(List<PatientDiagnosis> diagnoses) {
		put("diagnoses", diagnoses); //$NON-NLS-1$
	}

	public void putPatientMedications(List<PatientMedication> medications) {
		put("medications", medications); //$NON-NLS-1$
	}

	public void putInstructions(List<String> instructions) {
		put("instructions", instructions); //$NON-NLS-1$
	}

	private void put(String key, Object value) {
		// Each call re-reads the whole properties text, so other details survive. Stored text that
		// is not a JSON object makes getAsJsonObject throw.
		JsonObject json = StringUtils.isBlank(getProperties()) ? new JsonObject() : JsonParser.parseString(getProperties()).getAsJsonObject();
		if (value == null) {
			json.remove(key);
		}
		else {
			// add replaces any earlier value under the key.
			json.add(key, GSON.toJsonTree(value));
		}
		setProperties(json.toString());
	}

	/**
	 * The patient's age and measurements when the entry was made; missing ones are left out.
	 */
	public class PatientVital {
		private final String approxAge;
		private final Double heightInCm;
		private final Double weight;
		private final Integer pressureUp;
		private final Integer pressureDown;
		private final Double temperature;
		private final Integer bpm;

		public PatientVital(String approxAge, Double heightInCm, Double weight, Integer pressureUp, Integer pressureDown, Double temperature,
				Integer bpm) {
			this.approxAge = approxAge;
			this.heightInCm = heightInCm;
			this.weight = weight;
			this.pressureUp = pressureUp;
			this.pressureDown = pressureDown;
			this.temperature = temperature;
			this.bpm = bpm;
		}
	}

	/**
	 * Inside this class the name means this nested class, not com.telvelix.model.PatientAllergy,
	 * so putAllergies writes the keys name and severity.
	 */
	public class PatientAllergy {
		private final String name;
		private final String severity;

		public PatientAllergy(String name, String severity) {
			this.name = name;
			this.severity = severity;
		}
	}

	public class PatientDiagnosis {
		private final String name;

		public PatientDiagnosis(String name) {
			this.name = name;
		}
	}

	public class PatientMedication {
		private final String name;
		private final String instruction;

		public PatientMedication(String name, String instruction) {
			this.name = name;
			this.instruction = instruction;
		}
	}
}
