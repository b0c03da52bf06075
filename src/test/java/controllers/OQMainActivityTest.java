package controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.OQAction;
import platform.OQApp;
import platform.OQConfiguredAction;

/**
 * Start, root and navigation: the app launched the way a device launches it, driven through its
 * screens, the Back key and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OQMainActivityTest {
	OQMainActivity main;

	@Before
	public void setUp() {
		main = AppLaunch.launch(true);
	}

	@Test
	public void launchShowsTheFourTabsAndTheNewsList() {
		TabWidget tabs = find(decor(), TabWidget.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			names.add(find(tabs.getChildAt(i), TextView.class).getText().toString());
		assertEquals(List.of("News", "Places", "Web", "More"), names);
		assertEquals("News", main.getTitle().toString());
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals(4, rows().getAdapter().getCount());
		assertEquals("Sample app released", ((TextView) rows().getChildAt(0)).getText().toString());
	}

	@Test
	public void optInIsAskedUntilAnswered() {
		AlertDialog optIn = optInDialog();
		assertNotNull(optIn);
		optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("oq_preference_optin", false));

		ShadowDialog.reset();
		main = AppLaunch.launch(true);
		assertNull(optInDialog());
	}

	@Test
	public void backPopsThePushedControllerInTheTab() {
		tapRow(0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertEquals("1 of 4", main.getTitle().toString());
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals("News", main.getTitle().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void popToViewControllerActionsPopTheStack() {
		tapRow(0);
		invokeAppMethod("popToViewController:", "nowhere");
		assertTrue(main.viewController() instanceof OQItemViewController);
		invokeAppMethod("popToViewController:", "news_list");
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals("News", main.getTitle().toString());
	}

	@Test
	public void singleFragmentRootShowsAloneAndBackPopsItsStack() {
		OQApp.configManager().masterConfig.rootControllerDefinitionId = "news_list";
		main = restart().get();

		assertFalse(main.isTabbed());
		assertNull(find(decor(), TabWidget.class));
		assertEquals("News", main.getTitle().toString());
		tapRow(0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertEquals("News", main.getTitle().toString());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void modalShowsOverTheStageAndBackOrDoneDismissesIt() {
		OQApp.actionManager().getAction("show_news_item").type = "modalController";
		tapRow(0);
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertFalse(main.stage.isShown());
		back();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertTrue(main.stage.isShown());
		assertEquals("News", main.getTitle().toString());

		// The Done item of the options menu goes to invokeTitleBarAction, which dismisses.
		tapRow(1);
		assertEquals("2 of 4", main.getTitle().toString());
		assertTrue(menu().performIdentifierAction(OQViewController.kModalDoneButton, 0));
		AppLaunch.idle();
		assertTrue(main.viewController() instanceof OQItemListViewController);
		assertTrue(main.stage.isShown());
	}

	@Test
	public void bottomToolbarShowsTheTopControllersActions() {
		main.tabHost.getTabWidget().getChildAt(3).performClick();
		AppLaunch.idle();
		assertEquals(0, main.toolbar.getChildCount());
		tapRow(2);
		assertEquals("Actions", main.getTitle().toString());
		assertTrue(main.toolbar.isShown());
		assertEquals(OQViewController.kToolBarIdBase, main.toolbar.getChildAt(0).getId());
		assertTrue(main.toolbar.getChildCount() > 1);
		back();
		assertEquals(0, main.toolbar.getChildCount());
	}

	@Test
	public void legalNoticesMenuItemOpensTheAboutActivity() {
		main.tabHost.getTabWidget().getChildAt(1).performClick();
		AppLaunch.idle();
		assertEquals("Places", main.getTitle().toString());
		assertTrue(menu().performIdentifierAction(OQViewController.kLegalNoticesMenuId, 0));
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(OQAboutActivity.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void rotationKeepsTheScreen() {
		ActivityController<OQMainActivity> ac = restart();
		tapRow(0);
		Configuration c = new Configuration(main.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ac.configurationChange(c);
		AppLaunch.idle();
		assertSame(main, ac.get());
		assertTrue(main.viewController() instanceof OQItemViewController);
	}

	// Restarts the current config the app's way, which starts a new OQMainActivity, and follows it.
	private ActivityController<OQMainActivity> restart() {
		OQApp.configManager().restartCurrentConfig(false);
		AppLaunch.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<OQMainActivity> ac = Robolectric.buildActivity(OQMainActivity.class, next).setup();
		AppLaunch.idle();
		main = ac.get();
		return ac;
	}

	private void invokeAppMethod(String method, String parameter) {
		OQAction a = new OQAction();
		a.uid = "test_app_method";
		a.type = "invokeAppMethod";
		a.properties.put("method", method);
		a.properties.put("parameter", parameter);
		OQApp.actionManager().addAction(a);
		OQConfiguredAction ca = new OQConfiguredAction();
		ca.actionId = a.uid;
		ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		AppLaunch.idle();
	}

	private View decor() {
		return main.getWindow().getDecorView();
	}

	private ListView rows() {
		return find(decor(), ListView.class);
	}

	private void tapRow(int position) {
		ListView lv = rows();
		lv.performItemClick(lv.getChildAt(position), position, position);
		AppLaunch.idle();
	}

	private Menu menu() {
		return find(decor(), ActionMenuView.class).getMenu();
	}

	private void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppLaunch.idle();
	}

	private static AlertDialog optInDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Allow"))
				return (AlertDialog) d;
		return null;
	}

	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v) && v.isShown())
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}
}
