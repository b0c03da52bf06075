/*
 * Tests the News tab with the default time zone set to UTC, so the dates of the sample feed format
 * the same on any machine; the zone is restored after each test. Tests drive taps and then read
 * rows, titles and started intents. Some change the feed source (its item selector or data url) or
 * the list's tapped-item action before a refresh. One test points the feed at a local http server
 * that holds its answer on a latch, so that the activity can be paused and resumed while the load
 * is in flight.
 */
package controllers;

import static controllers.AppDriver.findText;
import static controllers.AppDriver.rows;
import static controllers.AppDriver.tap;
import static controllers.AppDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import model.OQFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQUtil;

/**
 * The News tab: the list over the sample feed, the item page a row tap opens, and the list over a
 * source that yields nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * The machine's zone, saved in setUp and restored in tearDown so that later test classes see
	 * it unchanged.
	 */
	private TimeZone zone;
	private OQMainActivity main;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		// Set before the launch, so the list and item pages format their dates in UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		main = AppLaunch.launch(true);
	}

	@After
	public void tearDown() {
		// The app is settled first, so work still running sees UTC, and only then is the zone
		// restored.
		AppLaunch.finish();
		TimeZone.setDefault(zone);
	}

	@Test
	public void listShowsTheFeedInOrderAndHidesTheSpinnerOnceLoaded() {
		OQItemListViewController list = (OQItemListViewController) main.viewController();
		assertEquals(Arrays.asList("Sample app released", "Places tab added", "Actions explained", "Configuration in one file"), rows(list));
		// Both counts are 4, so no item of the sample feed is left out of the list.
		assertEquals(4, list.visibleCount());
		assertEquals(4, list.totalCount());
		boolean spun = false;
		// getShownDialogs also returns dialogs already dismissed. The loop requires that a
		// progress dialog was shown and that none is still showing after the load.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				spun = true;
				assertFalse(d.isShowing());
			}
		}
		assertTrue(spun);
	}

	@Test
	public void rowTapOpensTheItemPageWithFormattedValuesAndPrevNext() {
		// The title "1 of 4" is the item's position among the list's items.
		tapRow(main, 0);
		OQItemViewController page = (OQItemViewController) main.viewController();
		assertEquals("1 of 4", main.getTitle().toString());
		List<String> rows = rows(page);
		assertEquals("Title: Sample app released", rows.get(0));
		assertEquals("Date: March 2, 2026", rows.get(1));
		assertTrue(rows.contains("Link: https://www.example.com/news/released"));
		((java.util.Map<String, Object>) page.itemContext()).put("description", "Line one<br/>Line two");
		assertTrue(rows(page).contains("Story: Line one\nLine two"));
		// On the first item the "<" title-bar button is disabled; after moving forward it is
		// enabled.
		assertFalse(menuItem("<").isEnabled());

		tap(main, ">");
		assertEquals("2 of 4", main.getTitle().toString());
		assertEquals("Date: February 26, 2026", rows(page).get(1));
		assertTrue(menuItem("<").isEnabled());
		// Two more ">" taps reach the last item, where ">" is disabled.
		tap(main, ">");
		tap(main, ">");
		assertEquals("4 of 4", main.getTitle().toString());
		assertEquals("Title: Configuration in one file", rows(page).get(0));
		assertFalse(menuItem(">").isEnabled());

		// The row is found by its text, so the tap hits the link row wherever it sits, and the tap
		// starts an ACTION_VIEW intent for the link.
		tapRow(main, rows(page).indexOf("Link: https://www.example.com/news/config"));
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://www.example.com/news/config", browse.getDataString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEmptyGroupKeepsItsOwnSection() {
		// The item page's list of row groups. An empty group inserted at the front must give an
		// empty section 0, and the former first group's rows must move to section 1 unchanged.
		ArrayList<Object> groups = (ArrayList<Object>) OQApp.controllerManager().getDefinition("news_item").properties.get("groups");
		int size = ((ArrayList<?>) groups.get(0)).size();
		groups.add(0, new ArrayList<Object>());
		tapRow(main, 0);
		OQItemViewController page = (OQItemViewController) main.viewController();
		assertEquals(0, ((ArrayList<?>) page.sections.get(0)).size());
		assertEquals(size, ((ArrayList<?>) page.sections.get(1)).size());
	}

	@Test
	public void theFirstTappedItemActionEnabledForTheRowRuns() {
		OQItemListViewController list = (OQItemListViewController) main.viewController();
		// This action opens the row's link only when the row's title equals "Places tab added". It
		// is placed ahead of the list's existing tapped action.
		OQConfiguredAction browse = new OQConfiguredAction();
		browse.actionId = "open_browser";
		browse.propertyOverrides.put("baseUrl", "$ITEM(link)");
		browse.enableTest = OQUtil.ValueTestType.ValuesMustMatch;
		browse.enableTestValue1 = "$ITEM(title)";
		browse.enableTestValue2 = "Places tab added";
		list.tappedItemAction = new ArrayList<Object>(Arrays.asList(browse, list.tappedItemAction));

		// Row 1 passes the enable test, so the browser intent starts and the list stays on top.
		// Row 0 fails it and falls through to the next action, which pushes the item page.
		tapRow(main, 1);
		assertEquals("https://www.example.com/news/places", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(main.viewController() == list);
		tapRow(main, 0);
		assertTrue(main.viewController() instanceof OQItemViewController);
	}

	@Test
	public void aSourceWithNoItemsEmptiesTheList() {
		// An item selector that matches nothing in the feed leaves the list with no rows after the
		// refresh.
		feed().itemSelector = "//entry";
		refreshList();
		assertEquals(new ArrayList<String>(), rows(main.viewController()));
	}

	@Test
	public void aSourceThatFailsToLoadEmptiesTheList() {
		// A data url that cannot be loaded must empty the list and hide the activity indicator.
		feed().dataUrl = "file://#/Custom/xxxx/missing.xml";
		refreshList();
		assertEquals(new ArrayList<String>(), rows(main.viewController()));
		assertFalse(main.viewController().isActivityIndicatorShowing());
	}

	@Test
	public void aListPausedWhileItsSourceLoadsShowsTheDataOnceResumed() throws Exception {
		// The handler waits on this latch (at most 5 s), so the answer cannot arrive before the
		// activity has been paused and resumed.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = AppDriver.serve(ex -> {
			try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			AppDriver.answer(ex, 200, "<rss><channel><item><title>Fresh news</title></item></channel></rss>");
		});
		try {
			// restart returns the ActivityController that pause and resume need, along with the
			// new activity.
			ActivityController<OQMainActivity> ac = AppLaunch.restart(main);
			main = ac.get();
			feed().dataUrl = AppDriver.url(server, "/news.xml");
			main.viewController().processInvokeMethodAction("refreshDataSource", null, null);
			// The pause and resume happen while the load is still waiting for its answer.
			ac.pause().resume();
			// Releasing the latch lets the server answer; settle then waits for the background
			// load and for its result on the main looper.
			answer.countDown();
			AppLaunch.settle();
			assertEquals(Arrays.asList("Fresh news"), rows(main.viewController()));
			assertFalse(main.viewController().isActivityIndicatorShowing());
		} finally {
			// Stopping the server in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}

	private OQFeed feed() {
		// The "news_feed" source from the data store; tests change it in place before they
		// refresh.
		return (OQFeed) OQApp.dataStore().getSource("news_feed", null);
	}

	// As an invokeMethod action "refreshDataSource" on the list does.
	private void refreshList() {
		main.viewController().processInvokeMethodAction("refreshDataSource", null, null);
		AppLaunch.settle();
	}

	// The title bar button with the text, as the action bar shows it.
	private View menuItem(String text) {
		return findText(main.getWindow().getDecorView(), text);
	}
}
