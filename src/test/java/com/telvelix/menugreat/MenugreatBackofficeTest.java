/*
 * Checks that the service plug-in's back-office menu offers only its configuration item until an
 * account is configured, and then adds a sync item ahead of it. items reads the last menu of the
 * back-office bar, which must carry the plug-in's title. initBackoffice is called before and after
 * configure.
 */
package com.telvelix.menugreat;

import static com.telvelix.menugreat.MenugreatTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

import com.telvelix.util.POSUtil;

public class MenugreatBackofficeTest {

	@Test
	public void menuOffersSyncOnlyOnceConfigured() throws Exception {
		String url = startCloud(data(0));
		startProgram();
		MenugreatServiceImpl plugin = new MenugreatServiceImpl();
		assertFalse(plugin.requireLicense() && plugin.hasValidLicense());

		edt(plugin::initBackoffice);
		assertEquals(List.of("Menugreat configuration"), items());

		configure(url, "a");
		edt(plugin::initBackoffice);
		assertEquals(List.of("Sync Menugreat orders", "Menugreat configuration"), items());
	}

	private static List<String> items() {
		JMenuBar menuBar = POSUtil.getBackOfficeWindow().getBackOfficeMenuBar();
		// initBackoffice runs twice, so the last menu on the bar must show the items from the
		// second call.
		JMenu menu = menuBar.getMenu(menuBar.getMenuCount() - 1);
		assertEquals("Menugreat", menu.getText());
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			items.add(menu.getItem(i).getText());
		}
		return items;
	}
}
