/*
 * Callback for code that must react when a menu category is chosen.
 */
package com.telvelix.ui.views.order.actions;

import com.telvelix.model.MenuCategory;

public interface CategorySelectionListener {
	public void categorySelected(MenuCategory category);
}
