/*
 * Drives the configured actions through the running app, with every test starting on the item
 * screen reached through tab 3 and then row 2. Each test checks the effects through macros,
 * started intents, dialogs and the action manager's result. openActions declares telephony before
 * launch and then opens the screen; finish ends the app and stops any test server. Most checks run
 * an action through invoke on the screen's item with property overrides, then read the outcome
 * with macro, which resolves a template against the current item. The answer latch lets a test
 * hold the local server's reply so it can observe the waiting state.
 */
package platform;

import static controllers.AppDriver.action;
import static controllers.AppDriver.findText;
import static controllers.AppDriver.serve;
import static controllers.AppDriver.tap;
import static controllers.AppDriver.tapRow;
import static controllers.AppDriver.tapTab;
import static controllers.AppDriver.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import controllers.AppDriver;
import controllers.AppLaunch;
import controllers.OQItemViewController;
import controllers.OQMainActivity;
import controllers.OQViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The config's actions as the More tab's Actions screen (an item page on contact.json) runs them:
 * its toolbar buttons, title-bar items and rows, and configured actions invoked on its item.
 */
@RunWith(RobolectricTestRunner.class)
public class OQActionManagerTest {
	private OQMainActivity main;
	private OQActionManager am;
	private HttpServer server;
	/**
	 * A count of zero lets the server answer at once; a test that wants to see the wait replaces
	 * it with a count of one before invoking.
	 */
	private CountDownLatch answer = new CountDownLatch(0);	// the test server answers once it is released

	@Before
	public void openActions() {
		// This is set before the app launches, so anything the app reads about telephony at
		// startup already sees the feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		main = AppLaunch.launch(true);
		am = OQApp.actionManager();
		// The current controller starts as the item screen opened by these taps; vc() follows it
		// as tests push and pop.
		tapTab(main, 3);
		tapRow(main, 2);
	}

	@After
	public void finish() {
		AppLaunch.finish();
		if (server != null) server.stop(0);
	}

	// ---- Job 1: buttons ----

	@Test
	public void buttonsShowByNameAndTapRunsOnTheScreensItem() {
		// Every label must be on screen as a text view, and text returns null for a missing one.
		for (String name : new String[] {"Save", "Clear", "Greet", "Reset", "+1", "Load", "Scan", "Count", "Status"})
			assertNotNull(name, text(name));
		// Overriding Save's value with the item's name shows that the button resolves macros
		// against the screen's item, which gives Sample Company instead of a fixed greeting.
		vc().actions.get(0).propertyOverrides.put("value", "$ITEM(name)");
		tap(main, "Save");
		assertEquals("Sample Company", macro("$SETTINGS(greeting)"));
		// Once an image is set, the button no longer shows its label, so it is found by its
		// toolbar id, which is the base plus its index 3.
		vc().actions.get(3).imageUrl = "btn_info";		// Reset, shown by its image
		// Controls are built from the actions, so they must be resolved again before the change
		// shows.
		redeploy();
		assertNull(text("Reset"));
		main.findViewById(OQViewController.kToolBarIdBase + 3).performClick();
		AppLaunch.settle();
		// Reset's effect, read back through the integer form of the variable macro.
		assertEquals("0", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void visibleAndEnableTestsDecideTheButtons() {
		// Status is a title-bar item from rightTitleActions, not a toolbar button, so the test
		// covers both kinds.
		OQConfiguredAction save = vc().actions.get(0), clear = vc().actions.get(1), status = vc().rightTitleActions.get(0);
		save.visibleTest = OQUtil.ValueTestType.ValuesMustMatch;
		status.visibleTest = OQUtil.ValueTestType.ValuesMustMatch;
		clear.enableTest = OQUtil.ValueTestType.ValuesMustMatch;
		for (OQConfiguredAction ca : new OQConfiguredAction[] {save, clear, status}) {
			// Both test pairs get the same values, so each action compares $VAR(mode) with edit
			// whichever test it uses; the first redeploy shows that they do not match yet.
			ca.visibleTestValue1 = ca.enableTestValue1 = "$VAR(mode)";
			ca.visibleTestValue2 = ca.enableTestValue2 = "edit";
		}
		redeploy();
		// A failed visible test removes the control, while a failed enable test keeps it but
		// disabled.
		assertNull(text("Save"));
		assertNull(text("Status"));
		assertFalse(text("Clear").isEnabled());
		// EDIT differs from edit only in case, yet the tests pass after this, so ValuesMustMatch
		// ignores case.
		invoke("setVar", "var", "mode", "value", "EDIT");
		redeploy();
		assertNotNull(text("Save"));
		assertNotNull(text("Status"));
		assertTrue(text("Clear").isEnabled());
	}

	// ---- Job 2: actions that leave the app ----

	@Test
	public void rowsDialMailAndMapTheItem() {
		// This row dials the item's phone reduced to digits: +1 415 555 0100 becomes
		// tel:14155550100.
		tapRow(main, 2);
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:14155550100", dial.getDataString());
		tapRow(main, 3);
		Intent mail = next();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The addresses, subject and body travel as extras, so the mailto URI itself stays bare.
		assertEquals("mailto:", mail.getDataString());
		assertEquals(Arrays.asList("info@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Sent from the sample app.", mail.getStringExtra(Intent.EXTRA_TEXT));
		tapRow(main, 4);
		Intent map = next();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The start and destination are form-encoded, so spaces become + and commas become %2C.
		assertEquals("http://maps.google.com/maps?saddr=Union+Square%2C+San+Francisco%2C+CA&daddr=1+Ferry+Building%2C+San+Francisco%2C+CA+94111", map.getDataString());
	}

	@Test
	public void dialTurnsLettersIntoKeypadDigits() {
		// Letters map to keypad digits, so FLOWERS gives 3569377, and the dashes are dropped.
		invoke("dial_phone", "number", "tel:1-800-FLOWERS");
		assertEquals("tel:18003569377", next().getDataString());
	}

	@Test
	public void browserUrlAddsItsParametersAndMailTakesListsAndCopies() {
		// Keys and values pair up by position, and values are resolved and then form-encoded: a
		// b&c becomes a+b%26c and $ITEM(name) becomes Sample+Company.
		invoke("open_browser", "parameterKeys", list("q", "who"), "parameterValues", list("a b&c", "$ITEM(name)"));
		assertEquals("https://www.example.com/?q=a+b%26c&who=Sample+Company", next().getDataString());
		// With no parameters given, the baseUrl opens unchanged.
		invoke("safariUrl", "baseUrl", "https://example.org/x");
		assertEquals("https://example.org/x", next().getDataString());
		// The list and the single address combine into one To array with the list first; the
		// single cc becomes a one-element array.
		invoke("sendMail", "toAddresses", list("a@x.org"), "toAddress", "b@x.org", "ccAddress", "c@x.org", "bccAddresses", list("d@x.org"));
		Intent mail = next();
		assertEquals(Arrays.asList("a@x.org", "b@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(Arrays.asList("c@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));
		assertEquals(Arrays.asList("d@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
		// No subject was configured, so no subject extra is set.
		assertNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void addPassViewsTheDownloadedPassElseOffersTheStore() throws Exception {
		// With the latch at zero, this server replies at once.
		String url = serve();
		invoke("addPass", "pass", url + "/pass.pkpass");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.apple.pkpass", view.getType());
		// The pass is downloaded into the app's cache and handed out through a content URI;
		// reading it back gives the served body.
		assertEquals("content://oq.app.fileprovider/cache/passes/pass.pkpass", view.getDataString());
		assertEquals("PASS", new String(readAll(main.getContentResolver().openInputStream(view.getData()))));
		// A 404 download ends in the failMessage dialog and an Error result.
		invoke("addPass", "pass", url + "/missing", "failMessage", "No pass");
		assertEquals("No pass", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);

		// With activity checking on, Robolectric refuses intents that no activity resolves, so
		// viewing the pass fails and the app offers the store instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		invoke("addPass", "pass", url + "/pass.pkpass");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Passbook app required", shadowOf(offer).getTitle().toString());
		// Checking is turned off again before the tap, so the store intent can start and be
		// captured.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		Intent store = next();
		assertEquals("com.android.vending", store.getPackage());
		// The store intent is pinned to the store app's package and searches for pkpass.
		assertEquals("http://play.google.com/store/search?q=pkpass", store.getDataString());
	}

	// ---- Job 3: settings and variables ----

	@Test
	public void settingsAndVariablesFromTheButtons() {
		// Save writes Hello to the greeting setting, and Clear then leaves it empty.
		tap(main, "Save");
		assertEquals("Hello", macro("$SETTINGS(greeting)"));
		tap(main, "Clear");
		assertEquals("", macro("$SETTINGS(greeting)"));
		tap(main, "Reset");
		// Two increments from 0 give 2, and the decrement below brings it back to 1.
		tap(main, "+1");
		tap(main, "+1");
		assertEquals("2", macro("$VAR(counter,n[int])"));
		invoke("decrementVar", "var", "counter");
		assertEquals("1", macro("$VAR(counter,n[int])"));
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("a", "x");
		vars.put("b", "y");
		// Each entry of the table becomes its own variable.
		invoke("setVars", "vars", vars);
		assertEquals("x-y", macro("$VAR(a)-$VAR(b)"));
	}

	@Test
	public void keychainSettingsAreKeptSecuredAndReadBack() {
		// A keychain setting is stored in plain preferences only as a [SECURED] marker under
		// oq_setting_oqmaster_ plus its name, while the macro still reads the real value.
		invoke("save_setting", "keychain", Boolean.TRUE, "value", "s3cret");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("[SECURED]", sp.getString("oq_setting_oqmaster_greeting", null));
		assertEquals("s3cret", macro("$SETTINGS(greeting)"));
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		settings.put("pin", "1234");
		settings.put("city", "Oslo");
		// Only the keys listed in keychainKeys are secured, so city stays readable in plain
		// preferences.
		invoke("saveSettings", "settings", settings, "keychainKeys", list("pin"));
		assertEquals("[SECURED]", sp.getString("oq_setting_oqmaster_pin", null));
		assertEquals("Oslo", sp.getString("oq_setting_oqmaster_city", null));
		assertEquals("1234 Oslo", macro("$SETTINGS(pin) $SETTINGS(city)"));
		invoke("clearSettings", "keys", list("pin", "city", "greeting"));
		// Cleared settings resolve to empty strings, which leaves only the separators.
		assertEquals("||", macro("$SETTINGS(pin)|$SETTINGS(city)|$SETTINGS(greeting)"));
	}

	// ---- Job 4: screens and methods ----

	// A modal and its Done: OQMainActivityTest.modalShowsOverTheStageAndBackOrDoneDismissesIt.
	@Test
	public void appMethodsPopTheStackAndShowControllerOnlyPreparesTheController() {
		// Pushing makes the new screen current, and popping returns to the item screen.
		invoke("pushController", "controllerId", "more_image");
		assertEquals("more_image", vc().uid);
		invoke("callAppMethod", "method", "popViewController");
		assertTrue(vc() instanceof OQItemViewController);
		invoke("pushController", "controllerId", "more_image");
		// Popping to an id that is not on the stack gives Error and leaves the stack as it was.
		invoke("callAppMethod", "method", "popToViewController:", "parameter", "nowhere");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		assertEquals("more_image", vc().uid);
		// more_list lies below the item screen, so popping to it removes both screens above it.
		invoke("callAppMethod", "method", "popToViewController:", "parameter", "more_list");
		assertEquals("more_list", vc().uid);
		// This reopens the item screen from the list, so the root pop below has two screens to
		// remove.
		tapRow(main, 2);
		invoke("pushController", "controllerId", "more_image");
		invoke("callAppMethod", "method", "popToRootViewController");
		assertEquals("more_list", vc().uid);

		// showController prepares the controller that macros use but does not push it, so the
		// visible screen stays more_list.
		invoke("showController", "controllerId", "more_image");
		assertEquals("more_list", vc().uid);
		assertEquals("more_image", OQApp.viewMacroViewController().uid);
	}

	@Test
	public void methodsReachTheControllerAndTheApp() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The title is resolved against the item before it is set.
		props.put("title", "Renamed $ITEM(name)");
		invoke("setProperties", "parameter", props);
		assertEquals("Renamed Sample Company", vc().title);
		// callMethod reaches the current controller; a known method yields Success, while an
		// unknown app method yields Error.
		invoke("callMethod", "method", "hideToolbar");
		assertEquals(OQActionManager.OQActionResult.Success, am.actionResult);
		invoke("callAppMethod", "method", "noSuchMethod");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		invoke("callAppMethod", "method", "markDataSourceForReload:", "parameter", "contact_json");
		// remove checks that the key was added and also clears it, so the next assertion sees only
		// the second call's entry.
		assertNotNull(OQApp.dataStore().reloadList().remove(OQDataStore.syntheticKeyForSourceKey("contact_json", null)));
		// An empty share key maps to the same synthetic key as a null one.
		invoke("callAppMethod", "method", "markDataSourceForReload:withShareKey:", "parameter1", "contact_json", "parameter2", "");
		assertTrue(OQApp.dataStore().reloadList().containsKey(OQDataStore.syntheticKeyForSourceKey("contact_json", null)));
	}

	// ---- Job 5: messages and lists ----

	@Test
	public void countListRunsInOrderAndShowsTheStatusPopup() {
		// Reset and Save leave counter at 0 and greeting at Hello; the popup's Counter: 1 then
		// shows that Count's earlier steps ran before its message was built.
		tap(main, "Reset");
		tap(main, "Save");
		tap(main, "Count");
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Status", shadowOf(popup).getTitle().toString());
		assertEquals("Counter: 1\nGreeting: Hello", shadowOf(popup).getMessage().toString());
		// The dialog belongs to the activity's window, not to the Application context.
		assertSame(main, activityOf(popup));
	}

	@Test
	public void popupAndSheetOfferTheirActionsAndRunTheChosenOne() {
		// named labels each chosen action, and the popup appends OK after them.
		invoke("popupMessage", "title", "Pick", "message", "One", "actions", list(named("set_var", "Zero"), named("save_setting", "Keep")));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		// The title and message are joined by a newline into the dialog's title.
		assertEquals("Pick\nOne", shadowOf(popup).getTitle().toString());
		assertEquals(Arrays.asList("Zero", "Keep", "OK"), items(popup));
		// Index 1 is Keep, which saves Hello as the greeting.
		shadowOf(popup).clickOnItem(1);
		AppLaunch.settle();
		assertEquals("Hello", macro("$SETTINGS(greeting)"));

		invoke("showActionSheet", "title", "ignored", "actions", list(named("set_var", "Zero")));
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		// The sheet ignores its configured title in favour of a fixed prompt, and it ends with
		// Cancel instead of OK.
		assertEquals("Choose an option:\n ", shadowOf(sheet).getTitle().toString());
		assertEquals(Arrays.asList("Zero", "Cancel"), items(sheet));
		shadowOf(sheet).clickOnItem(0);
		AppLaunch.settle();
		assertEquals("0", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void actionListStopsOnErrorUnlessToldToContinue() {
		tap(main, "Reset");
		OQConfiguredAction bad = action("setVar");			// no var: an error
		// setVar without a var fails, which stops the list, so the increment never runs and
		// counter stays 0.
		invoke("actionList", "actions", list(bad, action("increment_var")));
		assertEquals("0", macro("$VAR(counter,n[int])"));
		// With continueOnError the increment runs despite the failure, so 0 becomes 1.
		invoke("actionList", "actions", list(bad, action("increment_var")), "continueOnError", "yes");
		assertEquals("1", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void actionListStopsOnCancelUnlessToldToContinue() {
		tap(main, "Reset");
		// Cancelling the prompt's screen yields a cancel that stops the list; YES in upper case
		// works as well as yes for continueOnCancel.
		invoke("actionList", "actions", list(action("prompt_greeting"), action("increment_var")));
		main.viewController().cancel();
		AppLaunch.settle();
		assertEquals("0", macro("$VAR(counter,n[int])"));
		invoke("actionList", "actions", list(action("prompt_greeting"), action("increment_var")), "continueOnCancel", "YES");
		main.viewController().cancel();
		AppLaunch.settle();
		assertEquals("1", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void cancellingAChooserLetsTheListGoOn() {
		tap(main, "Reset");
		OQConfiguredAction sheet = action("showActionSheet", "actions", list(named("save_setting", "Keep")));
		invoke("actionList", "actions", list(sheet, action("increment_var")));
		// Dismissing the sheet without a choice does not stop the list: the increment still runs,
		// and the list has ended afterwards.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppLaunch.settle();
		assertEquals("1", macro("$VAR(counter,n[int])"));
		assertFalse(am.listRunning());
	}

	// ---- Job 6: network actions ----

	@Test
	public void loadButtonInvokesTheUrlAndReportsSuccess() {
		// The success message appears, and the wait indicator is gone once the load ends.
		tap(main, "Load");
		assertEquals("The news file was loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(vc().isActivityIndicatorShowing());
	}

	@Test
	public void fetchDataWaitsThenReportsSuccessOrFailureOnTheActivity() throws Exception {
		String url = serve();
		answer = new CountDownLatch(1);
		// This returns while the server is still held by the latch, so the wait indicator can be
		// seen.
		invokeNoWait("fetchData", "url", url + "/data", "waitMessage", "Wait", "succeedMessage", "Got it", "failMessage", "Failed");
		assertTrue(vc().isActivityIndicatorShowing());
		// Releasing the latch lets the server answer, and settling delivers the result.
		answer.countDown();
		AppLaunch.settle();
		assertFalse(vc().isActivityIndicatorShowing());
		assertEquals("Got it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// /missing answers 404, which gives the fail message on the activity and an Error result.
		invoke("fetchData", "url", url + "/missing", "succeedMessage", "Got it", "failMessage", "Failed");
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed", shadowOf(failed).getMessage().toString());
		assertSame(main, activityOf(failed));
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
	}

	@Test
	public void aLoadThatDeliversNothingFailsAndEndsTheAction() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the load delivers nothing, yet the action must still end, hide
		// its indicator and show its failMessage.
		shadowOf(cm).setActiveNetworkInfo(null);
		invoke("invokeUrl", "url", "http://127.0.0.1:9/x", "waitMessage", "Wait", "failMessage", "Offline");
		assertFalse(am.actionRunning());
		assertFalse(vc().isActivityIndicatorShowing());
		assertEquals("Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void loadDataSourceFeedsResponseMacros() {
		// The loaded source becomes the last response, so $RESPONSE reads its fields.
		invoke("loadDataSource", "uid", "contact_json", "succeedMessage", "Loaded");
		assertEquals("Sample Company / info@example.com", macro("$RESPONSE(name) / $RESPONSE(email)"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Loaded", shadowOf(done).getMessage().toString());
		assertSame(main, activityOf(done));
		invoke("loadDataSource", "uid", "no_such_source");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
	}

	@Test
	public void loadedSourcesReloadAfterTheLoadEnds() {
		// contact_json becomes the last response before both are marked for reload below.
		invoke("loadDataSource", "uid", "contact_json");
		// The last response and the loaded source are marked for reload and read again.
		invoke("callAppMethod", "method", "markDataSourceForReload:withShareKey:", "parameter1", "oq_lastresponse", "parameter2", "");
		assertEquals("Sample Company", macro("$RESPONSE(name)"));
		invoke("callAppMethod", "method", "markDataSourceForReload:withShareKey:", "parameter1", "contact_json", "parameter2", "");
		invoke("callAppMethod", "method", "popViewController");
		tapRow(main, 2);
		// Reopening the item screen after the reload mark still gives the same item data.
		assertEquals("Sample Company", macro("$ITEM(name)"));
	}

	@Test
	public void loadDataSourceWhoseClassCannotBeMadeFailsAndEnds() {
		// A definition that names a class which does not exist makes source creation fail; the
		// action must still end with its fail message and hide the wait indicator.
		OQDataSourceDefinition def = new OQDataSourceDefinition();
		def.uid = "broken";
		def.className = "NoSuchSource";
		OQApp.dataStore().addDefinition(def);
		invoke("loadDataSource", "uid", "broken", "waitMessage", "Wait", "failMessage", "Not loaded");
		assertEquals("Not loaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		assertFalse(am.actionRunning());
		assertFalse(vc().isActivityIndicatorShowing());
	}

	@Test
	public void loadDataSourceThatCannotBeHadEndsInItsFailMessage() throws Exception {
		// Offline, a source whose server fails and that holds no cached copy has no data.
		Hashtable<String, Object> sc = new Hashtable<String, Object>();
		// The sourceContext points this load at the 404 path under the share key failing; with
		// reload forced and no network, nothing loads and $RESPONSE is left empty.
		sc.put("dataUrl", serve() + "/missing");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		invoke("loadDataSource", "uid", "contact_json", "shareKey", "failing", "sourceContext", sc, "reload", "yes",
				"succeedMessage", "Loaded", "failMessage", "Not loaded");
		assertEquals("Not loaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		assertEquals("", macro("$RESPONSE(name)"));
	}

	// ---- Job 7: scan a code ----

	@Test
	public void scanAsksTheScannerAppAndKeepsItsResult() {
		tap(main, "Scan");
		// The action keeps running until the scanner's result comes back.
		assertTrue(am.actionRunning());
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The $1 in the scanned text is stored literally, not resolved as a macro.
		Intent result = new Intent().putExtra("SCAN_RESULT", "hello $1").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
		AppLaunch.settle();
		assertFalse(am.actionRunning());
		assertEquals("QR_CODE", OQApp.appDelegate().statusValueForKey("last_scan_code_type"));
		assertEquals("hello $1", OQApp.appDelegate().statusValueForKey("last_scan_code_result"));

		tap(main, "Scan");
		// A cancelled scan yields Cancel and resets the stored result to an empty string.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(OQActionManager.OQActionResult.Cancel, am.actionResult);
		assertEquals("", OQApp.appDelegate().statusValueForKey("last_scan_code_result"));
	}

	@Test
	public void scanWithoutAScannerAppFails() {
		// With activity checking on, no scanner app resolves, so the scan ends at once with Error.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(main, "Scan");
		assertFalse(am.actionRunning());
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
	}

	// ---- Job 10: configDidShowAction ----

	@Test
	public void configDidShowActionRanOnceAfterTheConfigShowed() {
		assertEquals("I", macro("$VAR(config_shows)"));
	}

	// ---- helpers ----

	private OQViewController vc() {
		return main.viewController();
	}

	private String macro(String template) {
		// The template is resolved against the current screen's item, so $ITEM, $VAR, $SETTINGS
		// and $RESPONSE read what the app would.
		return OQApp.macroManager().resolveMacro(template, vc().itemContext(), null);
	}

	private static ArrayList<Object> list(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	/**
	 * The name becomes the label that popups and sheets list for the action.
	 */
	private static OQConfiguredAction named(String actionId, String name) {
		OQConfiguredAction ca = action(actionId);
		ca.name = name;
		return ca;
	}

	// Invokes a configured action on the screen's item, as a button does, with these overrides.
	private void invoke(String actionId, Object... overrides) {
		AppDriver.invokeOnScreen(main, actionId, overrides);
	}

	// The same, leaving what it started in the background running.
	private void invokeNoWait(String actionId, Object... overrides) {
		action(actionId, overrides).invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(vc().itemContext(), null, vc().itemIdKeyPath, null, null);
		AppLaunch.idle();
	}

	private void redeploy() {
		// The screen's controls are resolved again so edited actions take effect, and idling lets
		// the views update.
		vc().resolveControls(true);
		AppLaunch.idle();
	}

	private TextView text(String label) {
		// Searches the whole window for a text view with this label and returns null when there is
		// none.
		return findText(main.getWindow().getDecorView(), label);
	}

	private Intent next() {
		// Each call takes the next started intent off Robolectric's queue, so the calls must
		// follow the order in which the actions ran.
		return shadowOf(main).getNextStartedActivity();
	}

	// The activity whose window a dialog belongs to (null for the Application).
	private static Activity activityOf(AlertDialog d) {
		Context c = d.getContext();
		// A dialog's context may wrap the activity, so base contexts are unwrapped until an
		// activity or a non-wrapper is reached.
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return (c instanceof Activity) ? (Activity) c : null;
	}

	private static java.util.List<String> items(AlertDialog d) {
		ArrayList<String> r = new ArrayList<String>();
		// The labels of a list dialog's items, in display order.
		for (CharSequence c : shadowOf(d).getItems()) r.add(c.toString());
		return r;
	}

	// The test server answers once the answer latch is released: data, a pass, or 404 for /missing.
	private String serve() throws Exception {
		server = AppDriver.serve(ex -> {
			// The handler blocks until the latch opens or five seconds pass, and an interrupt is
			// swallowed so a reply still goes out.
			try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			String path = ex.getRequestURI().getPath();
			// /missing gets 404 with no body; any other path gets PASS when it ends in .pkpass and
			// data otherwise.
			AppDriver.answer(ex, path.equals("/missing") ? 404 : 200, path.equals("/missing") ? null : path.endsWith(".pkpass") ? "PASS" : "data");
		});
		return url(server, "");
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[256];
		// Copies the stream in 256-byte chunks until read returns no more bytes.
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}
}
