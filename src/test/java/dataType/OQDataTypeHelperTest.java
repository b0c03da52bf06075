/*
 * Resolves $ITEM(key,format) macros against one fixed item to check the text, number, date and
 * boolean formats, the fallbacks for formats the helpers do not know, when a number counts as
 * empty, and the random image transition. setUp sets the default time zone to UTC so that the date
 * output does not depend on the machine, and tearDown puts the saved zone back.
 */
package dataType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;

/**
 * Values shown through $ITEM(key,format), the way display templates and the item page use the
 * format helpers: each value is coerced to the format's type, then rendered by its helper.
 */
@RunWith(RobolectricTestRunner.class)
public class OQDataTypeHelperTest {
	private TimeZone zone;
	private Hashtable<String, Object> item;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		// Without UTC the dt[gmt] and dt[t] results would shift with the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		item = new Hashtable<String, Object>();
		item.put("story", "Line one<br/>Line <b>two</b> &#38; more");
		item.put("secret", "hunter2");
		item.put("count", 42.7);
		item.put("countText", "1,234");
		item.put("rating", 3);
		item.put("share", 12.7);
		item.put("date", new Date(1772442000000L));
		item.put("pubDate", "Mon, 02 Mar 2026 09:00:00 GMT");
		item.put("stamp", "1772442000");
		item.put("compact", "20260302T15:30:00.250");
		item.put("flag", true);
		item.put("zero", 0);
		item.put("debt", -5);
		item.put("answer", "yes");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void textNumberDateAndBooleanFormats() throws Exception {
		// t[A9@+] turns <br/> into a newline, drops other tags and decodes the character reference
		// to "&".
		assertEquals("Line one\nLine two & more", show("story", "t[A9@+]"));
		// The mask is ten stars for a seven-character value, so the length is not shown.
		assertEquals("**********", show("secret", "t[*]"));
		// int truncates 42.7 to 42 instead of rounding it.
		assertEquals("42", show("count", "n[int]"));
		// num parses the string and drops the grouping comma: "1,234" becomes 1234.0.
		assertEquals("1234.0", show("countText", "n[num]"));
		// A 0-5 rating of 3 shows three stars and two empty marks.
		assertEquals("***oo", show("rating", "n[0-5]"));
		// % truncates as well: 12.7 shows as 12%.
		assertEquals("12%", show("share", "n[%]"));
		assertEquals("2026-03-02 09:00:00", show("date", "dt[gmt]"));
		assertEquals("1772442000", show("date", "dt[ut]"));
		assertEquals("2026-03-02T09:00:00+0000", show("pubDate", "dt[w3ciso]"));
		// A string of epoch seconds is coerced to the same time as the Date value.
		assertEquals("2026-03-02 09:00:00", show("stamp", "dt[gmt]"));
		assertEquals("9:00 AM", show("date", "dt[t]"));
		// The compact form parses, and t shows the time on a 12-hour clock.
		assertEquals("3:30 PM", show("compact", "dt[t]"));
		// Milliseconds survive parsing: the remainder is 250.
		assertEquals(250, ((Date) OQApp.dataTypeHelper().objectFromString("2026-03-02T15:30:00.250", OQDataType.DateTime)).getTime() % 1000);
		assertEquals("Yes", show("flag", "b[Yes/No]"));
		assertEquals("Off", show("zero", "b[On/Off]"));
		// The string "yes" is read as true and shown as the first label, "1".
		assertEquals("1", show("answer", "b[1/0]"));

		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		// $DEVICE(datetime) uses the same pattern in UTC and must lie within a minute of now.
		Date device = gmt.parse(OQApp.macroManager().resolveMacro("$DEVICE(datetime)"));
		assertTrue(Math.abs(device.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void aFormatTheHelperDoesNotKnowFallsBack() {
		// Unknown formats fall back: a number prints raw, a date is empty, true shows "1" and text
		// is left as is.
		assertEquals("42.7", show("count", "n[xyz]"));
		assertEquals("", show("date", "dt[xyz]"));
		assertEquals("1", show("flag", "b[xyz]"));
		assertEquals("hunter2", show("secret", "t[xyz]"));
	}

	@Test
	public void aNumberIsEmptyOnlyNearZero() {
		// 0 is empty but -5 is not, so empty means near zero rather than not positive.
		assertTrue(OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(item, "zero"));
		assertFalse(OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(item, "debt"));
	}

	@Test
	public void aRandomTransitionCanBeAnyTransition() {
		EnumSet<OQDataTypeImageHelper.ImageTransition> picked = EnumSet.noneOf(OQDataTypeImageHelper.ImageTransition.class);
		// 1000 draws must reach every transition except random itself, which is never returned.
		for (int i = 0; i < 1000; i++)
			picked.add(OQDataTypeImageHelper.ImageTransition.randomImageTransition());
		assertEquals(EnumSet.complementOf(EnumSet.of(OQDataTypeImageHelper.ImageTransition.random)), picked);
	}

	private String show(String key, String format) {
		// The item is passed as the macro's context, so $ITEM reads its keys.
		return OQApp.macroManager().resolveMacro("$ITEM(" + key + "," + format + ")", item, null);
	}
}
