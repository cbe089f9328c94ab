/*
 * Holds one outlet's address and its receipt settings. A paired set serves ordinary receipts and
 * pharmacy receipts: header and footer margins, whether the print header, store logo and pad image
 * show, and a paper size. Four more flags switch lab-test grouping by category, pathology room
 * number, invoice sample id and category totals. Every member is a plain getter or setter except
 * isDeleted, which folds an unset flag into false.
 */
package com.telvelix.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import com.telvelix.model.ext.PaperSize;

/**
 * An outlet (branch) of the shop, with its address and its receipt settings (margins in pixels,
 * which parts receipts show).
 */
@Entity
public class Outlet {
	@Id
	private String id;
	private String name;
	private String addressLine1;
	private String addressLine2;
	private String street;
	private String zipCode;
	private String telephone;
	/**
	 * The only nullable flag here, since the other flags are primitives that are never null.
	 */
	private Boolean deleted;
	/**
	 * Primitive ints default to 0, so a new outlet has no header or footer margin until one is
	 * set.
	 */
	private int receiptReportHeaderMargin;
	private int receiptReportFooterMargin;
	/**
	 * Kept apart from the two margins above so that pharmacy receipts can be spaced differently
	 * from ordinary ones.
	 */
	private int pharmacyReceiptHeaderMargin;
	private int pharmacyReceiptFooterMargin;
	/**
	 * Primitive flags default to false, so a new outlet shows none of these receipt parts until
	 * they are switched on.
	 */
	private boolean showReceiptPrintHeader;
	private boolean showPharmacyReceiptPrintHeader;
	private boolean showGroupLabTestByCategory;
	private boolean showPathologyTestRoomNo;
	private boolean showInvoiceSampleId;
	private boolean showCategoryTotal;
	private boolean showPadImageInReceipt;
	private boolean showPadImageInPharmacy;
	private boolean showPrintReceiptStoreLogo;
	private boolean showPharmacyReceiptStoreLogo;
	/**
	 * A plain id string rather than a relation, so no image is loaded with the outlet; whoever
	 * needs the image must look it up.
	 */
	private String previewPharmacyImageId;
	/**
	 * Stored as the constant's name: renaming a PaperSize constant leaves stored rows unreadable,
	 * while reordering the constants does not matter.
	 */
	@Enumerated(EnumType.STRING)
	private PaperSize receiptPaperSize;
	/**
	 * Set independently of the receipt paper size, and null until chosen.
	 */
	@Enumerated(EnumType.STRING)
	private PaperSize pharmacyReceiptPaperSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * Null-safe: a row whose deleted column is null reads as not deleted, the same as false.
	 */
	public boolean isDeleted() {
		return Boolean.TRUE.equals(deleted);
	}

	/**
	 * Takes a Boolean so that null can be stored; isDeleted still reports false for it.
	 */
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * In pixels, and 0 when never set.
	 */
	public int getReceiptReportHeaderMargin() {
		return receiptReportHeaderMargin;
	}

	public void setReceiptReportHeaderMargin(int receiptReportHeaderMargin) {
		this.receiptReportHeaderMargin = receiptReportHeaderMargin;
	}

	public int getReceiptReportFooterMargin() {
		return receiptReportFooterMargin;
	}

	public void setReceiptReportFooterMargin(int receiptReportFooterMargin) {
		this.receiptReportFooterMargin = receiptReportFooterMargin;
	}

	public int getPharmacyReceiptHeaderMargin() {
		return pharmacyReceiptHeaderMargin;
	}

	public void setPharmacyReceiptHeaderMargin(int pharmacyReceiptHeaderMargin) {
		this.pharmacyReceiptHeaderMargin = pharmacyReceiptHeaderMargin;
	}

	public int getPharmacyReceiptFooterMargin() {
		return pharmacyReceiptFooterMargin;
	}

	public void setPharmacyReceiptFooterMargin(int pharmacyReceiptFooterMargin) {
		this.pharmacyReceiptFooterMargin = pharmacyReceiptFooterMargin;
	}

	public boolean isShowReceiptPrintHeader() {
		return showReceiptPrintHeader;
	}

	public void setShowReceiptPrintHeader(boolean showReceiptPrintHeader) {
		this.showReceiptPrintHeader = showReceiptPrintHeader;
	}

	public boolean isShowPharmacyReceiptPrintHeader() {
		return showPharmacyReceiptPrintHeader;
	}

	public void setShowPharmacyReceiptPrintHeader(boolean showPharmacyReceiptPrintHeader) {
		this.showPharmacyReceiptPrintHeader = showPharmacyReceiptPrintHeader;
	}

	public boolean isShowGroupLabTestByCategory() {
		return showGroupLabTestByCategory;
	}

	public void setShowGroupLabTestByCategory(boolean showGroupLabTestByCategory) {
		this.showGroupLabTestByCategory = showGroupLabTestByCategory;
	}

	public boolean isShowPathologyTestRoomNo() {
		return showPathologyTestRoomNo;
	}

	public void setShowPathologyTestRoomNo(boolean showPathologyTestRoomNo) {
		this.showPathologyTestRoomNo = showPathologyTestRoomNo;
	}

	public boolean isShowInvoiceSampleId() {
		return showInvoiceSampleId;
	}

	public void setShowInvoiceSampleId(boolean showInvoiceSampleId) {
		this.showInvoiceSampleId = showInvoiceSampleId;
	}

	public boolean isShowCategoryTotal() {
		return showCategoryTotal;
	}

	public void setShowCategoryTotal(boolean showCategoryTotal) {
		this.showCategoryTotal = showCategoryTotal;
	}

	/**
	 * False unless switched on, in which case receipts carry the pad image; the pharmacy receipt
	 * has its own flag below.
	 */
	public boolean isShowPadImageInReceipt() {
		return showPadImageInReceipt;
	}

	public void setShowPadImageInReceipt(boolean showPadImageInReceipt) {
		this.showPadImageInReceipt = showPadImageInReceipt;
	}

	public boolean isShowPadImageInPharmacy() {
		return showPadImageInPharmacy;
	}

	public void setShowPadImageInPharmacy(boolean showPadImageInPharmacy) {
		this.showPadImageInPharmacy = showPadImageInPharmacy;
	}

	public boolean isShowPrintReceiptStoreLogo() {
		return showPrintReceiptStoreLogo;
	}

	public void setShowPrintReceiptStoreLogo(boolean showPrintReceiptStoreLogo) {
		this.showPrintReceiptStoreLogo = showPrintReceiptStoreLogo;
	}

	public boolean isShowPharmacyReceiptStoreLogo() {
		return showPharmacyReceiptStoreLogo;
	}

	public void setShowPharmacyReceiptStoreLogo(boolean showPharmacyReceiptStoreLogo) {
		this.showPharmacyReceiptStoreLogo = showPharmacyReceiptStoreLogo;
	}

	public String getPreviewPharmacyImageId() {
		return previewPharmacyImageId;
	}

	public void setPreviewPharmacyImageId(String previewPharmacyImageId) {
		this.previewPharmacyImageId = previewPharmacyImageId;
	}

	/**
	 * Returns null when no size was chosen, so callers need their own default.
	 */
	public PaperSize getReceiptPaperSize() {
		return receiptPaperSize;
	}

	public void setReceiptPaperSize(PaperSize receiptPaperSize) {
		this.receiptPaperSize = receiptPaperSize;
	}

	/**
	 * Null when unset, independent of the receipt paper size above.
	 */
	public PaperSize getPharmacyReceiptPaperSize() {
		return pharmacyReceiptPaperSize;
	}

	public void setPharmacyReceiptPaperSize(PaperSize pharmacyReceiptPaperSize) {
		this.pharmacyReceiptPaperSize = pharmacyReceiptPaperSize;
	}
}
