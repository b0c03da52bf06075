/*
 * Loads two JSON sources from the sample configuration and checks that a top-level array becomes a
 * list root and a top-level object becomes a table root, with decimal numbers read as Double. The
 * app is launched inside the test and finished after it.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import controllers.AppLaunch;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;

/**
 * The sample config's JSON sources: places.json is an array, contact.json an object.
 */
@RunWith(RobolectricTestRunner.class)
public class OQJsonSourceTest {
	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void anArrayOrAnObjectBecomesTheRoot() {
		AppLaunch.launch(true);
		OQJsonSource places = load("places_json");
		OQJsonSource contact = load("contact_json");

		ArrayList<?> list = (ArrayList<?>) places.root;
		assertEquals(4, list.size());
		Hashtable<?, ?> coit = (Hashtable<?, ?>) list.get(1);
		assertEquals("Coit Tower", coit.get("name"));
		assertEquals(37.8024, (Double) coit.get("lat"), 1e-9);
		assertTrue(contact.root instanceof Hashtable);
		assertEquals("+1 415 555 0100", ((Hashtable<?, ?>) contact.root).get("phone"));
	}

	/**
	 * Fetches the source and settles the app, so its root is filled before the caller reads it.
	 */
	private static OQJsonSource load(String sourceId) {
		OQJsonSource src = (OQJsonSource) OQApp.dataStore().getSource(sourceId, null);
		AppLaunch.settle();
		return src;
	}
}
