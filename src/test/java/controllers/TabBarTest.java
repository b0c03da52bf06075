/*
 * Checks the root tab bar: which screen each tab shows, that reselecting a tab pops to its root,
 * the fallback tab images, that a system-item tab is left out and that a tab with an unknown
 * controller shows nothing. Tests that change the root_tabs definition restart the activity so the
 * bar is rebuilt from it; setUp launches and finish tears down each time.
 */
package controllers;

import static controllers.AppDriver.tapRow;
import static controllers.AppDriver.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;
import platform.OQTabDefinition;

/**
 * The root tab bar (OQTabBarController in OQMainActivity's tab host) of the sample config.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
	private OQMainActivity main;

	@Before
	public void setUp() {
		main = AppLaunch.launch(true);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void tabsShowTheirScreensAndReselectPopsToTheRoot() {
		// The controller uid expected behind each tab, in tab order.
		String[] uids = {"news_list", "places_map", "web_page", "more_list"};
		for (int i = 0; i < uids.length; i++) {
			tapTab(main, i);
			assertEquals(uids[i], main.viewController().uid);
		}
		// Row 1 of the More list pushes more_imagetab; tapping tab 3 again then pops back to
		// more_list.
		tapRow(main, 1);
		assertEquals("more_imagetab", main.viewController().uid);
		tapTab(main, 3);
		assertEquals("more_list", main.viewController().uid);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tabImagesUseTheirDrawablesElseTheUnknownOnes() {
		// Only the web_page tab's image is renamed, to a drawable that does not exist.
		for (OQTabDefinition td : (ArrayList<OQTabDefinition>) OQApp.controllerManager().getDefinition("root_tabs").properties.get("tabs"))
			if (td.controllerId.equals("web_page"))
				td.image = "no_such_image";
		// Restarted so the tab views are rebuilt from the changed definition.
		main = AppLaunch.restart(main).get();
		assertEquals("[news_action, news_fore]", tabImages(0));
		// The web_page tab, at index 2, falls back to the tab_unknown drawables.
		assertEquals("[tab_unknown_action, tab_unknown_fore]", tabImages(2));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSystemItemTabIsLeftOutAndTheTabsAfterItShowTheirScreens() {
		OQTabDefinition system = new OQTabDefinition();
		system.controllerId = "system_more";
		// This name marks a system item; inserted at index 1, it makes five definitions, yet the
		// bar shows 4 tabs and tab 1 is still Places.
		system.name = "UITabBarSystemItemMore";
		((ArrayList<OQTabDefinition>) OQApp.controllerManager().getDefinition("root_tabs").properties.get("tabs")).add(1, system);
		main = AppLaunch.restart(main).get();
		assertEquals(4, main.tabHost.getTabWidget().getTabCount());
		tapTab(main, 1);
		assertEquals("places_map", main.viewController().uid);
		tapTab(main, 3);
		assertEquals("more_list", main.viewController().uid);
	}

	@Test
	public void tabWithAnUnknownControllerShowsNothing() {
		// The live tab definition is changed without a restart; tapping the tab then finds no
		// controller, and tab 0 still works afterwards.
		main.tabBarController.tabsById.get("web_page").controllerId = "no_such_controller";
		tapTab(main, 2);
		assertNull(main.viewController());
		tapTab(main, 0);
		assertEquals("news_list", main.viewController().uid);
	}

	// The selected and the normal drawable of a tab's icon, by resource name.
	private String tabImages(int index) {
		// The tab widget's child at an index is that tab's view.
		ImageView iv = (ImageView) main.tabHost.getTabWidget().getChildAt(index).findViewById(oq.app.R.id.TabImageView);
		StateListDrawable states = (StateListDrawable) iv.getDrawable();
		ArrayList<String> names = new ArrayList<String>();
		// Each state drawable is traced back to the resource it was created from, in the state
		// list's order.
		for (int i = 0; i < states.getStateCount(); i++)
			names.add(main.getResources().getResourceEntryName(shadowOf(states.getStateDrawable(i)).getCreatedFromResId()));
		return names.toString();
	}
}
