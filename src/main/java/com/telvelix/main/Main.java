package com.telvelix.main;

/**
 * Starts the point of sale.
 */
public class Main {

	public static void main(String[] args) {
		Application.getInstance().start();
	}

	/**
	 * Closes the windows and brings the program up again on the same database.
	 */
	public static void restart() {
		// Shutdown comes first, so the old windows are gone before start makes new ones.
		Application.getInstance().shutdown();
		Application.getInstance().start();
	}
}
