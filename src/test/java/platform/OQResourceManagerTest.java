package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import controllers.AppDriver;
import controllers.AppLaunch;
import model.OQPlistSource;
import platform.OQResourceDefinition.OQCachePolicy;

/**
 * Data loads by URL: a data source (places_json, an OQJsonSource) is given a URL or a resource id the
 * way a binding's context gives it, and its asynchronous load is let end.
 */
@RunWith(RobolectricTestRunner.class)
public class OQResourceManagerTest {
	private HttpServer server;
	private final Hashtable<String, String> seen = new Hashtable<>();

	@Before
	public void setUp() throws Exception {
		AppLaunch.launch(true);
		server = AppDriver.serve(ex -> {
			seen.put("query", String.valueOf(ex.getRequestURI().getQuery()));
			seen.put("X-Token", String.valueOf(ex.getRequestHeaders().getFirst("X-Token")));
			seen.put("P", String.valueOf(ex.getRequestHeaders().getFirst("P")));
			boolean found = ex.getRequestURI().getPath().equals("/places");
			AppDriver.answer(ex, found ? 200 : 404, found ? "[{\"name\":\"served\"}]" : "[{\"name\":\"error page\"}]");
		});
	}

	@After
	public void tearDown() {
		AppLaunch.finish();
		server.stop(0);
	}

	private String serverUrl(String path) {
		return AppDriver.url(server, path);
	}

	// A new instance of the source places_json (own share key) whose dataUrl comes from the context.
	@SuppressWarnings("unchecked")
	private ArrayList<Hashtable<String, Object>> load(String dataUrl) {
		Hashtable<String, Object> ctx = new Hashtable<>();
		ctx.put("dataUrl", dataUrl);
		OQPlistSource src = (OQPlistSource) OQApp.dataStore().getSource("places_json", "t" + System.nanoTime(), ctx, null, null);
		AppLaunch.settle();
		assertFalse(src.isLoading);
		return (ArrayList<Hashtable<String, Object>>) src.root;
	}

	private OQResourceDefinition define(String uid, String url) {
		OQResourceDefinition rd = new OQResourceDefinition();
		rd.uid = uid;
		rd.dataUrl = new OQURL();
		rd.dataUrl.urlString = url;
		OQApp.resourceManager().addResourceDefinition(rd);
		return rd;
	}

	@Test
	public void assetUrlsLoadTheAsset() throws Exception {
		assertEquals("Ferry Building", load("file://#/places.json").get(0).get("name"));
		assertEquals("Ferry Building", load("file://#/Custom/xxxx/places.json").get(0).get("name"));
		assertEquals("Ferry Building", load("file://^/places.json").get(0).get("name"));
		// file://^ looks in the app's folder before the assets
		Files.write(new File(OQApp.context().getFilesDir(), "places.json").toPath(), "[{\"name\":\"mine\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("mine", load("file://^/places.json").get(0).get("name"));
	}

	@Test
	public void appFileUrlLoadsTheFile() throws Exception {
		File f = new File(OQApp.context().getFilesDir(), "app.json");
		Files.write(f.toPath(), "[{\"name\":\"app file\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("app file", load("file://" + f.getAbsolutePath()).get(0).get("name"));
	}

	@Test
	public void httpGetSendsQueryAndHeaders() {
		OQResourceDefinition rd = define("remote", serverUrl("/places"));
		rd.dataUrl.addQueryParameter("q", "v");
		rd.dataUrl.addHeader("X-Token", "t1");
		rd.dataUrl.addPostParameter("P", "p1");
		assertEquals("served", load("remote").get(0).get("name"));
		assertEquals("q=v", seen.get("query"));
		assertEquals("t1", seen.get("X-Token"));
		assertEquals("p1", seen.get("P"));
		// a value with reserved characters arrives as it was given
		rd.dataUrl.addQueryParameter("q", "a b&c=d#e");
		load("remote");
		assertEquals("q=a b&c=d#e", seen.get("query"));
	}

	@Test
	public void resourceIdLoadsTheDefinitionsUrlOrItsCachedCopy() throws Exception {
		// A remote definition with a fresh cached copy reads the copy; an expired copy is fetched again.
		String url = serverUrl("/places");
		OQResourceDefinition rd = define("cached", url);
		rd.cachePolicy = OQCachePolicy.Expiry;
		rd.expiry = 600d;
		File copy = new File(OQApp.resourceManager().cachePathForPolicy(OQCachePolicy.Expiry, OQUtil.safeFileName(url)));
		Files.write(copy.toPath(), "[{\"name\":\"cached\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("cached", load("cached").get(0).get("name"));
		copy.setLastModified(System.currentTimeMillis() - 601000);
		assertEquals("served", load("cached").get(0).get("name"));
		// A bare URL with a fresh cached copy reads the copy too.
		copy.setLastModified(System.currentTimeMillis());
		Hashtable<String, Object> r = OQApp.resourceManager().loadResourceDataSynchronous(url, OQCachePolicy.Expiry, 600, false);
		assertEquals("[{\"name\":\"cached\"}]", new String((byte[]) r.get("data"), StandardCharsets.UTF_8));
	}

	@Test
	public void notFoundAndRefusedEndInTheFailureBranch() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		define("missing", serverUrl("/nothing"));
		define("refused", "http://127.0.0.1:" + closed + "/places");
		// The source's failure branch: no data, an empty root of its type, loading ended.
		assertTrue(load("missing").isEmpty());
		assertTrue(load("refused").isEmpty());
	}
}
