package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.OQApp;
import platform.OQTabDefinition;

/**
 * The root tab bar (OQTabBarController in OQMainActivity's tab host) of the sample config.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
	private OQMainActivity main;

	@Test
	public void tabsShowTheirScreensReselectPopsAndBackReturns() {
		main = AppLaunch.launch(true);
		String[] uids = {"news_list", "places_map", "web_page", "more_list"};
		for (int i = 0; i < uids.length; i++) {
			tapTab(i);
			assertEquals(uids[i], main.viewController().uid);
		}
		pushMoreRow(0);
		assertEquals("more_image", main.viewController().uid);
		main.onBackPressed();
		AppLaunch.idle();
		assertEquals("more_list", main.viewController().uid);
		pushMoreRow(1);
		tapTab(3);
		assertEquals("more_list", main.viewController().uid);
	}

	@Test
	public void tabImagesUseTheirDrawablesElseTheUnknownOnes() {
		main = launchWithTabImage("web_page", "no_such_image");
		assertEquals("[news_action, news_fore]", tabImages(0));
		assertEquals("[tab_unknown_action, tab_unknown_fore]", tabImages(2));
	}

	@Test
	public void tabWithAnUnknownControllerShowsNothing() {
		main = AppLaunch.launch(true);
		main.tabBarController.tabsById.get("web_page").controllerId = "no_such_controller";
		tapTab(2);
		assertNull(main.viewController());
		tapTab(0);
		assertEquals("news_list", main.viewController().uid);
	}

	private void tapTab(int index) {
		main.tabHost.getTabWidget().getChildAt(index).performClick();
		AppLaunch.idle();
	}

	private void pushMoreRow(int position) {
		ListView lv = list(main.viewController().getView());
		lv.performItemClick(null, position, position);
		AppLaunch.idle();
	}

	private static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = list(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}

	// The selected and the normal drawable of a tab's icon, by resource name.
	private String tabImages(int index) {
		ImageView iv = (ImageView) main.tabHost.getTabWidget().getChildAt(index).findViewById(oq.app.R.id.TabImageView);
		StateListDrawable states = (StateListDrawable) iv.getDrawable();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < states.getStateCount(); i++)
			names.add(main.getResources().getResourceEntryName(shadowOf(states.getStateDrawable(i)).getCreatedFromResId()));
		return names.toString();
	}

	// AppLaunch's steps, with the tab's image changed in the loaded config before the tab bar is built.
	@SuppressWarnings("unchecked")
	private OQMainActivity launchWithTabImage(String tabId, String image) {
		OQApp app = (OQApp) RuntimeEnvironment.getApplication();
		app.reset();
		app.onCreate();
		OQMainActivity first = Robolectric.buildActivity(OQMainActivity.class).setup().get();
		AppLaunch.idle();
		for (OQTabDefinition td : (ArrayList<OQTabDefinition>) OQApp.controllerManager().getDefinition("root_tabs").properties.get("tabs"))
			if (td.controllerId.equals(tabId))
				td.image = image;
		Intent next = shadowOf(first).getNextStartedActivity();
		OQMainActivity m = Robolectric.buildActivity(OQMainActivity.class, next).setup().get();
		AppLaunch.idle();
		return m;
	}
}
