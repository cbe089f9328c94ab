/*
 * Runs a full insert in BIZLOGICS mode and checks the stored result level by level. It checks the
 * account type groups, the account types linked to their group, and the chart of accounts that
 * this mode selects.
 */
package com.telvelix.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.telvelix.model.COAAccountType;
import com.telvelix.model.COAAccountTypeGroup;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.dao.COAAccountTypeDAO;
import com.telvelix.model.dao.COAAccountTypeGroupDAO;
import com.telvelix.model.dao.ChartOfAccountsDAO;
import com.telvelix.util.DefaultCOADataInserter.DataMode;

public class DefaultCOADataInserterTest {

	@Test
	public void insertStoresGroupsTypesAndTheModesAccounts() {
		new DefaultCOADataInserter("outlet", DataMode.BIZLOGICS).insert();

		List<COAAccountTypeGroup> groups = COAAccountTypeGroupDAO.getInstance().findAll();
		// These counts are set by the inserter's built-in data, so any change to that data must
		// update the numbers here.
		assertEquals(5, groups.size());
		assertEquals(Integer.valueOf(-1), COAAccountTypeGroupDAO.getInstance().<COAAccountTypeGroup> get("revenue").getAccountDirection());
		assertEquals(16, COAAccountTypeDAO.getInstance().findAll().size());
		assertEquals("expense", COAAccountTypeDAO.getInstance().<COAAccountType> get("direct_costs").getCoaAccountTypeGroupId());
		List<ChartOfAccounts> accounts = ChartOfAccountsDAO.getInstance().findAll();
		// Nineteen accounts holds for BIZLOGICS mode only; other modes pick their own account
		// lists.
		assertEquals(19, accounts.size());
		// Account 832 is found by its code, not by position, so the check does not depend on the
		// order findAll returns.
		assertEquals("Commission payable", accounts.stream().filter(a -> a.getAccountCode().equals("832")).findFirst().get().getName());
	}
}
