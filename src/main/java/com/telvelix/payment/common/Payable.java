package com.telvelix.payment.common;

import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Project;

/**
 * Something money is settled against (a ticket, a purchase order). The due value is what is left to
 * pay; a settlement lowers it in memory as it pays.
 */
public interface Payable {

	/**
	 * A new, unsaved transaction of the kind this payable is paid with, stamped with the server's
	 * time.
	 */
	PosTransaction createTransaction();

	/**
	 * The payment type is set on the freshly created transaction before it is returned, so
	 * implementations only supply the no-argument form.
	 */
	default PosTransaction createTransaction(PaymentType paymentType) {
		PosTransaction transaction = createTransaction();
		transaction.setPaymentType(paymentType);
		return transaction;
	}

	String getEntityId();

	String getCustomerId();

	Project getProject();

	double getDueValue();

	void setDueValue(double dueValue);
}
