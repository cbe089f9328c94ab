package com.telvelix.report;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.telvelix.model.ProductType;
import com.telvelix.model.TicketItem;

public class LabTestReportUtil {
	/**
	 * Puts what a lab result report says of the ticket's lab tests: their names as the report title and their
	 * sample ids.
	 */
	public static void populateReportParameter(Map<String, Object> map, List<TicketItem> ticketItems) {
		// Only pathology items count; with none, both parameters are empty strings.
		List<TicketItem> labTests = ticketItems.stream().filter(item -> ProductType.match(item.getProductType(), ProductType.PATHOLOGY)).collect(Collectors.toList());
		map.put("reportTitle", labTests.stream().map(TicketItem::getName).collect(Collectors.joining(", "))); //$NON-NLS-1$ //$NON-NLS-2$
		// Blank sample ids are skipped, so they leave no stray ", ".
		map.put("sampleIds", labTests.stream().map(TicketItem::getLabTestId).filter(StringUtils::isNotBlank).collect(Collectors.joining(", "))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
