package com.telvelix.main;

import org.hibernate.Session;

import com.telvelix.model.Terminal;
import com.telvelix.model.dao.TerminalDAO;

/**
 * PROVISIONAL (receipt printing's needs only): the running program, with this machine's terminal.
 */
public class Application {
	private static Application instance;
	private Terminal terminal;

	public static Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	/**
	 * The terminal row; null until the program has stored one.
	 */
	public Terminal getTerminal() {
		if (terminal == null) {
			try (Session session = TerminalDAO.getInstance().createNewSession()) {
				terminal = (Terminal) session.createCriteria(Terminal.class).setMaxResults(1).uniqueResult();
			}
		}
		return terminal;
	}
}
