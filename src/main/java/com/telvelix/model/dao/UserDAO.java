package com.telvelix.model.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import com.telvelix.model.CashDrawer;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;

/**
 * Users.
 */
public class UserDAO extends GenericDAO {
	private static UserDAO instance;

	public static UserDAO getInstance() {
		if (instance == null) {
			instance = new UserDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return User.class;
	}

	/**
	 * The user's current cash drawer with the cash it must hold: its begin cash plus the cash
	 * taken in (CREDIT), less the cash paid out (DEBIT, OUT), voided transactions left out. Null when
	 * the user has no drawer open.
	 */
	public CashDrawer getCashDrawerWithCashBalance(User user) {
		CashDrawer cashDrawer = user.getCurrentCashDrawer();
		if (cashDrawer == null) {
			return null;
		}
		try (Session session = createNewSession()) {
			// One row per transaction type: the type and the sum of the amounts of this drawer's
			// non-voided cash transactions.
			List<Object[]> sums = session.createCriteria(PosTransaction.class).add(Restrictions.eq("cashDrawerId", cashDrawer.getId())) //$NON-NLS-1$
					.add(Restrictions.eq("paymentType", PaymentType.CASH)).add(Restrictions.eq(PosTransaction.PROP_VOIDED, false)) //$NON-NLS-1$
					.setProjection(Projections.projectionList().add(Projections.groupProperty("transactionType")).add(Projections.sum(PosTransaction.PROP_AMOUNT))) //$NON-NLS-1$
					.list();
			double balance = cashDrawer.getBeginCash();
			for (Object[] sum : sums) {
				double amount = ((Number) sum[1]).doubleValue();
				// Only CREDIT adds, and every other type subtracts. For example, begin cash 100.0
				// with CREDIT 80.0 and OUT 30.0 gives 150.0.
				balance += TransactionType.CREDIT.name().equals(sum[0]) ? amount : -amount;
			}
			// The balance is stored on the returned drawer object, and the payout check reads it
			// from there.
			cashDrawer.setDrawerAccountable(balance);
			return cashDrawer;
		}
	}
}
