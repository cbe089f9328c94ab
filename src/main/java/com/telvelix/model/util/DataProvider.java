package com.telvelix.model.util;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.telvelix.PosException;
import com.telvelix.model.ChartOfAccounts;
import com.telvelix.model.Department;
import com.telvelix.model.Outlet;
import com.telvelix.model.Store;
import com.telvelix.model.Terminal;
import com.telvelix.model.User;
import com.telvelix.model.dao.GenericDAO;
import com.telvelix.model.dao.RestaurantDAO;
import com.telvelix.model.dao.StoreDAO;
import com.telvelix.model.dao.UserDAO;
import com.telvelix.util.DefaultCOADataInserter;

/**
 * What the running program works with: the shop and its outlet, the current user and terminal,
 * the server clock, and the chart of accounts by account code.
 */
public class DataProvider {
	private static final DataProvider instance = new DataProvider();

	/**
	 * Entries stay for the life of the program. An account changed in the database after it is
	 * cached is not read again.
	 */
	private final Map<String, ChartOfAccounts> coaMap = new ConcurrentHashMap<>();
	private User currentUser;
	private Terminal currentTerminal;

	public static DataProvider get() {
		return instance;
	}

	public ChartOfAccounts getCOAFromMap(String accountCode, Session session) {
		return getCOAFromMap(accountCode, session, true);
	}

	/**
	 * The account with the code, kept in a map once found. With required false a missing account
	 * gives null. Otherwise an account missing from the database is taken from the default chart
	 * of accounts, which stores it; a code that chart lacks is an error.
	 */
	public ChartOfAccounts getCOAFromMap(String accountCode, Session session, boolean required) {
		// A cache hit never touches the session.
		ChartOfAccounts account = coaMap.get(accountCode);
		if (account == null) {
			account = findCOA(accountCode, session);
			if (account == null && required) {
				// The return value is not used. The account is looked up again in the same session
				// once the default chart has stored it.
				DefaultCOADataInserter.getChartOfAccountsByCode(accountCode);
				account = findCOA(accountCode, session);
			}
			if (account == null) {
				if (required) {
					throw new PosException("No account with code " + accountCode + " in the chart of accounts."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;
			}
			// Only found accounts are cached, so a missing optional code is queried on every call.
			coaMap.put(accountCode, account);
		}
		return account;
	}

	private ChartOfAccounts findCOA(String accountCode, Session session) {
		// uniqueResult throws if two accounts share the code.
		return (ChartOfAccounts) session.createCriteria(ChartOfAccounts.class).add(Restrictions.eq(ChartOfAccounts.PROP_ACCOUNT_CODE, accountCode)).uniqueResult();
	}

	public Store getStore() {
		// The settings row is the same whether read as a Restaurant or as a Store.
		return RestaurantDAO.getRestaurant();
	}

	/**
	 * The shop's default outlet; null when the shop or the outlet is not stored.
	 */
	public Outlet getOutlet() {
		// The settings row is read again on every call, with no caching.
		String outletId = getCurrentOutletId();
		if (outletId == null) {
			return null;
		}
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			// The session closes on return, so the outlet comes back detached.
			return session.get(Outlet.class, outletId);
		}
	}

	public String getCurrentOutletId() {
		Store store = getStore();
		return store == null ? null : store.getDefaultOutletId();
	}

	public Date getServerTimestamp() {
		return StoreDAO.getServerTimestamp();
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public Terminal getCurrentTerminal() {
		return currentTerminal;
	}

	public void setCurrentTerminal(Terminal currentTerminal) {
		this.currentTerminal = currentTerminal;
	}

	/**
	 * The user with the id; user ids are unique over all outlets, so the outlet only says where the
	 * user works.
	 */
	public User getUserById(String userId, String outletId) {
		return UserDAO.getInstance().get(userId);
	}

	public Department getDepartmentById(String departmentId) {
		try (Session session = GenericDAO.getInstance().createNewSession()) {
			// A null id gives null without a query, though a session is still opened.
			return departmentId == null ? null : session.get(Department.class, departmentId);
		}
	}
}
