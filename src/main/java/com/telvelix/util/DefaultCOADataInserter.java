/*
 * Seeds default chart-of-accounts data. Five account type groups, each with its account types, are
 * built in code, and the account entries are read from a JSON resource on the classpath. insert()
 * saves all of it in one session and transaction. getChartOfAccountsByCode loads a single entry by
 * code and saves it, plus its type and group only if they are missing. A static data mode decides
 * which JSON resource is read, and the two-argument constructor sets it for the whole class.
 * Database failures are logged rather than rethrown.
 */
package com.telvelix.util;

import com.telvelix.PosLog;
import com.telvelix.model.COAAccountType;
import com.telvelix.model.COAAccountTypeGroup;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.DirectionType;
import com.telvelix.model.dao.COAAccountTypeDAO;
import com.telvelix.model.dao.COAAccountTypeGroupDAO;
import com.telvelix.model.dao.ChartOfAccountsDAO;
import com.telvelix.model.dao.GenericDAO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DefaultCOADataInserter {
	private String defaultOutletId;
	/**
	 * This is static, so the mode last set by any constructor governs every later resource read,
	 * including the static lookup methods; it starts as MEDLOGICS.
	 */
	private static AtomicReference<DataMode> dataMode = new AtomicReference<DataMode>(DataMode.MEDLOGICS);
	public static enum DataMode {
		MEDLOGICS, BIZLOGICS
	}
	public DefaultCOADataInserter() {
	}
	public DefaultCOADataInserter(String defaultOutletId, DataMode dataMode) {
		this.defaultOutletId = defaultOutletId;
		// This changes the class-wide mode, not just this instance, so constructing an inserter
		// alters what later getChartOfAccountsByCode calls read.
		DefaultCOADataInserter.dataMode.set(dataMode);
	}
	
	/**
	 * Saves every group, every type and every JSON entry in one transaction. Any exception is
	 * logged, and commit is never reached after it.
	 */
	public void insert() {
		Transaction transaction = null;
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			transaction = session.beginTransaction();
			Map<COAAccountTypeGroup, List<COAAccountType>> defaultCOATypeMap = createDefaultCOAType();
			// The map is a HashMap, so the order in which groups are saved is not fixed. Within
			// each entry, the group is still saved before its own types.
			Iterator<Entry<COAAccountTypeGroup, List<COAAccountType>>> iterator = defaultCOATypeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<COAAccountTypeGroup, List<COAAccountType>> entry = iterator.next();
				COAAccountTypeGroup group = entry.getKey();
				List<COAAccountType> types = entry.getValue();
				COAAccountTypeGroupDAO.getInstance().save(group, session);
				for (COAAccountType coaAccountType : types) {
					COAAccountTypeDAO.getInstance().save(coaAccountType, session);
				}
			}
			// The JSON is re-read here, so the objects saved are fresh instances. A missing
			// resource yields an empty list and no entries are saved.
			List<ChartOfAccounts> chartOfAccounts = defaultCOAData();
			for (ChartOfAccounts coa : chartOfAccounts) {
				// Each loaded entry is flagged as a default entry before it is persisted.
				coa.putDefaultCoa(true);
				ChartOfAccountsDAO.getInstance().save(coa, session);
			} 
			// Commit happens only after all groups, types and entries have been saved
			// successfully.
			transaction.commit();
		} catch (Exception e) {
			PosLog.error(getClass(), e);
		}
	}
	
	/**
	 * Builds a new map on every call. Asset and expense groups are debit, while equity,
	 * liabilities and revenue are credit. The five groups hold 5, 1, 4, 3 and 3 types, 16 in all.
	 * Every type id is distinct across groups, and each type's group id string equals its group's
	 * id.
	 */
	private static Map<COAAccountTypeGroup, List<COAAccountType>> createDefaultCOAType() {
		Map<COAAccountTypeGroup, List<COAAccountType>> coaMap = new HashMap<COAAccountTypeGroup, List<COAAccountType>>();

		COAAccountTypeGroup assetGroup = new COAAccountTypeGroup("asset", "Asset");
		assetGroup.setAccountDirection(DirectionType.DEBIT.getTypeNo());

		COAAccountType currentAssetType = new COAAccountType("current_asset", "Current asset");
		currentAssetType.setCoaAccountTypeGroupId("asset");
		COAAccountType fixedAssetType = new COAAccountType("fixed_asset", "Fixed asset");
		fixedAssetType.setCoaAccountTypeGroupId("asset");
		COAAccountType inventoryType = new COAAccountType("inventory", "Inventory");
		inventoryType.setCoaAccountTypeGroupId("asset");
		COAAccountType nonCurrentAssetType = new COAAccountType("non_current_asset", "Non-current asset");
		nonCurrentAssetType.setCoaAccountTypeGroupId("asset");
		COAAccountType prepaymentType = new COAAccountType("prepayment", "Prepayment");
		prepaymentType.setCoaAccountTypeGroupId("asset");

		// Arrays.asList gives a fixed-size list, so callers cannot add types to it.
		coaMap.put(assetGroup, Arrays.asList(currentAssetType, fixedAssetType, inventoryType, nonCurrentAssetType, prepaymentType));

		COAAccountTypeGroup equityGroup = new COAAccountTypeGroup("equity", "Equity");
		equityGroup.setAccountDirection(DirectionType.CREDIT.getTypeNo());
		// The type id "equity" repeats the group id, but the two belong to different entity
		// classes. The same holds for "expense" and "revenue".
		COAAccountType equityType = new COAAccountType("equity", "Equity");
		equityType.setCoaAccountTypeGroupId("equity");
		coaMap.put(equityGroup, Arrays.asList(equityType));

		COAAccountTypeGroup expenseGroup = new COAAccountTypeGroup("expense", "Expense");
		expenseGroup.setAccountDirection(DirectionType.DEBIT.getTypeNo());

		COAAccountType depreciationType = new COAAccountType("depreciation", "Depreciation");
		depreciationType.setCoaAccountTypeGroupId("expense");
		COAAccountType directCostsType = new COAAccountType("direct_costs", "Direct costs");
		directCostsType.setCoaAccountTypeGroupId("expense");
		COAAccountType expenseType = new COAAccountType("expense", "Expense");
		expenseType.setCoaAccountTypeGroupId("expense");
		COAAccountType overheadType = new COAAccountType("overhead", "Overhead");
		overheadType.setCoaAccountTypeGroupId("expense");

		coaMap.put(expenseGroup, Arrays.asList(depreciationType, directCostsType, expenseType, overheadType));

		COAAccountTypeGroup liabilitiesGroup = new COAAccountTypeGroup("liabilities", "Liabilities");
		liabilitiesGroup.setAccountDirection(DirectionType.CREDIT.getTypeNo());
		COAAccountType currentLiabilityType = new COAAccountType("current_liability", "Current liability");
		currentLiabilityType.setCoaAccountTypeGroupId("liabilities");
		COAAccountType liabilityType = new COAAccountType("liability", "Liability");
		liabilityType.setCoaAccountTypeGroupId("liabilities");
		COAAccountType nonCurrentLiabilityType = new COAAccountType("non_current_liability", "Non-current liability");
		nonCurrentLiabilityType.setCoaAccountTypeGroupId("liabilities");

		coaMap.put(liabilitiesGroup, Arrays.asList(currentLiabilityType, liabilityType, nonCurrentLiabilityType));

		COAAccountTypeGroup revenueGroup = new COAAccountTypeGroup("revenue", "Revenue");
		revenueGroup.setAccountDirection(DirectionType.CREDIT.getTypeNo());
		COAAccountType otherIncomeType = new COAAccountType("other_income", "Other income");
		otherIncomeType.setCoaAccountTypeGroupId("revenue");
		COAAccountType revenueType = new COAAccountType("revenue", "Revenue");
		revenueType.setCoaAccountTypeGroupId("revenue");
		COAAccountType salesType = new COAAccountType("sales", "Sales");
		salesType.setCoaAccountTypeGroupId("revenue");

		coaMap.put(revenueGroup, Arrays.asList(otherIncomeType, revenueType, salesType));

		return coaMap;
	}

	/**
	 * Reads a fresh list on every call, choosing the resource by the shared mode. A missing
	 * resource or an IOException yields an empty immutable list. A JSON parse error is not an
	 * IOException, so it propagates.
	 */
	private static List<ChartOfAccounts> defaultCOAData() {
		List<ChartOfAccounts> chartOfAccounts = Collections.emptyList();
		// medlogics data is the default
		String fileName = "/ChartOfAccounts.json";
		if (dataMode.get() == DataMode.BIZLOGICS) {
			fileName = "/ChartOfAccounts_biz.json";
		}
		try (InputStream resourceAsStream = DefaultCOADataInserter.class.getResourceAsStream(fileName)) {
			// getResourceAsStream returns null when the resource is not on the classpath, and that
			// case falls through to the empty list.
			if (resourceAsStream != null) {
				Type listType = new TypeToken<ArrayList<ChartOfAccounts>>() {
				}.getType();
				// The TypeToken keeps the generic element type, so Gson builds ChartOfAccounts
				// objects rather than plain maps.
				chartOfAccounts = new Gson().fromJson(IOUtils.toString(resourceAsStream), listType);
			}
		} catch (IOException e) {
			PosLog.error(DefaultCOADataInserter.class, e);
		}
		return chartOfAccounts;
	}
	
	/**
	 * Returns the first entry whose account code equals the argument, or null if none matches.
	 * Every call re-reads the JSON and touches the database. The returned object is the same
	 * instance that was passed to save.
	 */
	public static ChartOfAccounts getChartOfAccountsByCode(String code) {
		ChartOfAccounts chartOfAccounts = defaultCOAData().stream().filter(coa -> coa.getAccountCode().equals(code)).findFirst().orElse(null);
		saveChartOfAccounts(chartOfAccounts);
		return chartOfAccounts;
	}

	/**
	 * Does nothing for null. Otherwise it ensures that the entry's account type and that type's
	 * group exist, then saves the entry, all inside one transaction that is rolled back on
	 * failure.
	 */
	private static void saveChartOfAccounts(ChartOfAccounts chartOfAccounts) {
		if (chartOfAccounts != null) {
			chartOfAccounts.putDefaultCoa(true);
			Map<COAAccountTypeGroup, List<COAAccountType>> defaultCOATypeMap = createDefaultCOAType();
			Transaction transaction = null;
			try (Session session = GenericDAO.getInstance().createNewSession()) {
				transaction = session.beginTransaction();
				// Scans every group for the type whose id equals the entry's type id. The type ids
				// are distinct, so at most one type matches. If none matches, no group or type is
				// written.
				defaultCOATypeMap.forEach((group, types) -> {
					for (COAAccountType coaAccountType : types) {
						if (coaAccountType.getId().equals(chartOfAccounts.getCoaAccountTypeId())) {
							// The session lookup means a group or type that is already stored is
							// not saved a second time.
							if (session.get(COAAccountTypeGroup.class, group.getId()) == null) {
								COAAccountTypeGroupDAO.getInstance().save(group, session);
							}
							if (session.get(COAAccountType.class, coaAccountType.getId()) == null) {
								COAAccountTypeDAO.getInstance().save(coaAccountType, session);
							}
							// The break ends only the scan of this group's types. forEach still
							// visits the remaining groups, but none of them can match again.
							break;
						} 
					}
				});
				// Entries that already carry an id are not saved. Only the group and type checks
				// above run for them.
				if (StringUtils.isBlank(chartOfAccounts.getId())) {
					ChartOfAccountsDAO.getInstance().save(chartOfAccounts, session);
				}
				transaction.commit();
			} catch (Exception e) {
				// transaction stays null if opening the session or beginning the transaction
				// failed, so rollback is guarded.
				if (transaction != null) {
					transaction.rollback();
				}
				PosLog.error(DefaultCOADataInserter.class, e);
			}
		}
	}

}
