/*
 * Checks how OQJsonHelper turns org.json values into Hashtable and ArrayList trees: null members
 * are dropped from objects and arrays at every depth, while numbers keep Integer or Double and
 * booleans stay Boolean.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OQJsonHelperTest {

	@Test
	public void dropsNullsAndKeepsNesting() throws Exception {
		Hashtable<?, ?> h = OQJsonHelper.fromJson(new JSONObject(
				"{\"name\":\"Cafe\",\"gone\":null,\"lat\":51.5,\"n\":3,\"open\":true,"
				+ "\"tags\":[\"a\",null,{\"k\":[1,2],\"z\":null}]}"));

		assertEquals("Cafe", h.get("name"));
		assertFalse(h.containsKey("gone"));
		assertEquals(51.5, h.get("lat"));
		assertEquals(3, h.get("n"));
		assertEquals(true, h.get("open"));
		ArrayList<?> tags = (ArrayList<?>) h.get("tags");
		// The array had three entries and loses its null, so the inner object moves to index 1.
		assertEquals(2, tags.size());
		Hashtable<?, ?> inner = (Hashtable<?, ?>) tags.get(1);
		assertEquals(2, ((ArrayList<?>) inner.get("k")).get(1));
		assertFalse(inner.containsKey("z"));
		// A top-level array also loses its nulls, so x moves to index 0.
		assertEquals("x", OQJsonHelper.fromJson(new JSONArray("[null,\"x\"]")).get(0));
	}
}
