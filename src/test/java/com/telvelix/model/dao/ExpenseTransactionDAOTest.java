/*
 * Tests ExpenseTransactionDAO: saving expenses paid by an accounts manager or by the store, the
 * sign given to created transactions, paged listing with cash totals, and lookup by ids. The class
 * setup saves one outlet and a store that has it as default outlet, and expenses are expected to
 * carry that outlet. The shared users, project, reason, sub-reason and recipient hold only ids and
 * go into every save. Each save runs in its own committed session through inTransaction. Tests
 * share one database, so each uses its own batch number (B1, B2, L1, I1), which keeps
 * batch-filtered lists and totals free of other tests' rows.
 */
package com.telvelix.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.ExpenseTransaction;
import com.telvelix.model.Outlet;
import com.telvelix.model.Pagination;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PayoutReason;
import com.telvelix.model.PayoutRecepient;
import com.telvelix.model.PayoutSubReason;
import com.telvelix.model.Project;
import com.telvelix.model.Restaurant;
import com.telvelix.model.TransactionType;
import com.telvelix.model.User;

public class ExpenseTransactionDAOTest {
	private static final ExpenseTransactionDAO dao = ExpenseTransactionDAO.getInstance();
	private static final Restaurant store = new Restaurant();
	private static final User cashier = user("cashier");
	private static final User manager = user("manager");
	private static final PayoutReason reason = new PayoutReason();
	private static final PayoutRecepient recepient = new PayoutRecepient();
	private static final PayoutSubReason subReason = new PayoutSubReason();
	private static final Project project = new Project();

	@BeforeClass
	public static void shop() {
		reason.setId("rent");
		recepient.setId("landlord");
		subReason.setId("shop");
		project.setId("branch");
		Outlet outlet = new Outlet();
		outlet.setId("outlet-1");
		GenericDAO.getInstance().save(outlet);
		store.setDefaultOutletId("outlet-1");
		RestaurantDAO.getInstance().save(store);
	}

	private static User user(String id) {
		User user = new User();
		user.setId(id);
		return user;
	}

	/**
	 * Derives every id from the memo number, for example M1 gives balance-M1 and image-M1, so
	 * assertions can tell which balance update an expense was linked to; the object is never saved
	 * here.
	 */
	private static BalanceUpdateTransaction balance(String memoNo) {
		BalanceUpdateTransaction transaction = new BalanceUpdateTransaction();
		transaction.setId("balance-" + memoNo);
		transaction.setMemoNo(memoNo);
		transaction.setMemoImageId("image-" + memoNo);
		return transaction;
	}

	private interface Work {
		ExpenseTransaction run(Session session) throws Exception;
	}

	/**
	 * One new session per call: it begins a transaction, runs the work and commits; if the work
	 * throws, the commit is skipped, the exception propagates and the session is still closed by
	 * try-with-resources.
	 */
	private static ExpenseTransaction inTransaction(Work work) throws Exception {
		try (Session session = dao.createNewSession()) {
			Transaction tx = session.beginTransaction();
			ExpenseTransaction expense = work.run(session);
			tx.commit();
			return expense;
		}
	}

	/**
	 * Uses the overload without a chart-of-accounts code, always with note "note", for tests that
	 * only need rows to list or count.
	 */
	private static ExpenseTransaction managerExpense(String batchNo, double amount, String memoNo) throws Exception {
		return inTransaction(s -> dao.saveExpensesTransaction(cashier, new Date(), manager, batchNo, project, recepient, reason, subReason, amount, "note",
				balance(memoNo), s));
	}

	@Test
	public void accountsManagerExpense() throws Exception {
		Date eventTime = new Date(1_000_000_000_000L);
		// The amount is passed as -40 but the test expects 40 stored as an OUT cash expense, so
		// the sign passed in does not reach the stored amount; "477" is the chart-of-accounts
		// code.
		ExpenseTransaction saved = inTransaction(s -> dao.saveExpensesTransaction(cashier, eventTime, manager, "B1", project, recepient, reason, subReason, -40,
				"Rent", balance("M1"), "477", s));

		ExpenseTransaction expense = dao.get(saved.getId());
		assertEquals(40, expense.getAmount(), 0);
		assertEquals(PaymentType.CASH, expense.getPaymentType());
		assertEquals(TransactionType.OUT.name(), expense.getTransactionType());
		assertEquals(eventTime, expense.getEventTime());
		assertEquals("M1", expense.getMemoNo());
		assertEquals("image-M1", expense.getProperty("memo_image_id"));
		assertEquals("balance-M1", expense.getProperty("balanceUpdateTransId"));
		assertEquals("477", expense.getProperty("chartOfAccountsCode"));
		assertEquals("ACCOUNT_MANAGER", expense.getSourceType());
		// The cashier is the user, and the manager is expected as both server and accounts
		// manager.
		assertEquals(Arrays.asList("cashier", "manager", "manager"), Arrays.asList(expense.getUserId(), expense.getServerId(), expense.getAccountManagerId()));
		assertEquals(Arrays.asList("branch", "rent", "shop", "landlord"),
				Arrays.asList(expense.getProjectId(), expense.getReasonId(), expense.getSubReasonId(), expense.getRecepientId()));
		assertEquals("outlet-1", expense.getOutletId());
		assertTrue(expense.isAccountProcessed());
		assertNotNull(expense.getLastUpdateTime());
	}

	@Test
	public void storeExpenseKeepsTheStoreAsAccountAndSetsOnlyAGivenMemo() throws Exception {
		// The explicit memo M9 differs from the balance update's M2, so the assertion shows the
		// given memo is the one kept.
		ExpenseTransaction withMemo = inTransaction(s -> dao.saveStoreExpensesTransaction(cashier, new Date(), store, "B2", project, recepient, reason, subReason, 25,
				"Water", balance("M2"), "M9", "478", s));
		// This overload gets no memo or account code, and the test expects both to stay null even
		// though balance M3 has a memo.
		ExpenseTransaction plain = inTransaction(
				s -> dao.saveStoreExpensesTransaction(cashier, new Date(), store, "B2", project, recepient, reason, subReason, 5, "Ice", balance("M3"), s));

		ExpenseTransaction expense = dao.get(withMemo.getId());
		assertEquals("STORE", expense.getSourceType());
		assertEquals(store.getId(), expense.getServerId());
		assertEquals(store.getId(), expense.getAccountManagerId());
		assertEquals("M9", expense.getMemoNo());
		assertEquals("478", expense.getProperty("chartOfAccountsCode"));
		ExpenseTransaction other = dao.get(plain.getId());
		assertNull(other.getMemoNo());
		assertNull(other.getProperty("chartOfAccountsCode"));
		assertEquals("balance-M3", other.getProperty("balanceUpdateTransId"));
		// 25 plus 5 gives 30 for the store's batch B2.
		assertEquals(30, dao.calculateTotalCashExpense(null, null, store.getId(), "B2", null), 0);
	}

	@Test
	public void debitIsStoredNegativeAndOtherTypesPositive() {
		// DEBIT with 50 is expected as -50, while OUT with -50 is expected as 50, the outlet
		// coming from the store's default outlet.
		ExpenseTransaction debit = dao.createTransaction(PaymentType.CASH, TransactionType.DEBIT, 50);
		assertEquals(-50, debit.getAmount(), 0);
		assertEquals(TransactionType.DEBIT.name(), debit.getTransactionType());
		assertEquals("outlet-1", debit.getOutletId());
		assertNotNull(debit.getTransactionTime());
		assertEquals(50, dao.createTransaction(PaymentType.CASH, TransactionType.OUT, -50).getAmount(), 0);
	}

	@Test
	public void listPagedNewestFirstWithoutVoided() throws Exception {
		ExpenseTransaction first = managerExpense("L1", 10, "A");
		// The short sleeps give the three saves distinct times, so newest first can order them as
		// third, second, first.
		Thread.sleep(5);
		ExpenseTransaction second = managerExpense("L1", 20, "B");
		Thread.sleep(5);
		ExpenseTransaction third = managerExpense("L1", 30, "B");
		// Saved first and then marked voided, so the listing and total must drop it: three rows
		// and 10 plus 20 plus 30 = 60, without the 99.
		ExpenseTransaction voided = managerExpense("L1", 99, "B");
		voided.setVoided(true);
		dao.update(voided);

		// With arguments 1 and 1 the test expects one row, second, which is the middle of third,
		// second, first; the row count still reports all three unvoided rows.
		Pagination<ExpenseTransaction> page = new Pagination<>(1, 1);
		dao.loadAllExpenses(page, null, null, "manager", "L1", null);
		assertEquals(3, page.getNumRows());
		assertEquals(Arrays.asList(second.getId()), ids(page.getDataList()));

		Pagination<ExpenseTransaction> all = new Pagination<>(0, 10);
		// Memo B keeps second and third (first has memo A), listed newest first; the date range
		// from the epoch to one second ahead covers all of them.
		dao.loadAllExpenses(all, new Date(0), new Date(System.currentTimeMillis() + 1000), null, "L1", "B", cashier, "outlet-1");
		assertEquals(Arrays.asList(third.getId(), second.getId()), ids(all.getDataList()));
		assertEquals(60, dao.calculateTotalCashExpense(null, new Date(0), null, "L1", null), 0);
	}

	@Test
	public void expensesByIds() throws Exception {
		ExpenseTransaction one = managerExpense("I1", 1, "D");
		managerExpense("I1", 2, "D");
		ExpenseTransaction three = managerExpense("I1", 3, "D");
		// The unknown id yields no row, so two ids come back; only membership is checked, not
		// order.
		List<String> found = ids(dao.getExpenseTransactionsByIds(Arrays.asList(one.getId(), three.getId(), "missing")));
		assertEquals(2, found.size());
		assertTrue(found.containsAll(Arrays.asList(one.getId(), three.getId())));
	}

	private static List<String> ids(List<ExpenseTransaction> expenses) {
		return expenses.stream().map(ExpenseTransaction::getId).collect(Collectors.toList());
	}
}
