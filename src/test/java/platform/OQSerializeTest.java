/*
 * Builds XML property lists in memory, parses them with dd-plist's PropertyListParser and turns
 * them into objects through OQSerialize.objectFromPropertyList. A dict with a class key becomes an
 * instance of that class, with its fields, typed lists, nested objects and enums set from the
 * dict's keys. A dict without one stays a Hashtable of plain values and ArrayLists.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dd.plist.PropertyListParser;

import dataType.OQDataType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OQSerializeTest {

	/**
	 * Wraps the given dict body in the XML plist header, so each test writes only its keys and
	 * values.
	 */
	private static Object fromPlist(String dictBody) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dictBody + "</dict></plist>";
		return OQSerialize.objectFromPropertyList(PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8)));
	}

	// The style has no class key: the list's element type makes it an OQStyle.
	@Test
	public void classKeysMakeTypedConfig() throws Exception {
		Object o = fromPlist("<key>class</key><string>OQConfig</string><key>uid</key><string>cfg</string>"
				+ "<key>logConsoleLevel</key><string>2</string>"
				+ "<key>styles</key><array><dict><key>uid</key><string>big</string><key>fontSize</key><integer>30</integer></dict></array>"
				+ "<key>actions</key><array><dict><key>class</key><string>OQAction</string><key>uid</key><string>go</string>"
				+ "<key>type</key><string>browserUrl</string><key>properties</key><dict><key>url</key><string>http://x/%20y</string></dict></dict></array>"
				+ "<key>resourceDefinitions</key><array><dict><key>class</key><string>OQResourceDefinition</string><key>uid</key><string>r</string>"
				+ "<key>dataUrl</key><string>file://#/a.xml</string><key>cachePolicy</key><string>Expiry</string></dict></array>"
				+ "<key>controllerDefinitions</key><array><dict><key>class</key><string>OQControllerDefinition</string><key>uid</key><string>list</string>"
				+ "<key>className</key><string>OQItemListViewController</string><key>properties</key><dict><key>title</key><string>News</string>"
				+ "<key>rowDisplay</key><array><dict><key>class</key><string>OQDisplayDefinition</string><key>dataType</key><integer>100</integer></dict></array></dict></dict></array>"
				+ "<key>appDidStartAction</key><dict><key>class</key><string>OQConfiguredAction</string><key>actionId</key><string>go</string>"
				+ "<key>visibleTest</key><string>ValuesMustMatch</string><key>enableTest</key><integer>11</integer></dict>");

		OQConfig cfg = (OQConfig) o;
		assertEquals("cfg", cfg.uid);
		// The string "2" is converted to the Integer type of the field.
		assertEquals(Integer.valueOf(2), cfg.logConsoleLevel);
		OQStyle style = cfg.styles.get(0);
		assertEquals("big", style.uid);
		// The plist integer 30 becomes a Float for fontSize, while imageScale, which is absent,
		// keeps 0.
		assertEquals(Float.valueOf(30f), style.fontSize);
		assertEquals(Integer.valueOf(0), style.imageScale);
		OQAction action = cfg.actions.get(0);
		assertEquals(OQAction.ActionType.browserUrl, action.actionType());
		// The percent escape in the property value is kept exactly as written.
		assertEquals("http://x/%20y", action.properties.get("url"));
		OQResourceDefinition rd = cfg.resourceDefinitions.get(0);
		assertEquals("file://#/a.xml", rd.dataUrl.urlString);
		assertEquals(OQResourceDefinition.OQCachePolicy.Expiry, rd.cachePolicy);
		// loadPolicy is not in the dict, so it keeps the declared default.
		assertEquals(OQResourceDefinition.DEFAULT_LOAD_POLICY, rd.loadPolicy);
		OQControllerDefinition cd = cfg.controllerDefinitions.get(0);
		assertEquals("OQItemListViewController", cd.className);
		assertEquals("News", cd.properties.get("title"));
		// rowDisplay sits in the untyped properties table, yet its dict has a class key, so it
		// still comes out as an OQDisplayDefinition inside an ArrayList.
		OQDisplayDefinition dd = (OQDisplayDefinition) ((ArrayList<?>) cd.properties.get("rowDisplay")).get(0);
		// By number through value(): 100 is Reference, whose ordinal is 6.
		assertEquals(OQDataType.Reference, dd.dataType);
		OQConfiguredAction ca = cfg.appDidStartAction;
		// An enum field given a string is matched by the constant's name.
		assertEquals(OQUtil.ValueTestType.ValuesMustMatch, ca.visibleTest);
		// By number through the ordinal.
		assertEquals(OQUtil.ValueTestType.ValueIsEmpty, ca.enableTest);
		// selectTest is absent and stays None.
		assertEquals(OQUtil.ValueTestType.None, ca.selectTest);
		// Missing keys keep the defaults.
		assertEquals(Boolean.TRUE, cfg.orientationPortrait);
		assertEquals(Integer.valueOf(25), cfg.logRecordBatchSize);
		assertTrue(cfg.layouts.isEmpty());
	}

	@Test
	public void plistWithoutClassStaysPlain() throws Exception {
		Object o = fromPlist("<key>name</key><string>OQ</string><key>count</key><integer>3</integer>"
				+ "<key>big</key><integer>5000000000</integer><key>ratio</key><real>0.5</real><key>on</key><true/>"
				+ "<key>list</key><array><string>a</string><dict><key>k</key><false/></dict></array>");

		Hashtable<?, ?> h = (Hashtable<?, ?>) o;
		assertEquals("OQ", h.get("name"));
		assertEquals(Integer.valueOf(3), h.get("count"));
		// 5000000000 exceeds the int range, so it comes back as a Long, while 3 stays an Integer.
		assertEquals(Long.valueOf(5000000000L), h.get("big"));
		assertEquals(Double.valueOf(0.5), h.get("ratio"));
		// assertSame shows that <true/> maps to the shared Boolean.TRUE instance, not a new
		// Boolean.
		assertSame(Boolean.TRUE, h.get("on"));
		ArrayList<?> list = (ArrayList<?>) h.get("list");
		assertEquals("a", list.get(0));
		// An array may mix strings and dicts, and a dict inside it without a class key is also a
		// plain Hashtable.
		assertEquals(Boolean.FALSE, ((Hashtable<?, ?>) list.get(1)).get("k"));
	}
}
