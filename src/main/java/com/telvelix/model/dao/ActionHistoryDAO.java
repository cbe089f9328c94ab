/*
 * Single DAO for ActionHistory rows, created on first use, whose static saveHistory builds a row
 * and hands it to GenericDAO.save, which opens, commits and closes a session of its own.
 */
package com.telvelix.model.dao;

import com.telvelix.model.ActionHistory;
import com.telvelix.model.User;
import com.telvelix.model.util.DataProvider;

public class ActionHistoryDAO extends GenericDAO {
	private static ActionHistoryDAO instance;

	public static ActionHistoryDAO getInstance() {
		if (instance == null) {
			instance = new ActionHistoryDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return ActionHistory.class;
	}

	/**
	 * Journals an action by the current user at the server's time, in its own session.
	 */
	public static void saveHistory(String actionName, String description) {
		ActionHistory history = new ActionHistory();
		history.setActionName(actionName);
		history.setDescription(description);
		history.setActionTime(StoreDAO.getServerTimestamp());
		User user = DataProvider.get().getCurrentUser();
		// With no current user the row is still saved, with a null performer id.
		history.setPerformerId(user == null ? null : user.getId());
		getInstance().save(history);
	}
}
