/*
 * Tests the main activity's launch and navigation: tab names, the opt-in dialog and its stored
 * answer, Back popping pushed and modal controllers, the top controller's toolbar, rotation, a
 * single-fragment root, and starts with the app ids or the config missing. Tests drive the app
 * through AppDriver and AppLaunch. back() sends a key down and a key up and then runs the looper.
 * Some tests change the config manager or the app directly before a restart or a fresh start.
 */
package controllers;

import static controllers.AppDriver.find;
import static controllers.AppDriver.tapRow;
import static controllers.AppDriver.tapTab;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import platform.OQApp;
import platform.OQConfig;
import platform.OQConfigManager;
import platform.OQRect;

/**
 * Start, root and navigation: the app launched the way a device launches it, driven through its
 * screens, the Back key and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OQMainActivityTest {
	/**
	 * The activity AppLaunch followed; tests that restart the app reassign it.
	 */
	OQMainActivity main;

	@Before
	public void setUp() {
		main = AppLaunch.launch(true);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void launchShowsTheFourTabsAndTheNewsList() {
		// Each tab's name is the first visible TextView inside its indicator.
		TabWidget tabs = find(decor(), TabWidget.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			names.add(find(tabs.getChildAt(i), TextView.class).getText().toString());
		assertEquals(List.of("News", "Places", "Web", "More"), names);
		assertEquals("News", main.getTitle().toString());
		assertTrue(main.viewController() instanceof OQItemListViewController);
	}

	@Test
	public void optInIsAskedUntilAnswered() {
		AlertDialog optIn = optInDialog();
		assertNotNull(optIn);
		// Accepting stores oq_preference_optin as true in the default shared preferences.
		optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("oq_preference_optin", false));

		// Clearing the shown dialogs means the relaunch's check sees only its own dialogs. The
		// stored answer survives the relaunch, so no opt-in dialog is asked.
		ShadowDialog.reset();
		main = AppLaunch.launch(true);
		assertNull(optInDialog());
	}

	@Test
	public void backPopsThePushedControllerInTheTab() {
		tapRow(main, 0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertEquals("1 of 4", main.getTitle().toString());
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals("News", main.getTitle().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void singleFragmentRootShowsAloneAndBackPopsItsStack() {
		// The news list becomes the root instead of the tab bar, and restart starts a new activity
		// built from it.
		OQApp.configManager().masterConfig.rootControllerDefinitionId = "news_list";
		main = AppLaunch.restart(main).get();

		assertFalse(main.isTabbed());
		assertNull(find(decor(), TabWidget.class));
		assertEquals("News", main.getTitle().toString());
		tapRow(main, 0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals("News", main.getTitle().toString());
		assertFalse(main.isFinishing());
		// With only the root left, a second Back finishes the activity.
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void modalShowsOverTheStageAndBackOrDoneDismissesIt() {
		// Changing the action's type makes the row tap present the item page modally, which hides
		// the stage.
		OQApp.actionManager().getAction("show_news_item").type = "modalController";
		tapRow(main, 0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertFalse(main.stage.isShown());
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertTrue(main.stage.isShown());
		assertEquals("News", main.getTitle().toString());

		// The Done item of the options menu goes to invokeTitleBarAction, which dismisses.
		tapRow(main, 1);
		assertEquals("2 of 4", main.getTitle().toString());
		// Returns true only when the menu handled the Done item.
		assertTrue(find(decor(), ActionMenuView.class).getMenu().performIdentifierAction(OQViewController.kModalDoneButton, 0));
		AppLaunch.idle();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertTrue(main.stage.isShown());
	}

	@Test
	public void bottomToolbarShowsTheTopControllersActions() {
		tapTab(main, 3);
		// The More list shows no toolbar items; the Actions screen shows some, and Back clears
		// them again.
		assertEquals(0, main.toolbar.getChildCount());
		tapRow(main, 2);
		assertEquals("Actions", main.getTitle().toString());
		assertTrue(main.toolbar.isShown());
		assertTrue(main.toolbar.getChildCount() > 0);
		back();
		assertEquals(0, main.toolbar.getChildCount());
	}

	@Test
	public void theForegroundImageFrameIsTheMainViewBelowAPin() {
		OQViewController vc = main.viewController();
		// After a pin above the main view and a layout, the foreground rect's y and height must
		// equal the main view's top and height.
		vc.contentView().addTopPin(new View(main), 40);
		vc.contentView().requestLayout();
		AppLaunch.idle();
		OQRect shown = vc.getForegroundRect();
		assertEquals(vc.contentView().mainView.getTop(), (int) shown.y);
		assertEquals(vc.contentView().mainView.getHeight(), (int) shown.height);
	}

	@Test
	public void rotationKeepsTheScreen() {
		// restart supplies the ActivityController that configurationChange needs.
		ActivityController<OQMainActivity> ac = AppLaunch.restart(main);
		main = ac.get();
		tapRow(main, 0);
		Configuration c = new Configuration(main.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ac.configurationChange(c);
		AppLaunch.idle();
		// The same activity instance survives the orientation change and keeps the pushed item
		// page on top.
		assertSame(main, ac.get());
		assertTrue(main.viewController() instanceof OQItemViewController);
	}

	@Test
	public void aStartGoesOnWhenInfoPlistLacksTheAppIds() {
		OQApp app = OQApp.sharedInstance();
		OQApp.infoDictionary().clear();	// as when Info.plist lacks them or could not be read
		// setUp's launch counted one start; this new activity, with launching set and the ids
		// gone, must still count the second one.
		app.launching = true;
		Robolectric.buildActivity(OQMainActivity.class).setup();
		assertEquals(2, app.appStarts);
	}

	@Test
	public void withNoConfigLoadedAStartAndADisplayByUidShowNothingAndEnd() {
		OQConfigManager cm = OQApp.configManager();
		OQConfig master = cm.masterConfig;
		cm.masterConfig = cm.workingConfig = cm.currentConfig = null;	// as a masterConfig that did not load leaves them
		OQApp app = OQApp.sharedInstance();
		app.launching = true;
		// With no config loaded, neither the load nor a display of "news" by uid may start an
		// activity or leave work pending.
		app.loadConfigurationIfNeeded();
		cm.displayConfig("news", false);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 20 main-looper tasks run, so work that keeps posting itself ends the loop and
		// fails the idle assert.
		for (int i = 0; i < 20 && !looper.isIdle(); i++)
			looper.runOneTask();
		cm.masterConfig = master;	// an operation that did not end goes back to it at the test's end, so it fails, not hangs
		assertTrue(looper.isIdle());
		assertNull(cm.currentConfig);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private View decor() {
		return main.getWindow().getDecorView();
	}

	private void back() {
		// A Back press is a key down followed by a key up; the idle runs whatever they post.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppLaunch.idle();
	}

	private static AlertDialog optInDialog() {
		// The opt-in dialog is the showing AlertDialog whose title starts with "Allow"; null when
		// there is none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Allow"))
				return (AlertDialog) d;
		return null;
	}
}
