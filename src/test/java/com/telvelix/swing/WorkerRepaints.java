package com.telvelix.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Records the components that a SwingWorker thread repaints, that is, changes off the event thread.
 */
public class WorkerRepaints {
	public static List<JComponent> record() {
		List<JComponent> components = new ArrayList<>();
		// This replaces the manager for the whole program, so every later repaint goes through it.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
				if (Thread.currentThread().getName().startsWith("SwingWorker")) {
					// Only calls made on threads whose names start with "SwingWorker" are
					// recorded, so repaints from the event thread are ignored.
					components.add(component);
				}
				// Still passed on, so components keep painting while being recorded.
				super.addDirtyRegion(component, x, y, w, h);
			}
		});
		return components;
	}
}
