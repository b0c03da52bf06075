package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.Duration;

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
	private OQPrompt greeting;

	@Before
	public void openActions() {
		main = AppLaunch.launch(true);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		AppLaunch.idle();
		find(main.getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
		AppLaunch.idle();
		greeting = OQApp.actionManager().getAction("prompt_greeting").prompts.get(0);
	}

	@Test
	public void greetAsksForTheGreetingAndSavesTheAnswer() {
		click("Greet");
		assertTrue(main.viewController() instanceof OQFormViewController);
		assertTrue(page().contains("<input class=\"prompt\" id=\"greeting\""));
		submit("{ \"greeting\": \"Howdy\" }");
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertEquals("Howdy", setting());
	}

	@Test
	public void aRequiredPromptLeftEmptyIsRefusedAndCancelEndsTheAction() {
		click("Greet");
		submit("{ \"greeting\": \"\" }");
		assertEquals(OQUtil.localizedString("errValuesRequired"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(main.viewController() instanceof OQFormViewController);
		assertTrue(OQApp.actionManager().actionRunning());
		click(OQUtil.localizedString("strCancel"));
		assertTrue(main.viewController() instanceof OQItemViewController);
		assertFalse(OQApp.actionManager().actionRunning());
		assertEquals("", setting());
	}

	@Test
	public void theFieldStartsFromItsDefaultThenFromTheKeptAnswer() {
		greeting.defaultValue = "Hi \"$ITEM(name)\"";
		greeting.persistKey = "last_greeting";
		click("Greet");
		assertTrue(page().contains("value=\"Hi &quot;Sample Company&quot;\""));
		submit("{ \"greeting\": \"Yo\" }");
		click("Greet");
		assertTrue(page().contains("value=\"Yo\""));
	}

	@Test
	public void typedDefaultsAndItemKeyPathsGiveTheStartingValues() {
		OQPrompt count = new OQPrompt();
		count.uid = "count";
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
		main.presentModalController(form);
		assertEquals(42, ((Number) form.promptContext().get("count")).intValue());
		assertEquals("Sample Company", form.promptContext().get("who"));
	}

	private String setting() {
		return OQApp.macroManager().resolveMacro("$SETTINGS(greeting)");
	}

	// What the form page's script does on its Done button.
	private void submit(String json) {
		new OQWebBridge(main).sendString(json);
		settle();
	}

	private String page() {
		WebView wv = main.findViewById(OQFormViewController.mainViewId);
		return shadowOf(wv).getLastLoadData().data;
	}

	private void click(String label) {
		findText(main.getWindow().getDecorView(), label).performClick();
		settle();
	}

	private void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			if (!OQApp.actionManager().actionRunning() || main.viewController() instanceof OQFormViewController)
				break;
		}
		AppLaunch.idle();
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
