/*
 * Checks that a search source built from a definition sends a request to a local HTTP server, with
 * a URL assembled from the definition's properties, and turns each JSON result into one item.
 * setUp starts the server before launching the app so the handler can record each request URI in
 * requested, and tearDown finishes the app before stopping the server. The test registers the
 * definition, fetches the source, settles the app so the request completes, and then reads
 * requested and the source's root. A second fetch with a context shows that a typed search
 * expression replaces the configured one and is percent-encoded.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import controllers.AppDriver;
import controllers.AppLaunch;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;
import platform.OQDataSourceDefinition;

/**
 * A local search source against a server on 127.0.0.1 that answers in the old local search
 * service's JSON shape: responseData.results, each with a phoneNumbers list.
 */
@RunWith(RobolectricTestRunner.class)
public class OQGoogleSearchTest {
	/**
	 * The first result has two numbers, the second has one and the third has none, so the test can
	 * see which number an item takes and what happens when the list is absent.
	 */
	private static final String RESULTS = "{\"responseData\":{\"results\":["
			+ "{\"titleNoFormatting\":\"Pizza One\",\"phoneNumbers\":[{\"number\":\"(415) 555-0101\",\"type\":\"\"},{\"number\":\"(415) 555-0199\",\"type\":\"FAX\"}]},"
			+ "{\"titleNoFormatting\":\"Pizza Two\",\"phoneNumbers\":[{\"number\":\"(415) 555-0102\",\"type\":\"\"}]},"
			+ "{\"titleNoFormatting\":\"Pizza Three\"}"
			+ "]},\"responseStatus\":200}";
	private HttpServer server;
	private String requested;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.serve(exchange -> {
			// This is overwritten on every request, so each assertion sees only the latest URI.
			requested = exchange.getRequestURI().toString();
			AppDriver.answer(exchange, 200, RESULTS);
		});
		AppLaunch.launch(true);
	}

	@After
	public void tearDown() {
		AppLaunch.finish();
		server.stop(0);
	}

	@Test
	public void oneItemPerResultWithItsFirstPhoneNumber() {
		Hashtable<String, Object> typeArgs = new Hashtable<String, Object>();
		typeArgs.put("near", "SF");
		OQDataSourceDefinition def = new OQDataSourceDefinition();
		def.uid = "pizza_search";
		def.className = "OQGoogleSearch";
		// The %s in the path is filled with searchType, which gives the /search/local? prefix that
		// the assertion below expects.
		def.properties.put("baseUrl", AppDriver.url(server, "/search/%s?"));
		def.properties.put("searchType", "local");
		def.properties.put("searchExpression", "pizza");
		def.properties.put("standardArguments", "q=%s&v=1.0");
		def.properties.put("typeSpecificArguments", typeArgs);
		OQApp.dataStore().addDefinition(def);

		OQGoogleSearch search = (OQGoogleSearch) OQApp.dataStore().getSource("pizza_search", null);
		// The load finishes only once the app settles, and requested and root are read after it.
		AppLaunch.settle();
		assertTrue(requested, requested.startsWith("/search/local?"));
		assertTrue(requested, requested.contains("q=pizza&v=1.0"));
		assertTrue(requested, requested.contains("near=SF"));
		ArrayList<?> items = (ArrayList<?>) search.root;
		assertEquals(3, items.size());
		assertEquals("Pizza One", ((Hashtable<?, ?>) items.get(0)).get("titleNoFormatting"));
		assertEquals("(415) 555-0101", ((Hashtable<?, ?>) items.get(0)).get("phoneNumber"));
		assertEquals("(415) 555-0102", ((Hashtable<?, ?>) items.get(1)).get("phoneNumber"));
		// Pizza Three has no phoneNumbers, so its item has no phoneNumber key at all.
		assertEquals(null, ((Hashtable<?, ?>) items.get(2)).get("phoneNumber"));

		// A search typed into the screen reaches the source as its context.
		Hashtable<String, Object> context = new Hashtable<String, Object>();
		context.put("searchExpression", "fish & chips=cheap");
		OQApp.dataStore().getSource("pizza_search", null, context, null, null);
		AppLaunch.settle();
		// A space becomes %20, & becomes %26 and = becomes %3D, so the typed value cannot split
		// the query into extra parameters.
		assertTrue(requested, requested.contains("q=fish%20%26%20chips%3Dcheap&v=1.0"));
	}
}
