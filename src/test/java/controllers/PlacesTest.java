/*
 * Drives the Places tab of the running app under Robolectric and checks what reaches the Google
 * map: data pins, the KML route's pins and line, the callout, map type, camera, user location and
 * the title-bar menu. A test launches through AppLaunch and may edit the places_map properties
 * before openPlaces taps tab 1. openPlaces then fills vc and map, which every helper below reads.
 * Tests that need the network start a local HttpServer and either point a resource URL at it or
 * send all HTTP to it with proxyTo, putting the old selector back in a finally block.
 * AppLaunch.settle lets background loads finish before the assertions run.
 */
package controllers;

import static controllers.AppDriver.answer;
import static controllers.AppDriver.find;
import static controllers.AppDriver.invokeOnScreen;
import static controllers.AppDriver.serve;
import static controllers.AppDriver.tapTab;
import static controllers.AppDriver.url;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQPlacemark;
import platform.OQUtil;

/**
 * The Places tab of the sample config (places.json as pins, the places.kml route as a KML layer),
 * opened through the tab bar as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	/**
	 * Set by launch or directly by a test; openPlaces and every screen helper read it.
	 */
	OQMainActivity main;
	/**
	 * The controller on screen after tab 1 is tapped, cast to the map controller, so a different
	 * controller there fails with ClassCastException.
	 */
	OQMapViewController vc;
	/**
	 * The map of the MapView found when openPlaces ran; leaving and re-entering the tab gives a
	 * new GoogleMap, so this reference then points at the old one.
	 */
	GoogleMap map;

	// the properties the places_map controller is built with, changed before the tab opens
	private static Hashtable<String, Object> placesProperties() {
		// Tests put into this table before openPlaces so that the controller is built with the
		// changed values.
		return OQApp.controllerManager().getDefinition("places_map").properties;
	}

	// no layer work of this test may land in the next one
	@After
	public void finish() {
		AppLaunch.finish();
	}

	private void launch() {
		// The true argument launches with Play Services present; the test that passes false finds
		// no MapView.
		main = AppLaunch.launch(true);
	}

	private void openPlaces() {
		// Tab index 1 is Places (places_map is second in the tab order), and vc and map can only
		// be read after the tap, so launch must come first.
		tapTab(main, 1);
		vc = (OQMapViewController) main.viewController();
		map = findMap(main.getWindow().getDecorView()).getMap();
	}

	// the menu of the title bar, as the user sees it
	private Menu optionsMenu() {
		return find(main.getWindow().getDecorView(), android.widget.Toolbar.class).getMenu();
	}

	private static MapView findMap(View v) {
		// Returns null when the window holds no MapView, which the Play Services test asserts;
		// openPlaces would then throw on getMap.
		return find(v, MapView.class);
	}

	// a config action calling a method of the active controller, as a button of the screen would
	private void invoke(String method, Object parameter) {
		// With a null parameter the action carries only the method key, as the layer-wide calls
		// such as showAllKmlLayers need.
		if (parameter == null)
			invokeOnScreen(main, "callMethod", "method", method);
		else
			invokeOnScreen(main, "callMethod", "method", method, "parameter", parameter);
	}

	private static String view(String property) {
		// Resolves a $VIEW macro with no item context, so it reads a property reported by the
		// active controller; for example "mapType" gives "standard" on a fresh map.
		return OQApp.macroManager().resolveMacro("$VIEW(" + property + ")", null);
	}

	private List<Marker> dataPins() {
		List<Marker> pins = new ArrayList<>();
		// Placemarks without a marker are skipped, so places dropped for bad coordinates leave no
		// gap; KML pins are not in vc.locations, so they never appear here.
		for (OQPlacemark pm : vc.locations) if (pm.marker != null) pins.add(pm.marker);
		return pins;
	}

	private static List<String> latLngs(List<Marker> markers) {
		List<String> result = new ArrayList<>();
		// Uses double's toString, so a query of 37.80,-122.41 comes back as "37.8,-122.41".
		for (Marker m : markers) result.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		return result;
	}

	private String counts() {
		// Counts every marker and line on the map, data and KML alike: "6 pins, 1 lines" is 4 data
		// pins plus the route's 2 placemarks and its polyline.
		return map.getMarkers().size() + " pins, " + map.getPolylines().size() + " lines";
	}

	private boolean cameraShows(LatLng point) {
		// True when the point lies inside the bounds of the current camera's visible region.
		return map.getProjection().getVisibleRegion().latLngBounds.contains(point);
	}

	private Marker kmlPin(String title) {
		// Returns the first marker whose title matches, or null, in which case the caller's
		// getPosition throws.
		for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
		return null;
	}

	@Test
	public void dataPinsOnePerPlaceWithIconsAndTheCameraFitsThem() throws Exception {
		launch();
		// Icons are chosen by the "type" field: a value found in pinIconValueMap ("Park" to
		// btn_info) gets that drawable, and the assertions expect the first place to fall back to
		// pinColorTemplate's btn_unknown.
		placesProperties().put("pinIconMapField", "type");
		Hashtable<String, String> icons = new Hashtable<>();
		icons.put("Park", "btn_info");
		placesProperties().put("pinIconValueMap", icons);
		placesProperties().put("pinColorTemplate", "btn_unknown");
		openPlaces();

		List<Marker> pins = dataPins();
		// One pin per place, in the order of the data source.
		assertEquals(Arrays.asList("37.7955,-122.3937", "37.8024,-122.4058", "37.8029,-122.4484", "37.7694,-122.4862"), latLngs(pins));
		assertEquals(OQUtil.resourceIdFromName("btn_unknown", "drawable"), pins.get(0).getIcon().resourceId);
		assertEquals(OQUtil.resourceIdFromName("btn_info", "drawable"), pins.get(3).getIcon().resourceId);
		for (Marker m : pins) assertTrue(cameraShows(m.getPosition()));
		// A zoom above 10 shows that the camera was fitted to the pins rather than left at a wide
		// default.
		assertTrue(map.getCameraPosition().zoom > 10);

		// a place without coordinates gets no pin, the others stay
		Hashtable<?, ?> first = (Hashtable<?, ?>) ((ArrayList<?>) vc.focusDataSource()).get(0);
		// The row is edited in place in the focus data source, so reloadData rebuilds the pins
		// from the changed rows.
		first.remove("lat");
		first.remove("lng");
		vc.reloadData();
		// Pins are rebuilt off the calling step, so settle must run before dataPins is read.
		AppLaunch.settle();
		assertEquals(Arrays.asList("37.8024,-122.4058", "37.8029,-122.4484", "37.7694,-122.4862"), latLngs(dataPins()));

		// nor one whose coordinate is not a number
		((Hashtable<String, Object>) ((ArrayList<?>) vc.focusDataSource()).get(1)).put("lat", "-");
		vc.reloadData();
		AppLaunch.settle();
		assertEquals(Arrays.asList("37.8029,-122.4484", "37.7694,-122.4862"), latLngs(dataPins()));
	}

	@Test
	public void kmlRouteDrawsItsPointsAndLineAndTheLayerCallsChangeWhatIsDrawn() throws Exception {
		launch();
		Hashtable<String, Object> icons = new Hashtable<>();
		icons.put("route", "btn_info");
		placesProperties().put("kmlLayerPlacemarkIcons", icons);
		openPlaces();
		// The route layer adds 2 pins (Start and End) and one polyline of 4 points to the 4 data
		// pins.
		assertEquals("6 pins, 1 lines", counts());
		assertEquals(new LatLng(37.7955, -122.3937), kmlPin("Start").getPosition());
		// kmlLayerPlacemarkIcons maps the layer name "route" to btn_info, so its placemarks take
		// that drawable.
		assertEquals(OQUtil.resourceIdFromName("btn_info", "drawable"), kmlPin("Start").getIcon().resourceId);
		assertEquals("Walk ends at Coit Tower.", kmlPin("End").getSnippet());
		Polyline route = map.getPolylines().get(0);
		assertEquals(4, route.getPoints().size());
		assertEquals(0xff0000ff, route.getColor());
		assertEquals(4.0f, route.getWidth(), 0);

		// Hiding the route removes its 2 pins and its line, leaving the 4 data pins.
		invoke("hideLayer:", "route");
		assertEquals("4 pins, 0 lines", counts());
		invoke("showLayer:", "route");
		assertEquals("6 pins, 1 lines", counts());
		// Reloading a visible layer redraws it without changing the counts.
		invoke("reloadLayer:", "route");
		assertEquals("6 pins, 1 lines", counts());
		invoke("toggleLayerVisibility:", "route");
		assertEquals("4 pins, 0 lines", counts());
		// The KML-wide calls act on the route only; the data pins stay.
		invoke("showAllKmlLayers", null);
		assertEquals("6 pins, 1 lines", counts());
		invoke("hideAllKmlLayers", null);
		assertEquals("4 pins, 0 lines", counts());
		// Toggling every layer flips each one: the hidden route shows (2 pins, 1 line) and the
		// data pins hide, so the data pins behave as a layer too.
		invoke("toggleAllLayersVisibility", null);
		assertEquals("2 pins, 1 lines", counts());
		invoke("showAllLayers", null);
		assertEquals("6 pins, 1 lines", counts());
		// hideAllLayers also hides the data pins, leaving an empty map.
		invoke("hideAllLayers", null);
		assertEquals("0 pins, 0 lines", counts());
	}

	@Test
	public void tappingAPinFillsItsCalloutAndTappingTheCalloutOpensThePlacePage() throws Exception {
		launch();
		// Set before opening, so the place page that the callout pushes carries "name" as its item
		// id key path.
		placesProperties().put("itemIdKeyPath", "name");
		openPlaces();
		// The second data pin, the Coit Tower place according to the callout assertions.
		Marker pin = dataPins().get(1);

		// Returning false leaves the click to the map's default handling instead of consuming it.
		assertFalse(map.getOnMarkerClickListener().onMarkerClick(pin));
		// The callout is built by the controller's info window adapter, with title and subtitle
		// filled from the place's fields.
		View callout = map.getInfoWindowAdapter().getInfoWindow(pin);
		assertEquals("Coit Tower", ((TextView) callout.findViewById(OQUtil.resourceIdFromName("title", "id"))).getText().toString());
		assertEquals("1 Telegraph Hill Blvd, San Francisco, CA 94133", ((TextView) callout.findViewById(OQUtil.resourceIdFromName("subtitle", "id"))).getText().toString());

		// Tapping the callout pushes the place_item page; settle lets the push finish before it is
		// read.
		map.getOnInfoWindowClickListener().onInfoWindowClick(pin);
		AppLaunch.settle();
		OQViewController page = main.viewController();
		assertEquals("place_item", page.uid);
		assertEquals("Coit Tower", main.getTitle().toString());
		assertEquals("name", page.itemIdKeyPath);
	}

	@Test
	public void mapMethodsChangeTypeAndUserLocationAndTheViewPropertiesReportThem() throws Exception {
		launch();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7800);
		here.setLongitude(-122.4200);
		here.setTime(System.currentTimeMillis());
		// The simulated fix is set before the tab opens, so showUserLocation and zoomToUser have a
		// location to use.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		openPlaces();
		assertEquals("standard", view("mapType"));

		invoke("mapTypeSatellite", null);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals("satellite", view("mapType"));
		assertEquals("Yes", view("isMapTypeSatellite"));
		// setMapType: takes the type by name; Hybrid is not satellite, so isMapTypeSatellite turns
		// to "No".
		invoke("setMapType:", "Hybrid");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertEquals("No", view("isMapTypeSatellite"));

		// The my-location layer is off until showUserLocation runs.
		assertEquals("No", view("userLocationVisible"));
		invoke("showUserLocation", null);
		assertTrue(map.isMyLocationEnabled());
		assertEquals("Yes", view("userLocationVisible"));
		invoke("zoomToUser", null);
		// zoomToUser centres on the simulated fix at zoom 15.
		assertEquals(new LatLng(37.78, -122.42), map.getCameraPosition().target);
		assertEquals(15.0f, map.getCameraPosition().zoom, 0);
		invoke("zoomToFit", null);
		// zoomToFit brings every marker, route pins included, into view.
		for (Marker m : map.getMarkers()) assertTrue(cameraShows(m.getPosition()));
		invoke("toggleUserLocationVisibility", null);
		assertFalse(map.isMyLocationEnabled());
		assertEquals("No", view("userLocationVisible"));
	}

	@Test
	public void theMapTypeAndCameraComeBackWithTheScreen() throws Exception {
		launch();
		openPlaces();
		invoke("mapTypeSatellite", null);
		// The camera is moved on the map itself, so what comes back must be read from the map, not
		// from a controller call.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.8, -122.41), 17));

		// back on Places the new map starts where the old one was left (until the redrawn layers
		// are fitted again)
		tapTab(main, 0);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		// The map is looked up again because returning to the tab builds a new MapView.
		GoogleMap again = findMap(main.getWindow().getDecorView()).getMap();
		// A different GoogleMap instance, so the type and camera asserted below were carried over,
		// not kept on the same object.
		assertNotSame(map, again);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.getMapType());
		CameraPosition camera = again.getCameraPosition();
		assertEquals(new LatLng(37.8, -122.41), camera.target);
		assertEquals(17.0f, camera.zoom, 0);
	}

	@Test
	public void placesThatLoadWhileTheScreenIsPausedAppearWhenItResumes() throws Exception {
		// restart hands back the ActivityController, which lets the test pause and resume the
		// activity.
		ActivityController<OQMainActivity> ac = AppLaunch.restart(AppLaunch.launch(true));
		main = ac.get();
		openPlaces();
		// the source loads again while the screen is paused
		vc.reloadAndRefreshDataSource();
		// The load must still be running at this point, so that it completes while the screen is
		// paused.
		assertTrue(((OQDataStore.OQDataSource) vc.resolvedDataSource()).isLoading());
		ac.pause();
		// Settling while paused lets the load finish with the screen not resumed.
		AppLaunch.settle();
		ac.resume();
		AppLaunch.settle();
		// After resume the 4 data pins and the route are both present.
		assertEquals(4, dataPins().size());
		assertEquals("6 pins, 1 lines", counts());
	}

	@Test
	public void aLocationQueryChangedWhilePinsAreBuiltGivesPinsByTheNewQuery() throws Exception {
		// addresses are looked up at a local server; once the pins are up, the next lookup waits
		// until the query has changed
		final CountDownLatch asked = new CountDownLatch(1);
		// changed is released by the test once the new query is applied; asked is counted down by
		// the server when a held lookup arrives.
		final CountDownLatch changed = new CountDownLatch(1);
		final AtomicBoolean hold = new AtomicBoolean();
		// While hold is set, the handler blocks each lookup for up to 20 seconds until changed is
		// released, then answers the same coordinates, which belong to the old query.
		HttpServer server = serve(exchange -> {
			if (hold.get()) {
				asked.countDown();
				try {
					changed.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			answer(exchange, 200, "{\"results\":[{\"geometry\":{\"location\":{\"lat\":37.79,\"lng\":-122.39}}}]}");
		});
		ProxySelector before = proxyTo(server);
		try {
			launch();
			placesProperties().put("locationQuery", "$ITEM(address)");
			openPlaces();
			// Hold starts only after the tab is open, so the first lookups answer at once.
			hold.set(true);
			vc.reloadData();
			// Waits until the reload's lookup is blocked at the server.
			assertTrue(asked.await(20, TimeUnit.SECONDS));
			Hashtable<String, Object> query = new Hashtable<>();
			query.put("locationQuery", "37.80,-122.41");
			// The new query is a literal coordinate, the same for each place, so all 4 pins should
			// land on it.
			vc.applyProperties(query);
			// Releasing the server lets its stale answer arrive after the change; the pins must
			// still follow the new query.
			changed.countDown();
			AppLaunch.settle();
		} finally {
			// Restored even when a step fails, so later tests do not send HTTP to a stopped
			// server.
			ProxySelector.setDefault(before);
			server.stop(0);
		}
		// "37.80" reads back as "37.8", and 4 pins share the point.
		assertEquals(Collections.nCopies(4, "37.8,-122.41"), latLngs(dataPins()));
		assertEquals("6 pins, 1 lines", counts());
	}

	@Test
	public void reloadLayerLoadsTheKmlOffTheUiThread() throws Exception {
		// the route comes from a local server; its reload answers once reloadLayer: has returned
		final String kml = new String(Files.readAllBytes(Paths.get("src/main/assets/places.kml")), StandardCharsets.UTF_8);
		final AtomicBoolean hold = new AtomicBoolean();
		final AtomicBoolean returnedFirst = new AtomicBoolean();
		final CountDownLatch returned = new CountDownLatch(1);
		HttpServer server = serve(exchange -> {
			if (hold.get()) {
				try {
					// The held response waits up to 5 seconds for the signal that reloadLayer: has
					// returned; returnedFirst is true only if that signal came in time, which
					// cannot happen if the call blocks on the response.
					returnedFirst.set(returned.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
				}
			}
			answer(exchange, 200, kml);
		});
		try {
			launch();
			// Points the places_route resource at the local server, so no proxy is needed.
			OQApp.resourceManager().getResourceDefinition("places_route").dataUrl.urlString = url(server, "/places.kml");
			openPlaces();
			assertEquals("6 pins, 1 lines", counts());
			hold.set(true);
			// Called directly on the controller, so the signal on the next line is sent as soon as
			// the method returns.
			vc.processInvokeMethodAction("reloadLayer:", "route", null);
			returned.countDown();
			AppLaunch.settle();
		} finally {
			server.stop(0);
		}
		// True only if the method returned before the server answered.
		assertTrue(returnedFirst.get());
		assertEquals("6 pins, 1 lines", counts());
	}

	@Test
	public void withoutPlayServicesTheScreenShowsItsNoticeAndOffersTheInstall() throws Exception {
		// Launching with false means Play Services is absent.
		main = AppLaunch.launch(false);
		tapTab(main, 1);
		// No map is created without Play Services.
		assertNull(findMap(main.getWindow().getDecorView()));
		ArrayList<View> notice = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(notice, "Google Play Services required for Map View", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, notice.size());
		// The legal notices item is offered only with a map.
		assertNull(optionsMenu().findItem(OQViewController.kLegalNoticesMenuId));

		// The screen also opens a dialog offering the install.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Google Play Services", shadowOf(install).getTitle().toString());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the click's queued work, which starts the store activity.
		AppLaunch.idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The intent views the store listing of the Play Services package.
		assertTrue(store.getDataString().endsWith("details?id=com.google.android.gms"));
	}

	@Test
	public void theMenuOpensLegalNoticesWithTheLicenceText() throws Exception {
		launch();
		openPlaces();
		assertNotNull(optionsMenu().findItem(OQViewController.kLegalNoticesMenuId));
		// performIdentifierAction returns true when the item is handled; handling starts
		// OQAboutActivity.
		assertTrue(optionsMenu().performIdentifierAction(OQViewController.kLegalNoticesMenuId, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OQAboutActivity.class.getName(), intent.getComponent().getClassName());

		// The activity is built from the captured intent, so it sees exactly what the menu sent.
		OQAboutActivity about = Robolectric.buildActivity(OQAboutActivity.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// The text view shows the licence text that GooglePlayServicesUtil returns.
		assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(about), text.getText().toString());
		assertEquals("Legal Notices", about.getTitle().toString());
	}

	@Test
	public void anAddressIsLookedUpByNameAndOneThatCannotBeGetsNoPin() throws Exception {
		// Google's geocoder is stood in for by a local server that every http request goes to
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = serve(exchange -> {
			String uri = exchange.getRequestURI().toString();
			asked.add(exchange.getRequestHeaders().getFirst("Host") + " " + uri);
			// Only a query containing "Ferry" gets a location; any other gets an empty result
			// list.
			answer(exchange, 200, uri.contains("Ferry") ? "{\"results\":[{\"geometry\":{\"location\":{\"lat\":37.79,\"lng\":-122.39}}}]}" : "{\"results\":[]}");
		});
		ProxySelector before = proxyTo(server);
		try {
			launch();
			placesProperties().put("locationQuery", "$ITEM(address)");
			openPlaces();
		} finally {
			ProxySelector.setDefault(before);
			server.stop(0);
		}
		// One lookup per place: 4 requests.
		assertEquals(4, asked.size());
		// The Host header shows the request was addressed to the geocoder, with the address as a
		// plus-encoded query parameter; on failure the message shows the request.
		assertTrue(asked.get(0), asked.get(0).startsWith("maps.google.com http://maps.google.com/maps/api/geocode/json?address=1+Ferry+Building"));
		// Only the place with a result gets a pin; those with an empty result get none.
		assertEquals(Arrays.asList("37.79,-122.39"), latLngs(dataPins()));
	}

	/**
	 * Sends every http request to the test server, as a proxy; gives the selector to put back.
	 */
	private static ProxySelector proxyTo(HttpServer server) {
		// An HTTP proxy at the server's address, returned for every URI; connectFailed does
		// nothing.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
		});
		return before;
	}
}
