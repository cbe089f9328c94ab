/*
 * Posts one order and two expenses once for the whole class, then checks what the ledger-entry DAO
 * returns from those rows: filtered and paged row lists, per-account balance sums, retained
 * earning, per-type totals, and the merge of a synced list. All report tests read the same shared
 * rows, so their counts depend on them. The order's seven rows, together with today's tax expense,
 * give the nine rows dated today.
 */
package com.telvelix.model.dao;

import static com.telvelix.model.dao.LedgerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvelix.model.BalanceUpdateTransaction;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.DirectionType;
import com.telvelix.model.LedgerEntry;
import com.telvelix.model.Pagination;
import com.telvelix.model.PaymentType;
import com.telvelix.model.PosTransaction;
import com.telvelix.model.Ticket;
import com.telvelix.model.TicketItem;
import com.telvelix.model.util.DataProvider;
import com.telvelix.report.model.BalanceSheetLedgerEntryModel;

/**
 * The reports over one order (total 110, tax 10, cost 30, paid 110 in cash), a tax expense of 5
 * today and a store expense of 40 yesterday, on accounts the postings took from the default chart.
 */
public class LedgerReportsTest {
	/**
	 * Truncated to midnight, so the TODAY to TOMORROW range covers the whole calendar day. The tax
	 * expense stamped with new Date() falls inside it; the store expense dated TODAY minus one day
	 * falls outside.
	 */
	private static final Date TODAY = DateUtils.truncate(new Date(), java.util.Calendar.DATE);
	private static final Date TOMORROW = DateUtils.addDays(TODAY, 1);
	private static final LedgerEntryDAO dao = LedgerEntryDAO.getInstance();
	/**
	 * Static so the tests can look up the order's rows by its id after the class setup has run.
	 */
	private static Ticket ticket;

	/**
	 * The ticket and its cash transaction are saved before the order posting so the posting can
	 * reference both. The order and tax postings share one committed session through post; the
	 * store expense uses the overload that takes no session.
	 */
	@BeforeClass
	public static void postings() {
		ticket = new Ticket();
		ticket.setTotalAmount(110);
		ticket.setTaxAmount(10);
		TicketItem item = new TicketItem();
		item.setTicket(ticket);
		item.setUnitCost(30);
		ticket.getTicketItems().add(item);
		TicketDAO.getInstance().save(ticket);
		PosTransaction cash = new PosTransaction();
		cash.setTicket(ticket);
		cash.setPaymentType(PaymentType.CASH);
		cash.setAmount(110);
		ticket.getTransactions().add(cash);
		PosTransactionDAO.getInstance().save(cash);
		// Yields seven rows. Sales 100 and tax 10 are credited on 200 and 831; the 30 cost moves
		// from 630 to 310. Cash 110 is debited on 10100, and 5000 is debited and credited 110, so
		// it nets to zero.
		post(s -> dao.saveOrderLedgerEntry(ticket, cash, s));
		// Account code "506" is passed explicitly; the sums below find the 5 on 506, with 10300
		// credited.
		post(s -> dao.saveExpensesLedgerEntry(expense(5, new Date()), true, "506", s));
		// Without a code, the 40 lands on 430. Together with the tax expense, 10300 is credited 5
		// + 40 = 45.
		dao.saveExpensesLedgerEntry(expense(40, DateUtils.addDays(TODAY, -1)), true);
	}

	/**
	 * Only the amount and event time are set; the event time decides which day the rows are dated.
	 */
	private static BalanceUpdateTransaction expense(double amount, Date time) {
		BalanceUpdateTransaction transaction = new BalanceUpdateTransaction();
		transaction.setAmount(amount);
		transaction.setEventTime(time);
		return transaction;
	}

	/**
	 * Looks up an account code in the data provider's chart map, using a fresh session that is
	 * closed on return.
	 */
	private static String id(String code) {
		try (Session session = dao.createNewSession()) {
			return DataProvider.get().getCOAFromMap(code, session).getId();
		}
	}

	/**
	 * Keys each model by account code. If two models share a code, the merge keeps the first. The
	 * TreeMap sorts the keys, so a failed assertion prints both maps in the same order.
	 */
	private static Map<String, Double> byCode(List<BalanceSheetLedgerEntryModel> models) {
		return models.stream().collect(Collectors.toMap(m -> code(m.getCoaId()), BalanceSheetLedgerEntryModel::getAmount, (a, b) -> a, TreeMap::new));
	}

	/**
	 * Takes alternating code and amount arguments. Amounts must be Double literals such as 110.0,
	 * because an Integer fails the cast. An odd argument count runs off the end of the array.
	 */
	private static Map<String, Double> amounts(Object... codesAndAmounts) {
		Map<String, Double> map = new TreeMap<>();
		for (int i = 0; i < codesAndAmounts.length; i += 2) {
			map.put((String) codesAndAmounts[i], (Double) codesAndAmounts[i + 1]);
		}
		return map;
	}

	@Test
	public void orderWithoutTheLabDoctorFeeAccountSkipsIt() {
		try (Session session = dao.createNewSession()) {
			// The order posts its seven rows even though the chart has no 833 account, as the next
			// line checks.
			assertEquals(7, dao.getLedgerEntry(ticket.getId(), session).size());
		}
		assertTrue(ChartOfAccountsDAO.getInstance().<ChartOfAccounts> findAll().stream().noneMatch(a -> a.getAccountCode().equals("833")));
	}

	@Test
	public void findByChartOfAcountNameFiltersAndPages() {
		// Filtering by the cash account's id alone returns the single cash debit.
		assertEquals(Arrays.asList("D10100 110.0"), describe(dao.findByChartOfAcountName(null, null, id("10100"), null, null)));
		// When a ticket id is given, all seven of the order's rows come back, even though none of
		// them has account 430 or group "none".
		assertEquals(7, dao.findByChartOfAcountName(null, null, id("430"), ticket.getId(), "none").size());
		// The group prefix "order-" matches the five sales, tax and cost rows, in posting order.
		// The cash and 5000 rows are not in this group.
		List<LedgerEntry> orderGroup = dao.findByChartOfAcountName(null, null, null, null, "order-");
		assertEquals(Arrays.asList("C200 100.0", "C831 10.0", "D5000 110.0", "C630 30.0", "D310 30.0"), describe(orderGroup));
		// Yesterday midnight to today midnight holds only the store expense's two rows; today's
		// rows fall after the end bound.
		assertEquals(2, dao.findByChartOfAcountName(DateUtils.addDays(TODAY, -1), TODAY, null, null, null).size());

		// The page starts at offset 1 and holds 2 rows, so it must equal today's rows 1 and 2
		// (subList(1, 3)).
		Pagination<LedgerEntry> page = new Pagination<>(1, 2);
		dao.findByChartOfAcountName(page, TODAY, TOMORROW, null, null, null);
		assertEquals(2, page.getDataList().size());
		List<LedgerEntry> today = dao.findByChartOfAcountName(TODAY, TOMORROW, null, null, null);
		// Nine rows today: seven from the order and two from the tax expense.
		assertEquals(9, today.size());
		assertEquals(today.subList(1, 3).stream().map(LedgerEntry::getId).collect(Collectors.toList()),
				page.getDataList().stream().map(LedgerEntry::getId).collect(Collectors.toList()));
		// The first row's create date is no earlier than the last's, so the list runs newest
		// first.
		assertTrue(today.get(0).getCreateDate().compareTo(today.get(8).getCreateDate()) >= 0);
	}

	@Test
	public void balanceSheetSums() {
		// Asset balances, with debits positive and credits negative: cash 110, 10300 at -45 from
		// both expenses, 5000 netting to zero, and 630 at -30 after the cost moved out.
		assertEquals(amounts("10100", 110.0, "10300", -45.0, "5000", 0.0, "630", -30.0), byCode(dao.getLedgerEntries(Arrays.asList("asset"))));
		// An empty type list does not narrow the result to nothing; nine models come back.
		assertEquals(9, dao.getLedgerEntries(Collections.emptyList()).size());

		BalanceSheetLedgerEntryModel retained = dao.getRetainedEarning(null, null);
		assertEquals("Retained earning", retained.getName());
		// -25 matches sales of 100 less cost 30, tax 5 and store expense 40, shown as a credit.
		// Today's range drops the 40, which gives -65.
		assertEquals(-25.0, retained.getAmount(), 1e-9);
		assertEquals(-65.0, dao.getRetainedEarning(TODAY, TOMORROW).getAmount(), 1e-9);
		// With no rows in the range, the amount is null rather than zero.
		assertNull(dao.getRetainedEarning(TOMORROW, null).getAmount());

		List<BalanceSheetLedgerEntryModel> sums = dao.getSumOfLedgerEntries(TODAY, TOMORROW);
		assertEquals(amounts("10100", 110.0, "10300", -5.0, "200", -100.0, "310", 30.0, "506", 5.0, "630", -30.0, "831", -10.0), byCode(sums));
		BalanceSheetLedgerEntryModel cash = sums.stream().filter(m -> code(m.getCoaId()).equals("10100")).findFirst().get();
		// Besides the net amount, each model carries debit and credit totals separately; cash has
		// only the 110 debit.
		assertEquals(110.0, cash.getDebitAmount(), 1e-9);
		assertEquals(0.0, cash.getCreditAmount(), 1e-9);
	}

	@Test
	public void amountsAndListsByAccountType() {
		// Expense over all time is 40 + 5 = 45. For a range with no rows, this total is 0 rather
		// than null, unlike retained earning.
		assertEquals(45.0, dao.getLedgerEntriesAmountByTypeId("expense", null, null), 1e-9);
		assertEquals(30.0, dao.getLedgerEntriesAmountByTypeId("direct_costs", TODAY, TOMORROW), 1e-9);
		assertEquals(0.0, dao.getLedgerEntriesAmountByTypeId("expense", TOMORROW, null), 1e-9);
		assertEquals(5.0, dao.getTaxLedgerEntryAmount(null, null), 1e-9);
		// Only the 430 store expense is listed; the 506 tax expense is not.
		assertEquals(amounts("430", 40.0), byCode(dao.getExpenseLedgerEntries(null, null)));
		assertEquals(amounts("310", 30.0, "430", 40.0, "506", 5.0, "831", -10.0),
				byCode(dao.getCustomLedgerEntries(null, null, null, Arrays.asList("current_asset", "inventory"), "200")));
		// Restricted to today, with these arguments, only the cost on 310 and the tax expense on
		// 506 remain.
		assertEquals(amounts("310", 30.0, "506", 5.0), byCode(dao.getCustomLedgerEntries(TODAY, TOMORROW, Arrays.asList("expense"), "current_asset", null)));

		List<BalanceSheetLedgerEntryModel> byTypes = dao.getLedgerEntriesByTypeId(Arrays.asList("current_asset", "sales"), null, null);
		assertEquals(amounts("10100", 110.0, "10300", -45.0, "200", -100.0, "5000", 0.0), byCode(byTypes));
		List<String> ids = byTypes.stream().map(BalanceSheetLedgerEntryModel::getCoaId).collect(Collectors.toList());
		List<String> descending = ids.stream().sorted(Collections.reverseOrder()).collect(Collectors.toList());
		// The models come back sorted by account id in descending order.
		assertEquals(descending, ids);
		// The single-type overload returns just the sales account.
		assertEquals(amounts("200", -100.0), byCode(dao.getLedgerEntriesByTypeId("sales", null, null)));
	}

	/**
	 * Every synced row uses the same account, a create date twenty years back and group SYNC-1.
	 * The last-update time is what the merge compares.
	 */
	private static LedgerEntry syncedRow(String id, double amount, Date updated) {
		LedgerEntry entry = new LedgerEntry();
		entry.setId(id);
		entry.setAccountId("synced-account");
		entry.setDirection(DirectionType.DEBIT.getTypeNo());
		entry.setAmount(amount);
		entry.setCreateDate(DateUtils.addYears(TODAY, -20));
		entry.setGroupId("SYNC-1");
		entry.setSortOrder(1);
		entry.setLastUpdateTime(updated);
		return entry;
	}

	@Test
	public void syncedListKeepsNewerRowsAndOverwritesOlderOnes() throws Exception {
		Date stored = DateUtils.addHours(new Date(), -1);
		// Stores both rows with last-update time one hour ago and amount 1.
		dao.saveOrUpdateLedgerEntryList(Arrays.asList(syncedRow("kept", 1, stored), syncedRow("replaced", 1, stored)), false, false);
		Date later = new Date(stored.getTime() + 60_000);

		// "kept" arrives an hour older than its stored copy and stays at amount 1 with its stored
		// time. "replaced" arrives a minute newer and takes amount 3 and the new time.
		dao.saveOrUpdateLedgerEntryList(Arrays.asList(syncedRow("kept", 2, DateUtils.addHours(stored, -1)), syncedRow("replaced", 3, later)), false, true);
		// A null list with both flags set is accepted without an exception.
		dao.saveOrUpdateLedgerEntryList(null, true, true);

		LedgerEntry kept = dao.get("kept");
		assertEquals(1.0, kept.getAmount(), 1e-9);
		assertEquals(stored.getTime(), kept.getLastUpdateTime().getTime());
		LedgerEntry replaced = dao.get("replaced");
		assertEquals(3.0, replaced.getAmount(), 1e-9);
		assertEquals(later.getTime(), replaced.getLastUpdateTime().getTime());
		// Overwriting a row also stamps its last sync time.
		assertTrue(replaced.getLastSyncTime() != null);
	}

	@Test
	public void failedSyncRollsBackTheWholeList() {
		LedgerEntry tooLong = syncedRow("too-long", 1, new Date());
		// A 300-character description makes saving this row fail after "first" has already been
		// handled in the same call.
		tooLong.setDescription(StringUtils.repeat("x", 300));
		try {
			dao.saveOrUpdateLedgerEntryList(Arrays.asList(syncedRow("first", 1, new Date()), tooLong), true, false);
			// AssertionError is an Error, not an Exception, so the catch below lets it through and
			// the test fails.
			throw new AssertionError("no error");
		} catch (Exception e) {
			// "first" is absent, so the whole list was rolled back together.
			assertNull(dao.get("first"));
		}
	}
}
