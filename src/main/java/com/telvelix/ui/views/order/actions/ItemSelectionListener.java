/*
 * Callback for code that must react when a menu item is chosen.
 */
package com.telvelix.ui.views.order.actions;

import com.telvelix.model.MenuItem;

public interface ItemSelectionListener {
	public void itemSelected(MenuItem menuItem);
}
