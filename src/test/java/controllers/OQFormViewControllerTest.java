/*
 * Tests the prompt form through the More tab's Actions screen, which setUp opens by tapping tab 3
 * and then row 2. Tapping "Greet" runs prompt_greeting, which shows a form page in a WebView.
 * Tests play the page's script by sending its JSON answer through OQWebBridge, and then read the
 * saved value through the $SETTINGS(greeting) macro. One test builds a form directly, with typed
 * prompts and key paths, to check its starting values.
 */
package controllers;

import static controllers.AppDriver.tap;
import static controllers.AppDriver.tapRow;
import static controllers.AppDriver.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.OQApp;
import platform.OQPrompt;
import platform.OQUtil;
import platform.OQWebBridge;

/**
 * The prompt form of the sample config's prompt_greeting action (the "Greet" button of the More
 * tab's Actions screen): a saveSetting whose value is $PROMPT(greeting).
 */
@RunWith(RobolectricTestRunner.class)
public class OQFormViewControllerTest {
	private OQMainActivity main;
	/**
	 * The action's first prompt; tests change its default and persist key before the form opens.
	 */
	private OQPrompt greeting;

	@Before
	public void openActions() {
		main = AppLaunch.launch(true);
		tapTab(main, 3);
		tapRow(main, 2);
		greeting = OQApp.actionManager().getAction("prompt_greeting").prompts.get(0);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void greetAsksForTheGreetingAndSavesTheAnswer() {
		tap(main, "Greet");
		assertTrue(main.viewController() instanceof OQFormViewController);
		assertTrue(page().contains("<input class=\"prompt\" id=\"greeting\""));
		// The page ends with its script closing the form, so the script that submits is present.
		assertTrue(page().endsWith("</script></form></body></html>"));
		// A filled-in answer ends the action: the form gives way to the Actions item page, and the
		// setting holds the value.
		submit("{ \"greeting\": \"Howdy\" }");
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertEquals("Howdy", setting());
	}

	@Test
	public void aRequiredPromptLeftEmptyIsRefusedAndCancelEndsTheAction() {
		tap(main, "Greet");
		// An empty answer to a required prompt brings up the errValuesRequired alert, while the
		// form and the running action both stay.
		submit("{ \"greeting\": \"\" }");
		assertEquals(OQUtil.localizedString("errValuesRequired"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(main.viewController() instanceof OQFormViewController);
		assertTrue(OQApp.actionManager().actionRunning());
		// Cancel in the title bar ends the action without saving, so the setting resolves to an
		// empty string.
		tap(main, OQUtil.localizedString("strCancel"));
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertFalse(OQApp.actionManager().actionRunning());
		assertEquals("", setting());
	}

	@Test
	public void theFieldStartsFromItsDefaultThenFromTheKeptAnswer() {
		// $ITEM(name) resolves against the Actions screen's item, "Sample Company", and the quotes
		// come out as &quot; inside the value attribute.
		greeting.defaultValue = "Hi \"$ITEM(name)\"";
		greeting.persistKey = "last_greeting";
		tap(main, "Greet");
		assertTrue(page().contains("value=\"Hi &quot;Sample Company&quot;\""));
		// With a persistKey, "Yo" is kept and becomes the next opening's starting value in place
		// of the default.
		submit("{ \"greeting\": \"Yo\" }");
		tap(main, "Greet");
		assertTrue(page().contains("value=\"Yo\""));
	}

	@Test
	public void typedDefaultsAndItemKeyPathsGiveTheStartingValues() {
		OQPrompt count = new OQPrompt();
		count.uid = "count";
		// "count" turns its default "42" into a number. "who" has no default and takes its value
		// from the data source at key path "name".
		count.format = "n[int]";
		count.defaultValue = "42";
		OQPrompt name = new OQPrompt();
		name.uid = "who";
		name.format = "t[A9@]";
		OQFormViewController form = new OQFormViewController();
		form.prompts.add(count);
		form.prompts.add(name);
		form.keyPaths.put("who", "name");
		form.dataSource = main.viewController().itemContext();
		// Presenting the form builds the prompt context that the asserts read.
		main.presentModalController(form);
		assertEquals(42, ((Number) form.promptContext().get("count")).intValue());
		assertEquals("Sample Company", form.promptContext().get("who"));
	}

	private String setting() {
		return OQApp.macroManager().resolveMacro("$SETTINGS(greeting)");
	}

	// What the form page's script does on its Done button.
	private void submit(String json) {
		// Hands the JSON answer to the app as the page's script would.
		new OQWebBridge(main).sendString(json);
		AppLaunch.settle();
	}

	private String page() {
		return AppDriver.loadedPage(main.findViewById(OQFormViewController.mainViewId));
	}
}
