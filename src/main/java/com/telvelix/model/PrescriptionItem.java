package com.telvelix.model;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.StringUtils;

/**
 * A line of a prescription: a pathology test (product type PATHOLOGY, known by its name) or a medicine (a menu
 * item with dose, instruction and duration).
 */
@Embeddable
public class PrescriptionItem {
	private String name;
	/**
	 * Holds a ProductType name; compare it with ProductType.match.
	 */
	private String productType;
	@ManyToOne
	private MenuItem menuItem;
	private String dose;
	private String instruction;
	private String duration;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getProductType() { return productType; }
	public void setProductType(String productType) { this.productType = productType; }
	public MenuItem getMenuItem() { return menuItem; }
	public void setMenuItem(MenuItem menuItem) { this.menuItem = menuItem; }
	public String getDose() { return dose; }
	public void setDose(String dose) { this.dose = dose; }
	public String getInstruction() { return instruction; }
	public void setInstruction(String instruction) { this.instruction = instruction; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	public String getInstructionDisplay(boolean withName, boolean html) {
		return instructionDisplay(menuItem == null ? name : menuItem.getDisplayName(), dose, instruction, duration, withName, html);
	}

	/**
	 * Dose, instruction and duration in that order, blank ones left out, after the item name when withName is
	 * set; separated by commas, or by line breaks for html.
	 */
	static String instructionDisplay(String itemName, String dose, String instruction, String duration, boolean withName, boolean html) {
		// For example "Tab A", "1+0+1", a blank instruction and "7 days" with withName give "Tab
		// A, 1+0+1, 7 days"; all blank gives an empty string.
		return Stream.of(withName ? itemName : null, dose, instruction, duration).filter(StringUtils::isNotBlank)
				.collect(Collectors.joining(html ? "<br>" : ", ")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
