/*
 * Looking up one account code must return that account and store it together with its account type
 * and that type's group, and nothing more; an unknown code must give null. The stored rows are
 * read back through the DAO singletons, so the counts assume no chart-of-accounts rows exist
 * beforehand.
 */
package com.telvelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.telvelix.model.COAAccountType;
import com.telvelix.model.COAAccountTypeGroup;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.dao.COAAccountTypeDAO;
import com.telvelix.model.dao.COAAccountTypeGroupDAO;
import com.telvelix.model.dao.ChartOfAccountsDAO;

public class ChartOfAccountsByCodeTest {

	@Test
	public void storesTheAccountWithItsTypeAndGroupOnly() {
		ChartOfAccounts account = DefaultCOADataInserter.getChartOfAccountsByCode("5000");

		assertEquals("Accounts receivable", account.getName());
		ChartOfAccounts stored = ChartOfAccountsDAO.getInstance().get(account.getId());
		assertEquals("current_asset", stored.getCoaAccountTypeId());
		assertEquals("asset", COAAccountTypeDAO.getInstance().<COAAccountType> get("current_asset").getCoaAccountTypeGroupId());
		assertNotNull(COAAccountTypeGroupDAO.getInstance().get("asset"));
		// The revenue group stays absent because only the group of the requested account's type is
		// saved.
		assertNull(COAAccountTypeGroupDAO.getInstance().<COAAccountTypeGroup> get("revenue"));
		// A single account row shows that the lookup saved the requested code and not the whole
		// chart.
		assertEquals(1, ChartOfAccountsDAO.getInstance().findAll().size());
	}

	@Test
	public void unknownCodeGivesNull() {
		assertNull(DefaultCOADataInserter.getChartOfAccountsByCode("99999"));
	}
}
