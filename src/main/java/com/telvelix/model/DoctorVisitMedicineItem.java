/*
 * Embedded value for one prescribed medicine: a MenuItem reference plus dose, instruction and
 * duration strings. getInstructionDisplay passes these, with the item's display name, to
 * PrescriptionItem.instructionDisplay, which formats them.
 */
package com.telvelix.model;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * A medicine given at a doctor visit, with its dose, instruction and duration.
 */
@Embeddable
public class DoctorVisitMedicineItem {
	@ManyToOne
	private MenuItem menuItem;
	private String dose;
	private String instruction;
	private String duration;

	public MenuItem getMenuItem() { return menuItem; }
	public void setMenuItem(MenuItem menuItem) { this.menuItem = menuItem; }
	public String getDose() { return dose; }
	public void setDose(String dose) { this.dose = dose; }
	public String getInstruction() { return instruction; }
	public void setInstruction(String instruction) { this.instruction = instruction; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	/**
	 * Returns an empty string when no menu item is set.
	 */
	public String getItemNameAsString() {
		return menuItem == null ? "" : menuItem.getDisplayName(); //$NON-NLS-1$
	}

	/**
	 * withName and html go through unchanged; all the formatting happens in
	 * PrescriptionItem.instructionDisplay.
	 */
	public String getInstructionDisplay(boolean withName, boolean html) {
		return PrescriptionItem.instructionDisplay(getItemNameAsString(), dose, instruction, duration, withName, html);
	}
}
