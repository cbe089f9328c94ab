/*
 * Forwards messages to java.util.logging, looking the logger up by the calling class's name on
 * each call, so levels and handlers set for that name apply.
 */
package com.telvelix;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log: one java.util.logging logger per calling class.
 */
public class PosLog {

	public static void debug(Class<?> clazz, String message) {
		// Maps to FINE, which the default logging configuration does not print.
		Logger.getLogger(clazz.getName()).fine(message);
	}

	public static void info(Class<?> clazz, String message) {
		Logger.getLogger(clazz.getName()).info(message);
	}

	public static void error(Class<?> clazz, String message) {
		Logger.getLogger(clazz.getName()).severe(message);
	}

	public static void error(Class<?> clazz, Throwable e) {
		Logger.getLogger(clazz.getName()).log(Level.SEVERE, e.getMessage(), e);
	}

	public static void error(Class<?> clazz, String message, Throwable e) {
		Logger.getLogger(clazz.getName()).log(Level.SEVERE, message, e);
	}
}
