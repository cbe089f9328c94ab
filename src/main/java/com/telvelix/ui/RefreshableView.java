/*
 * Contract for views that can reload their displayed content.
 */
package com.telvelix.ui;

public interface RefreshableView {
	
	public void refresh();

}
