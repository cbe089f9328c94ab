package com.telvelix.model.dao;

import java.util.Date;

import org.hibernate.Session;

import com.telvelix.model.BalanceSubType;
import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.BankAccount;
import com.telvelix.model.InventoryVendor;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PayoutRecepient;
import com.telvelix.model.PayoutSubReason;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.PurchaseRefundTransaction;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;

/**
 * Balance update transactions. A balance is the sum of the amounts of the rows with its account
 * number: positive amounts add to it, negative ones take from it.
 */
public class BalanceUpdateTransactionDAO extends GenericDAO {
	private static BalanceUpdateTransactionDAO instance;

	/**
	 * One shared instance, created on the first call.
	 */
	public static BalanceUpdateTransactionDAO getInstance() {
		if (instance == null) {
			instance = new BalanceUpdateTransactionDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return BalanceUpdateTransaction.class;
	}

	/**
	 * A cash row of the accounts manager's balance for a transaction, saved in the session; a null
	 * event time is the server's time. The transaction keeps the project and the row's id.
	 */
	public BalanceUpdateTransaction populateAccountsManagerTransaction(Date eventTime, User accountsManager, double amount, String note, String projectId,
			Session session, BalanceSubType subType, PosTransaction transaction) {
		BalanceUpdateTransaction balanceUpdateTransaction = new BalanceUpdateTransaction();
		balanceUpdateTransaction.setEventTime(eventTime == null ? StoreDAO.getServerTimestamp() : eventTime);
		// With no accounts manager, the row's account number is null and it belongs to no balance.
		balanceUpdateTransaction.setAccountNumber(accountsManager == null ? null : accountsManager.getId());
		balanceUpdateTransaction.setAmount(amount);
		balanceUpdateTransaction.setDescription(note);
		balanceUpdateTransaction.setPaymentType(PaymentType.CASH);
		// The subtype is stored as the enum's name, or null when none is given.
		balanceUpdateTransaction.setTransactionSubType(subType == null ? null : subType.name());
		balanceUpdateTransaction.setRecepientId(transaction.getRecepientId());
		// The row's id is read only after this save, because AssignedIdListener sets it on
		// persist.
		save(balanceUpdateTransaction, session);

		// The project goes on the transaction, not on the balance row.
		transaction.setProjectId(projectId);
		transaction.addProperty("balanceUpdateTransId", balanceUpdateTransaction.getId()); //$NON-NLS-1$
		return balanceUpdateTransaction;
	}

	/**
	 * An expense paid from the accounts manager's balance, recorded by the given transaction, which
	 * gets what the expense is for; a revert gives the amount back to the balance instead.
	 */
	public BalanceUpdateTransaction saveAccountsManagerExpensesTransaction(Date eventTime, User accountsManager, String batchNo, String projectId,
			PayoutRecepient recepient, PayoutReason reason, PayoutSubReason subReason, double amount, String note, InventoryVendor vendor, Session session,
			boolean revert, PosTransaction transaction) {
		transaction.setBatchNo(batchNo);
		transaction.setRecepient(recepient);
		transaction.setReason(reason);
		transaction.setSubReason(subReason);
		transaction.setVendor(vendor);
		transaction.setAccountManager(accountsManager);
		// The sign of the incoming amount is ignored. An expense of 50 or -50 is saved as -50 from
		// the balance, and a revert of either is saved as +50.
		return populateAccountsManagerTransaction(eventTime, accountsManager, revert ? Math.abs(amount) : -Math.abs(amount), note, projectId, session,
				revert ? BalanceSubType.EXPENSE_REVERT : null, transaction);
	}

	/**
	 * A row of the bank account's balance for a transaction, saved in the session: money out for an
	 * OUT or DEBIT transaction other than a vendor's refund, money in otherwise. The description is
	 * the note, or the custom payment's reference when the note is blank.
	 */
	public BalanceUpdateTransaction saveBankAccountTransaction(BankAccount bankAccount, PaymentType paymentType, PosTransaction transaction, double amount,
			String note, Session session, String customPaymentRefJson) {
		// A PurchaseRefundTransaction is always money in, even when its type is OUT or DEBIT.
		boolean moneyOut = !(transaction instanceof PurchaseRefundTransaction) && (TransactionType.OUT.name().equals(transaction.getTransactionType())
				|| TransactionType.DEBIT.name().equals(transaction.getTransactionType()));
		BalanceUpdateTransaction balanceUpdateTransaction = new BalanceUpdateTransaction();
		// Uses the transaction's own time, or the server's time when it has none.
		balanceUpdateTransaction.setEventTime(transaction.getTransactionTime() == null ? StoreDAO.getServerTimestamp() : transaction.getTransactionTime());
		// bankAccount must not be null, since its id is read here.
		balanceUpdateTransaction.setAccountNumber(bankAccount.getId());
		// For example, an OUT transaction of 200 is saved as -200, while a CREDIT of -200 is saved
		// as +200.
		balanceUpdateTransaction.setAmount(moneyOut ? -Math.abs(amount) : Math.abs(amount));
		balanceUpdateTransaction.setPaymentType(paymentType);
		// A null or empty note falls back to the custom payment reference, which may itself be
		// null. A note of only spaces is kept as it is.
		balanceUpdateTransaction.setDescription(note == null || note.isEmpty() ? customPaymentRefJson : note);
		save(balanceUpdateTransaction, session);
		return balanceUpdateTransaction;
	}
}
