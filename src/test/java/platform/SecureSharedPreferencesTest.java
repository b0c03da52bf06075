/*
 * Checks that settings saved through OQConfigManager with the secure flag read back with their
 * original types, while the default SharedPreferences hold only a marker. It also checks that
 * SecureSharedPreferences throws ClassCastException when a value is read with a getter of another
 * type.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureSharedPreferencesTest {

	// A setting saved to the keychain leaves only the marker in the plain preferences.
	@Test
	public void securedSettingReadsBackAndIsNotInTheClear() {
		OQConfigManager cm = OQApp.configManager();
		// With the final argument true the value goes to the keychain, and the plain key
		// oq_setting_pin holds only "[SECURED]".
		cm.saveSettingValue("s3cret", "pin", true, true);
		cm.saveSettingValue(42, "count", true, true);

		assertEquals("s3cret", cm.getSettingValueForKey("pin", true));
		assertEquals(42, cm.getSettingValueForKey("count", true));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
		assertEquals("[SECURED]", sp.getString("oq_setting_pin", null));
		// Every plain entry is scanned: no key may carry the oqkc_ prefix, and neither saved value
		// may appear in the clear.
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			String v = String.valueOf(e.getValue());
			assertFalse(e.getKey() + "=" + v, e.getKey().contains("oqkc_") || v.contains("s3cret") || v.equals("42"));
		}
	}

	@Test
	public void aBooleanSettingReadsBackAsABoolean() {
		OQConfigManager cm = OQApp.configManager();
		cm.saveSettingValue(true, "on", true, false);
		// The boolean is checked both stored plainly and stored secured, so the type must survive
		// the keychain too.
		cm.saveSettingValue(true, "secured_on", true, true);

		assertEquals(true, cm.getSettingValueForKey("on", true));
		assertEquals(true, cm.getSettingValueForKey("secured_on", true));
	}

	@Test(expected = ClassCastException.class)
	public void getterOfWrongTypeThrows() {
		Context ctx = OQApp.context();
		// Wraps a separate preferences file named "t", so this test writes nothing into the app's
		// own settings.
		SharedPreferences ssp = new SecureSharedPreferences(ctx, ctx.getSharedPreferences("t", Context.MODE_PRIVATE));
		ssp.edit().putInt("n", 7).commit();
		ssp.getString("n", null);
	}
}
