package com.pelbeno.telvelix.mqtt.service;

/**
 * Shown the progress of a sync. A progress report may throw to stop the sync, as when the user
 * cancelled it.
 */
public interface ProgressObserver {

	/**
	 * An exception thrown here ends the sync; the other reports cannot stop it.
	 */
	void progress(int percent, String message) throws Exception;

	void progress(String message);

	void printInfo(String message);

	void hideSubProgressView();

	/**
	 * Told once the sync has ended; nothing to do for an observer that shows the end otherwise.
	 */
	default void progressComplete(boolean success) {
	}
}
