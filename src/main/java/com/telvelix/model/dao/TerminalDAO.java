/*
 * Single shared data-access object whose inherited GenericDAO operations work on Terminal rows, as
 * named by its reference class.
 */
package com.telvelix.model.dao;

import com.telvelix.model.Terminal;

/**
 * Terminals.
 */
public class TerminalDAO extends GenericDAO {
	private static TerminalDAO instance;

	public static TerminalDAO getInstance() {
		if (instance == null) {
			instance = new TerminalDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return Terminal.class;
	}
}
