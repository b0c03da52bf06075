/*
 * Exercises OQUtil's static helpers. These read and write dotted key paths through Hashtables and
 * public fields, converting values to the field's type, and evaluate each ValueTestType against
 * macro-resolved values. They also map a bare class name to its package.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQUtil.ValueTestType;

@RunWith(RobolectricTestRunner.class)
public class OQUtilTest {

	@Test
	public void keyPathsGetThroughHashtablesAndFields() {
		OQConfig cfg = new OQConfig();
		cfg.tags.put("color", "red");
		Hashtable<String, Object> root = new Hashtable<String, Object>();
		root.put("cfg", cfg);

		// Each segment is looked up as a Hashtable key or a field: cfg is a key, tags is a field
		// and color is a key.
		assertEquals("red", OQUtil.valueForKeyPath(root, "cfg.tags.color"));
		assertSame(cfg.styles, OQUtil.valueForKeyPath(root, "cfg.styles"));
		assertNull(OQUtil.valueForKeyPath(root, "cfg.nofield.x"));
		// uid exists but is null, so it reads as null while hasValueForKeyPath still reports it;
		// an unknown field such as nofield ends the walk with null.
		assertNull(OQUtil.valueForKeyPath(root, "cfg.uid"));
		assertTrue(OQUtil.hasValueForKeyPath(root, "cfg.uid"));
		// size is a Hashtable method, not a key or a field, so the path is not found.
		assertFalse(OQUtil.hasValueForKeyPath(root, "cfg.tags.size"));
	}

	@Test
	public void keyPathsSetWithConversionToFieldType() {
		OQConfig cfg = new OQConfig();
		cfg.appDidStartAction = new OQConfiguredAction();
		Hashtable<String, Object> root = new Hashtable<String, Object>();
		root.put("cfg", cfg);
		Hashtable<String, Object> style = new Hashtable<String, Object>();
		style.put("uid", "s");
		style.put("fontSize", "12.5");
		ArrayList<Object> styles = new ArrayList<Object>();
		styles.add(style);

		// Values are converted to the target field's type: "2" becomes Integer 2, 0 becomes false,
		// and 7 becomes "7" for the String uid.
		OQUtil.setValueForKeyPath(root, "cfg.logConsoleLevel", "2");
		OQUtil.setValueForKeyPath(root, "cfg.orientationPortrait", 0);
		OQUtil.setValueForKeyPath(root, "cfg.uid", 7);
		// A list of plain Hashtables set on the typed styles field comes out as OQStyle objects,
		// with "12.5" read as Float 12.5.
		OQUtil.setValueForKeyPath(root, "cfg.styles", styles);
		OQUtil.setValueForKeyPath(root, "cfg.appDidStartAction.visibleTest", "ValueIsEmpty");
		// Missing Hashtables along the path are created, both inside a field's table (tags.a) and
		// at the root (vars).
		OQUtil.setValueForKeyPath(root, "cfg.tags.a.b", "deep");
		OQUtil.setValueForKeyPath(root, "vars.count", 3);

		assertEquals(Integer.valueOf(2), cfg.logConsoleLevel);
		assertEquals(Boolean.FALSE, cfg.orientationPortrait);
		assertEquals("7", cfg.uid);
		assertEquals(Float.valueOf(12.5f), cfg.styles.get(0).fontSize);
		assertEquals(ValueTestType.ValueIsEmpty, cfg.appDidStartAction.visibleTest);
		assertEquals("deep", ((Hashtable<?, ?>) cfg.tags.get("a")).get("b"));
		assertEquals(3, ((Hashtable<?, ?>) root.get("vars")).get("count"));
	}

	// Each row: type, value 1, value 2, expected. Values are macro-resolved against the item and
	// compared lower case.
	@Test
	public void passesValueTestForEachType() {
		// The item supplies name for $ITEM(name), and "name" is also passed as the key for each
		// test.
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("name", "Bob");
		Object[][] rows = {
				{ ValueTestType.None, "a", "b", true },
				{ ValueTestType.ValuesMustMatch, "$ITEM(name)", "bob", true },
				{ ValueTestType.ValuesMustMatch, "a", "b", false },
				{ ValueTestType.ValuesMustNotMatch, "a", "b", true },
				{ ValueTestType.ValuesAscending, "a", "B", true },
				{ ValueTestType.ValuesAscending, "b", "b", false },
				{ ValueTestType.ValuesDescending, "b", "a", true },
				{ ValueTestType.ValuesMatchOrAscending, "b", "B", true },
				{ ValueTestType.ValuesMatchOrDescending, "a", "b", false },
				{ ValueTestType.Value1ContainsValue2, "Bobby", "$ITEM(name)", true },
				{ ValueTestType.Value1ExcludesValue2, "Bobby", "ob", false },
				{ ValueTestType.ValueIsEmpty, "", null, true },
				{ ValueTestType.ValueIsNotEmpty, "$ITEM(name)", null, true },
		};
		for (Object[] r : rows) {
			assertEquals(r[0] + " " + r[1] + " " + r[2], r[3],
					OQUtil.passesValueTest((ValueTestType) r[0], (String) r[1], (String) r[2], item, "name"));
		}
		// ItemContextRequired passes only when an item is given, and FieldContextRequired also
		// needs a key, so a null key fails even with an item.
		assertTrue(OQUtil.passesValueTest(ValueTestType.ItemContextRequired, null, null, item, null));
		assertFalse(OQUtil.passesValueTest(ValueTestType.ItemContextRequired, null, null, null, null));
		assertFalse(OQUtil.passesValueTest(ValueTestType.FieldContextRequired, null, null, item, null));
	}

	@Test
	public void qualifiedClassNameSearchesAppPackages() {
		// Each app package is tried in turn, and a name found in none of them is returned
		// unchanged.
		assertEquals("model.OQFeed", OQUtil.qualifiedClassName("OQFeed"));
		assertEquals("controllers.OQWebViewController", OQUtil.qualifiedClassName("OQWebViewController"));
		assertEquals("dataType.OQDataType", OQUtil.qualifiedClassName("OQDataType"));
		assertEquals("platform.OQConfig", OQUtil.qualifiedClassName("OQConfig"));
		assertEquals("NoSuchClass", OQUtil.qualifiedClassName("NoSuchClass"));
	}
}
