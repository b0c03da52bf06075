package platform;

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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import controllers.AppLaunch;
import controllers.OQImageViewController;
import controllers.OQItemViewController;
import controllers.OQMainActivity;
import controllers.OQViewController;

import java.net.InetSocketAddress;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The config's actions as the More tab's Actions screen (an item page on contact.json) runs them:
 * its toolbar buttons, title-bar items and rows, and configured actions invoked on its item.
 */
@RunWith(RobolectricTestRunner.class)
public class OQActionManagerTest {
	private OQMainActivity main;
	private OQActionManager am;
	private HttpServer server;
	private CountDownLatch answer = new CountDownLatch(0);	// the test server answers once it is released

	@Before
	public void openActions() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		main = AppLaunch.launch(true);
		am = OQApp.actionManager();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		AppLaunch.idle();
		find(ListView.class).performItemClick(null, 2, 2);
		AppLaunch.idle();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	// ---- Job 1: buttons ----

	@Test
	public void buttonsShowByNameAndTapRunsOnTheScreensItem() {
		for (String name : new String[] {"Save", "Clear", "Greet", "Reset", "+1", "Load", "Scan", "Count", "Status"})
			assertNotNull(name, text(name));
		vc().actions.get(0).propertyOverrides.put("value", "$ITEM(name)");
		click("Save");
		assertEquals("Sample Company", macro("$SETTINGS(greeting)"));
		vc().actions.get(3).imageUrl = "btn_info";		// Reset, shown by its image
		redeploy();
		assertNull(text("Reset"));
		main.findViewById(OQViewController.kToolBarIdBase + 3).performClick();
		settle();
		assertEquals("0", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void visibleAndEnableTestsDecideTheButtons() {
		OQConfiguredAction save = vc().actions.get(0), clear = vc().actions.get(1), status = vc().rightTitleActions.get(0);
		save.visibleTest = OQUtil.ValueTestType.ValuesMustMatch;
		status.visibleTest = OQUtil.ValueTestType.ValuesMustMatch;
		clear.enableTest = OQUtil.ValueTestType.ValuesMustMatch;
		for (OQConfiguredAction ca : new OQConfiguredAction[] {save, clear, status}) {
			ca.visibleTestValue1 = ca.enableTestValue1 = "$VAR(mode)";
			ca.visibleTestValue2 = ca.enableTestValue2 = "edit";
		}
		redeploy();
		assertNull(text("Save"));
		assertNull(text("Status"));
		assertFalse(text("Clear").isEnabled());
		invoke("setVar", "var", "mode", "value", "EDIT");
		redeploy();
		assertNotNull(text("Save"));
		assertNotNull(text("Status"));
		assertTrue(text("Clear").isEnabled());
	}

	// ---- Job 2: actions that leave the app ----

	@Test
	public void rowsDialMailAndMapTheItem() {
		tapRow(2);
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:14155550100", dial.getDataString());
		tapRow(3);
		Intent mail = next();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(Arrays.asList("info@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Sent from the sample app.", mail.getStringExtra(Intent.EXTRA_TEXT));
		tapRow(4);
		Intent map = next();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?saddr=Union+Square%2C+San+Francisco%2C+CA&daddr=1+Ferry+Building%2C+San+Francisco%2C+CA+94111", map.getDataString());
		tapRow(5);
		assertEquals("https://www.example.com/", next().getDataString());
	}

	@Test
	public void dialTurnsLettersIntoKeypadDigits() {
		invoke("dial_phone", "number", "tel:1-800-FLOWERS");
		assertEquals("tel:18003569377", next().getDataString());
	}

	@Test
	public void browserUrlAddsItsParametersAndMailTakesListsAndCopies() {
		invoke("open_browser", "parameterKeys", list("q", "who"), "parameterValues", list("a b&c", "$ITEM(name)"));
		assertEquals("https://www.example.com/?q=a+b%26c&who=Sample+Company", next().getDataString());
		invoke("safariUrl", "baseUrl", "https://example.org/x");
		assertEquals("https://example.org/x", next().getDataString());
		invoke("sendMail", "toAddresses", list("a@x.org"), "toAddress", "b@x.org", "ccAddress", "c@x.org", "bccAddresses", list("d@x.org"));
		Intent mail = next();
		assertEquals(Arrays.asList("a@x.org", "b@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(Arrays.asList("c@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));
		assertEquals(Arrays.asList("d@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
		assertNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void addPassViewsTheDownloadedPassElseOffersTheStore() throws Exception {
		String url = serve();
		invoke("addPass", "pass", url + "/pass.pkpass");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.apple.pkpass", view.getType());
		assertEquals("content://oq.app.fileprovider/cache/passes/pass.pkpass", view.getDataString());
		assertEquals("PASS", new String(readAll(main.getContentResolver().openInputStream(view.getData()))));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		invoke("addPass", "pass", url + "/pass.pkpass");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Passbook app required", shadowOf(offer).getTitle().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		Intent store = next();
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("http://play.google.com/store/search?q=pkpass", store.getDataString());
	}

	// ---- Job 3: settings and variables ----

	@Test
	public void settingsAndVariablesFromTheButtons() {
		click("Save");
		assertEquals("Hello", macro("$SETTINGS(greeting)"));
		click("Clear");
		assertEquals("", macro("$SETTINGS(greeting)"));
		click("Reset");
		click("+1");
		click("+1");
		assertEquals("2", macro("$VAR(counter,n[int])"));
		invoke("decrementVar", "var", "counter");
		assertEquals("1", macro("$VAR(counter,n[int])"));
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("a", "x");
		vars.put("b", "y");
		invoke("setVars", "vars", vars);
		assertEquals("x-y", macro("$VAR(a)-$VAR(b)"));
	}

	@Test
	public void keychainSettingsAreKeptSecuredAndReadBack() {
		invoke("save_setting", "keychain", Boolean.TRUE, "value", "s3cret");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("[SECURED]", sp.getString("oq_setting_oqmaster_greeting", null));
		assertFalse(sp.getAll().toString().contains("s3cret"));
		assertEquals("s3cret", macro("$SETTINGS(greeting)"));
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		settings.put("pin", "1234");
		settings.put("city", "Oslo");
		invoke("saveSettings", "settings", settings, "keychainKeys", list("pin"));
		assertEquals("[SECURED]", sp.getString("oq_setting_oqmaster_pin", null));
		assertEquals("1234 Oslo", macro("$SETTINGS(pin) $SETTINGS(city)"));
		invoke("clearSettings", "keys", list("pin", "city", "greeting"));
		assertEquals("||", macro("$SETTINGS(pin)|$SETTINGS(city)|$SETTINGS(greeting)"));
	}

	// ---- Job 4: screens and methods ----

	@Test
	public void controllersArePushedShownModallyAndPopped() {
		invoke("pushController", "controllerId", "more_image");
		assertEquals("more_image", main.viewController().uid);
		invoke("callAppMethod", "method", "popViewController");
		assertTrue(main.viewController() instanceof OQItemViewController);

		invoke("modalController", "controllerId", "more_image");
		OQViewController modal = main.viewController();
		assertTrue(modal instanceof OQImageViewController);
		click(OQUtil.localizedString("strDone"));
		assertTrue(main.viewController() instanceof OQItemViewController);

		invoke("showController", "controllerId", "more_image");
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertEquals("more_image", OQApp.viewMacroViewController().uid);

		invoke("pushController", "controllerId", "more_image");
		invoke("callAppMethod", "method", "popToViewController:", "parameter", "more_list");
		assertEquals("more_list", main.viewController().uid);
		invoke("callAppMethod", "method", "popToViewController:", "parameter", "nowhere");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		find(ListView.class).performItemClick(null, 2, 2);
		invoke("callAppMethod", "method", "popToRootViewController");
		assertEquals("more_list", main.viewController().uid);
	}

	@Test
	public void methodsReachTheControllerAndTheApp() throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("title", "Renamed $ITEM(name)");
		invoke("setProperties", "parameter", props);
		assertEquals("Renamed Sample Company", vc().title);
		invoke("callMethod", "method", "hideToolbar");
		assertEquals(OQActionManager.OQActionResult.Success, am.actionResult);
		invoke("callAppMethod", "method", "noSuchMethod");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
		invoke("callAppMethod", "method", "markDataSourceForReload:withShareKey:", "parameter1", "contact_json", "parameter2", "");
		assertTrue(OQApp.dataStore().reloadList().containsKey(OQDataStore.syntheticKeyForSourceKey("contact_json", null)));
		// the next read reloads it: let that load end within this test
		OQDataStore.OQDataSource src = (OQDataStore.OQDataSource) OQApp.dataStore().getSource("contact_json", null);
		for (int i = 0; i < 100 && src.isLoading(); i++) { Thread.sleep(20); settle(); }
	}

	@Test
	public void prevAndNextItemStepThroughTheNewsList() {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		AppLaunch.idle();
		find(ListView.class).performItemClick(null, 0, 0);
		AppLaunch.idle();
		Object first = main.viewController().itemContext();
		invoke("nextItem");
		Object second = main.viewController().itemContext();
		assertFalse(first == second);
		invoke("prevItem");
		assertSame(first, main.viewController().itemContext());
	}

	// ---- Job 5: messages and lists ----

	@Test
	public void countListRunsInOrderAndShowsTheStatusPopup() {
		click("Reset");
		click("Save");
		click("Count");
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Status", shadowOf(popup).getTitle().toString());
		assertEquals("Counter: 1\nGreeting: Hello", shadowOf(popup).getMessage().toString());
		assertSame(main, activityOf(popup));
	}

	@Test
	public void popupAndSheetOfferTheirActionsAndRunTheChosenOne() {
		invoke("popupMessage", "title", "Pick", "message", "One", "actions", list(action("set_var", "Zero"), action("save_setting", "Keep")));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick\nOne", shadowOf(popup).getTitle().toString());
		assertEquals(Arrays.asList("Zero", "Keep", "OK"), items(popup));
		shadowOf(popup).clickOnItem(1);
		settle();
		assertEquals("Hello", macro("$SETTINGS(greeting)"));

		invoke("showActionSheet", "title", "ignored", "actions", list(action("set_var", "Zero")));
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose an option:\n ", shadowOf(sheet).getTitle().toString());
		assertEquals(Arrays.asList("Zero", "Cancel"), items(sheet));
		shadowOf(sheet).clickOnItem(0);
		settle();
		assertEquals("0", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void actionListStopsOnErrorUnlessToldToContinue() {
		click("Reset");
		OQConfiguredAction bad = action("setVar", null);			// no var: an error
		invoke("actionList", "actions", list(bad, action("increment_var", null)));
		assertEquals("0", macro("$VAR(counter,n[int])"));
		invoke("actionList", "actions", list(bad, action("increment_var", null)), "continueOnError", "yes");
		assertEquals("1", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void actionListStopsOnCancelUnlessToldToContinue() {
		click("Reset");
		invoke("actionList", "actions", list(action("prompt_greeting", null), action("increment_var", null)));
		main.viewController().cancel();
		settle();
		assertEquals("0", macro("$VAR(counter,n[int])"));
		invoke("actionList", "actions", list(action("prompt_greeting", null), action("increment_var", null)), "continueOnCancel", "YES");
		main.viewController().cancel();
		settle();
		assertEquals("1", macro("$VAR(counter,n[int])"));
	}

	@Test
	public void cancellingAChooserLetsTheListGoOn() {
		click("Reset");
		OQConfiguredAction sheet = action("showActionSheet", null);
		sheet.propertyOverrides.put("actions", list(action("save_setting", "Keep")));
		invoke("actionList", "actions", list(sheet, action("increment_var", null)));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		settle();
		assertEquals("1", macro("$VAR(counter,n[int])"));
		assertFalse(am.listRunning());
	}

	// ---- Job 6: network actions ----

	@Test
	public void loadButtonInvokesTheUrlAndReportsSuccess() {
		click("Load");
		assertEquals("The news file was loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(vc().isActivityIndicatorShowing());
	}

	@Test
	public void fetchDataWaitsThenReportsSuccessOrFailureOnTheActivity() throws Exception {
		String url = serve();
		answer = new CountDownLatch(1);
		invokeNoWait("fetchData", "url", url + "/data", "waitMessage", "Wait", "succeedMessage", "Got it", "failMessage", "Failed");
		assertTrue(vc().isActivityIndicatorShowing());
		answer.countDown();
		settle();
		assertFalse(vc().isActivityIndicatorShowing());
		assertEquals("Got it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		invoke("fetchData", "url", url + "/missing", "succeedMessage", "Got it", "failMessage", "Failed");
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed", shadowOf(failed).getMessage().toString());
		assertSame(main, activityOf(failed));
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
	}

	@Test
	public void aLoadThatDeliversNothingFailsAndEndsTheAction() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		invoke("invokeUrl", "url", "http://127.0.0.1:9/x", "waitMessage", "Wait", "failMessage", "Offline");
		assertFalse(am.actionRunning());
		assertFalse(vc().isActivityIndicatorShowing());
		assertEquals("Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void loadDataSourceFeedsResponseMacros() {
		invoke("loadDataSource", "uid", "contact_json", "succeedMessage", "Loaded");
		assertEquals("Sample Company / info@example.com", macro("$RESPONSE(name) / $RESPONSE(email)"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Loaded", shadowOf(done).getMessage().toString());
		assertSame(main, activityOf(done));
		invoke("loadDataSource", "uid", "no_such_source");
		assertEquals(OQActionManager.OQActionResult.Error, am.actionResult);
	}

	// ---- Job 7: scan a code ----

	@Test
	public void scanAsksTheScannerAppAndKeepsItsResult() {
		click("Scan");
		assertTrue(am.actionRunning());
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		Intent result = new Intent().putExtra("SCAN_RESULT", "hello $1").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
		settle();
		assertFalse(am.actionRunning());
		assertEquals("QR_CODE", OQApp.appDelegate().statusValueForKey("last_scan_code_type"));
		assertEquals("hello $1", OQApp.appDelegate().statusValueForKey("last_scan_code_result"));

		click("Scan");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(OQActionManager.OQActionResult.Cancel, am.actionResult);
		assertEquals("", OQApp.appDelegate().statusValueForKey("last_scan_code_result"));
	}

	@Test
	public void scanWithoutAScannerAppFails() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("Scan");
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
		return OQApp.macroManager().resolveMacro(template, vc().itemContext(), null);
	}

	private static ArrayList<Object> list(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	private static OQConfiguredAction action(String actionId, String name) {
		OQConfiguredAction ca = new OQConfiguredAction();
		ca.actionId = actionId;
		ca.name = name;
		return ca;
	}

	// Invokes a configured action on the screen's item, as a button does, with these overrides.
	private void invokeNoWait(String actionId, Object... overrides) {
		OQConfiguredAction ca = action(actionId, null);
		for (int i = 0; i < overrides.length; i += 2)
			ca.propertyOverrides.put((String) overrides[i], overrides[i + 1]);
		ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(vc().itemContext(), null, vc().itemIdKeyPath, null, null);
		AppLaunch.idle();
	}

	private void invoke(String actionId, Object... overrides) {
		invokeNoWait(actionId, overrides);
		settle();
	}

	// Runs the main looper (with its delayed polls) until no action or list is running.
	private void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			if (!am.actionRunning() && !am.listRunning())
				break;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		AppLaunch.idle();
	}

	private void redeploy() {
		vc().resolveControls(true);
		AppLaunch.idle();
	}

	private void click(String label) {
		text(label).performClick();
		settle();
	}

	private void tapRow(int position) {
		find(ListView.class).performItemClick(null, position, position);
		settle();
	}

	private Intent next() {
		return shadowOf(main).getNextStartedActivity();
	}

	// The activity whose window a dialog belongs to (null for the Application).
	private static Activity activityOf(AlertDialog d) {
		Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return (c instanceof Activity) ? (Activity) c : null;
	}

	private static java.util.List<String> items(AlertDialog d) {
		ArrayList<String> r = new ArrayList<String>();
		for (CharSequence c : shadowOf(d).getItems()) r.add(c.toString());
		return r;
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			boolean found = !ex.getRequestURI().getPath().equals("/missing");
			byte[] body = ex.getRequestURI().getPath().endsWith(".pkpass") ? "PASS".getBytes() : "data".getBytes();
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[256];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}

	private TextView text(String label) {
		return findText(main.getWindow().getDecorView(), label);
	}

	private static TextView findText(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), label);
				if (t != null) return t;
			}
		return null;
	}

	private <T> T find(Class<T> c) {
		return find(main.getWindow().getDecorView(), c);
	}

	private static <T> T find(View v, Class<T> c) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}
}
