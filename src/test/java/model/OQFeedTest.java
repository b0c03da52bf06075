/*
 * Serves one fixed Atom document from a local server, registers an OQFeed definition whose prefix
 * "a" is bound to the Atom namespace, and checks the parsed entries. A second step calls
 * onResourceLoaded directly and reloads before the queue settles, then checks that each load
 * notifies with its own items. setUp starts the server and the app; tearDown stops both.
 */
package model;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import controllers.AppDriver;
import controllers.AppLaunch;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;
import platform.OQDataSourceDefinition;

/**
 * An Atom feed, whose elements live in a default namespace, read through a data source
 * definition with a namespace prefix, as a config would declare it.
 */
@RunWith(RobolectricTestRunner.class)
public class OQFeedTest {
	private static final String ATOM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Sample</title>"
			+ "<entry kind=\"post\"><title>First</title><link href=\"https://www.example.com/1\"/><updated>2026-03-02T09:00:00Z</updated></entry>"
			+ "<entry kind=\"note\"><title>Second</title><link href=\"https://www.example.com/2\"/><updated>2026-02-26T14:30:00Z</updated></entry>"
			+ "</feed>";
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Every request gets the same Atom document.
		server = AppDriver.serve(exchange -> AppDriver.answer(exchange, 200, ATOM));
		AppLaunch.launch(true);
	}

	@After
	public void tearDown() {
		AppLaunch.finish();
		server.stop(0);
	}

	@Test
	public void atomEntriesThroughTheContextNamespace() {
		Hashtable<String, Object> link = new Hashtable<String, Object>();
		// The link value is the href attribute of the a:link element, not its text.
		link.put("elementSelector", "a:link");
		link.put("valueSelector", "href");
		Hashtable<String, Object> defs = new Hashtable<String, Object>();
		defs.put("link", link);
		OQDataSourceDefinition def = new OQDataSourceDefinition();
		def.uid = "atom_feed";
		def.className = "OQFeed";
		def.properties.put("dataUrl", AppDriver.url(server, "/atom.xml"));
		// The XPath works because the prefix is bound below; elements in a default namespace do
		// not match an unprefixed name.
		def.properties.put("itemSelector", "//a:entry");
		def.properties.put("contextNamespacePrefix", "a");
		def.properties.put("contextNamespaceUri", "http://www.w3.org/2005/Atom");
		def.properties.put("propertyDefinitions", defs);
		OQApp.dataStore().addDefinition(def);

		// getSource starts the load, and settle waits for the items.
		OQFeed feed = (OQFeed) OQApp.dataStore().getSource("atom_feed", null);
		AppLaunch.settle();
		ArrayList<Object> items = feed.items;
		assertEquals(2, items.size());
		Hashtable<?, ?> second = (Hashtable<?, ?>) items.get(1);
		// The entry's kind attribute becomes a field next to its child elements.
		assertEquals("note", second.get("kind"));
		assertEquals("Second", second.get("title"));
		assertEquals("2026-02-26T14:30:00Z", second.get("updated"));
		assertEquals("https://www.example.com/2", second.get("link"));

		// A reload starts while the done task of the load before it is still queued: each load
		// publishes its own entries.
		ArrayList<Integer> published = new ArrayList<Integer>();
		// The listener records the item count at each update notice.
		OQApp.dataStore().notifyWhenDataSourceUpdated((id, key) -> published.add(feed.items.size()), "atom_feed", null);
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		payload.put("data", ATOM.getBytes());
		// A completion is queued here, and reload starts before settle runs it.
		feed.onResourceLoaded(payload);
		feed.reload();
		AppLaunch.settle();
		// Two notices of 2 items each: neither load's result replaced the other's.
		assertEquals(List.of(2, 2), published);
	}
}
