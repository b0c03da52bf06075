package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import controllers.AppLaunch;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;

/**
 * The sample config's JSON sources: places.json is an array, contact.json an object.
 */
@RunWith(RobolectricTestRunner.class)
public class OQJsonSourceTest {
	@Test
	public void anArrayOrAnObjectBecomesTheRoot() throws Exception {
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

	private static OQJsonSource load(String sourceId) throws Exception {
		OQJsonSource src = (OQJsonSource) OQApp.dataStore().getSource(sourceId, null);
		for (int i = 0; i < 400 && src.isLoading(); i++) {
			Thread.sleep(25);
			AppLaunch.idle();
		}
		return src;
	}
}
