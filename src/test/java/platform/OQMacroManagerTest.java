/*
 * Opens the Actions screen and runs configured actions that store a setting, a variable and a
 * loaded data source, after a GPS fix has been set. It then checks a single popup message that
 * resolves one macro of each kind. A second test calls the macro manager directly, to check key
 * name and value macros whose text holds dollars and backslashes.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import controllers.AppDriver;
import controllers.AppLaunch;
import controllers.OQMainActivity;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Macros in an action's parameters, resolved when the More tab's Actions screen runs the action on
 * its item (contact.json).
 */
@RunWith(RobolectricTestRunner.class)
public class OQMacroManagerTest {
	private OQMainActivity main;

	@Before
	public void openActions() {
		// Each test depends on tab 3, row 2 having opened the Actions screen, which is why
		// $VIEW(title) resolves to "Actions".
		main = AppLaunch.launch(true);
		AppDriver.tapTab(main, 3);
		AppDriver.tapRow(main, 2);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void aPopupMessageResolvesEachKindOfMacro() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.5);
		fix.setLongitude(10.25);
		fix.setTime(1000);
		// The last known GPS fix is set before the popup runs, so $LOCATION(latlng) gives
		// "59.5,10.25".
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		run("save_setting", "value", "Hello");
		run("setVar", "var", "city", "value", "Oslo");
		run("loadDataSource", "uid", "contact_json");
		run("popupMessage", "message", "$ITEM(name)|$DEVICE(systemName)|$APP(CFBundleDisplayName)|$SETTINGS(greeting)|"
			+ "$CONFIG(uid)|$VIEW(title)|$LOCATION(latlng)|$VAR(city)|$RESPONSE(email)");
		assertEquals("Sample Company|Android|OQ App|Hello|oqmaster|Actions|59.5,10.25|Oslo|info@example.com",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void keyNameAndValueAndValuesHoldingDollarsAndBackslashes() {
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("price", "$1 \\ each");
		// The third argument is the key name, and the "$1" and backslash in the value come out
		// unchanged through all three macros.
		assertEquals("price = $1 \\ each = $1 \\ each", OQApp.macroManager().resolveMacro("$KEY_NAME = $KEY_VALUE = $ITEM(price)", item, "price"));
		// The parenthesised suffix after $KEY_VALUE is consumed along with the macro and does not
		// show in the result.
		assertEquals("[$1 \\ each]", OQApp.macroManager().resolveMacro("[$KEY_VALUE(t[A9@])]", item, "price"));
		assertEquals("a$0b", OQApp.macroManager().resolveMacro("$KEY_NAME", item, "a$0b"));
	}

	/**
	 * The remaining arguments are key/value overrides for the action's parameters, handed to
	 * AppDriver.invokeOnScreen.
	 */
	private void run(String actionId, Object... overrides) {
		AppDriver.invokeOnScreen(main, actionId, overrides);
	}
}
