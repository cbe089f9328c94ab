package com.telvelix.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import com.telvelix.model.Outlet;
import com.telvelix.model.ext.PaperSize;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Loads the report templates (/reports/NAME.jrxml, compiled when asked for) and builds the parameters and
 * HTML snippets that several reports share.
 */
public class ReportUtil {
	/**
	 * Templates are read from the classpath under this folder.
	 */
	private static final String TEMPLATE_FOLDER = "/reports/"; //$NON-NLS-1$
	/**
	 * Names whose layout is that of another template, and the template that serves them.
	 */
	private static final Map<String, String> SHARED_TEMPLATES = Map.of( //
			"pharmacy_receipt", "lab-test-report", //$NON-NLS-1$ //$NON-NLS-2$
			"ipd_invoice_receipt", "lab-test-report", //$NON-NLS-1$ //$NON-NLS-2$
			"pharmacy_receipt_A5", "lab-test-report_A5", //$NON-NLS-1$ //$NON-NLS-2$
			"ipd_invoice_receipt_A5", "lab-test-report_A5", //$NON-NLS-1$ //$NON-NLS-2$
			"patient-outdoorTicket-invoice_A5", "lab-test-report_A5"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Compiled templates by name and page header and footer heights: each is compiled once.
	 */
	private static final Map<String, JasperReport> compiledReports = new ConcurrentHashMap<>();

	public static JasperReport getReport(String name) throws JRException {
		// Cached under the bare name; margin variants use "name/header/footer" keys, so the two
		// never collide.
		JasperReport report = compiledReports.get(name);
		if (report == null) {
			report = JasperCompileManager.compileReport(loadDesign(name));
			compiledReports.put(name, report);
		}
		return report;
	}

	/**
	 * The report with its page header and page footer bands as high as the given margins (in pixels, 1/72 inch),
	 * so that every page keeps that room free for the heading and footing printed on the outlet's pad paper.
	 */
	public static JasperReport adjustReportHeaderAndFooter(String name, int footerMargin, int headerMargin) throws JRException {
		// The footer margin comes before the header margin in the parameters, but the key lists
		// the header first: header 72 and footer 36 give "invoice/72/36".
		String key = name + "/" + headerMargin + "/" + footerMargin; //$NON-NLS-1$ //$NON-NLS-2$
		JasperReport report = compiledReports.get(key);
		if (report == null) {
			JasperDesign design = loadDesign(name);
			design.setPageHeader(blankBand(headerMargin));
			design.setPageFooter(blankBand(footerMargin));
			report = JasperCompileManager.compileReport(design);
			compiledReports.put(key, report);
		}
		return report;
	}

	private static JRDesignBand blankBand(int height) {
		JRDesignBand band = new JRDesignBand();
		// A negative margin becomes a zero-height band.
		band.setHeight(Math.max(0, height));
		return band;
	}

	private static JasperDesign loadDesign(String name) throws JRException {
		// "pharmacy_receipt" loads /reports/lab-test-report.jrxml; names not listed load their own
		// file.
		String path = TEMPLATE_FOLDER + SHARED_TEMPLATES.getOrDefault(name, name) + ".jrxml"; //$NON-NLS-1$
		try (InputStream in = ReportUtil.class.getResourceAsStream(path)) {
			// getResourceAsStream gives null for a missing resource rather than throwing.
			if (in == null) {
				throw new JRException("Report template not found: " + path); //$NON-NLS-1$
			}
			return JRXmlLoader.load(in);
		} catch (IOException e) {
			// Only closing the stream throws IOException here; wrapping it leaves callers only
			// JRException to handle.
			throw new JRException(e);
		}
	}

	/**
	 * Puts the outlet's lines of the report header, which the Medlogics templates print below the store name:
	 * headerLine2 the address, headerLine3 the phone number.
	 */
	public static void populateMedlogicsProperties(Map<String, Object> map, Outlet outlet, PaperSize paperSize, boolean isOutdoor) {
		map.put("headerLine2", Stream.of(outlet.getAddressLine1(), outlet.getAddressLine2(), outlet.getStreet(), outlet.getZipCode()) //$NON-NLS-1$
				.filter(StringUtils::isNotBlank).collect(Collectors.joining(", "))); //$NON-NLS-1$
		// A blank phone number is put as null.
		map.put("headerLine3", StringUtils.trimToNull(outlet.getTelephone())); //$NON-NLS-1$
	}

	public static String reportLabelWithBoldTag(String label) {
		return "<b>" + label + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The text in a span, highlighted in red when asked.
	 */
	public static String createSpan(String text, boolean highlight) {
		return (highlight ? "<span style='color: #d00000;'>" : "<span>") + text + "</span>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
