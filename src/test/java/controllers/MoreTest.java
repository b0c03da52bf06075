/*
 * Tests the More tab by launching the app and driving it with AppDriver taps, then reading back
 * what the app shows: list rows, the uid of the top controller, the page loaded into a WebView,
 * and touches mapped onto an image view. Several tests edit the loaded config's controller
 * definitions (tab lists, properties) before tapping, so the screens are built from the edited
 * definitions. Each test launches afresh, and finish lets pending background work end so that it
 * cannot spill into the next test.
 */
package controllers;

import static controllers.AppDriver.action;
import static controllers.AppDriver.find;
import static controllers.AppDriver.invoke;
import static controllers.AppDriver.rows;
import static controllers.AppDriver.tapRow;
import static controllers.AppDriver.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;
import platform.OQTabDefinition;
import platform.OQUtil;
import views.OQImageView;

/**
 * The More tab of the sample config: its list of tabs (OQListTabController), the image page
 * (OQImageViewController) and the image tabs (OQImageTabController).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * The activity that AppLaunch followed after the launch; tests read its top controller through
	 * viewController().
	 */
	private OQMainActivity main;

	@Before
	public void setUp() {
		// Marks Play services installed and resets the app, so every test starts on the News tab
		// of the sample config.
		main = AppLaunch.launch(true);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void moreListsItsTabsAndARowPushesItsTab() {
		// Tab 3 is More. Row 1 of its list is "Image Tabs", so tapping it pushes the controller
		// whose uid is more_imagetab.
		tapTab(main, 3);
		assertEquals(List.of("Image", "Image Tabs", "Actions"), rows(main.viewController()));
		tapRow(main, 1);
		assertEquals("more_imagetab", main.viewController().uid);
	}

	@Test
	public void hiddenTabIsNotListedAndRowsStayWithTheirTabs() {
		// Requiring an item context hides tab 1 on this list, and tab 2 gets a controller id that
		// matches no controller. The list then shows only Image and Actions. Tapping row 1 (the
		// broken Actions tab) leaves more_list on top, while row 0 still pushes more_image, so row
		// positions follow the shown tabs.
		tabsOf("more_list").get(1).visibleTest = OQUtil.ValueTestType.ItemContextRequired;
		tabsOf("more_list").get(2).controllerId = "no_such_controller";
		tapTab(main, 3);
		assertEquals(List.of("Image", "Actions"), rows(main.viewController()));
		tapRow(main, 1);
		assertEquals("more_list", main.viewController().uid);
		tapRow(main, 0);
		assertEquals("more_image", main.viewController().uid);
	}

	@Test
	public void imagePageShowsItsImageUrl() {
		tapTab(main, 3);
		tapRow(main, 0);
		// The page is read back from the WebView's last loadData, and the configured imageUrl must
		// appear in it as an img src.
		assertTrue(imagePage().contains("src='file:///android_asset/sample.png'"));
	}

	@Test
	public void imagePageShowsTheItemsValueAtImageKeyPath() {
		// With imageUrl removed and imageKeyPath set, the pushed page takes its image url from the
		// item's "picture" value. The item reaches the page because the action is invoked on it
		// with sourceId useItemContext.
		Hashtable<String, Object> props = OQApp.controllerManager().getDefinition("more_image").properties;
		props.remove("imageUrl");
		props.put("imageKeyPath", "picture");
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("picture", "http://127.0.0.1/picture.png");
		invoke(action("pushController", "controllerId", "more_image", "sourceId", "useItemContext"), item, null);
		assertTrue(imagePage().contains("src='http://127.0.0.1/picture.png'"));
	}

	@Test
	public void imageTabsShowTheirImageAndPushTheTabOfARegion() {
		tapTab(main, 3);
		tapRow(main, 1);
		OQImageView iv = imageTabView();
		// The view's drawable must have been created from the image_tabs resource.
		assertEquals(oq.app.R.drawable.image_tabs, shadowOf(iv.getDrawable()).getCreatedFromResId());
		// The regions are drawn (showTabPaths), then the corner markers, each marker alone.
		Canvas canvas = new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888));
		iv.draw(canvas);
		// The count of paths drawn on the canvas. The last two drawn paths are the corner markers,
		// and each must hold 5 points.
		int drawn = shadowOf(canvas).getPathPaintHistoryCount();
		assertEquals(List.of(5, 5), List.of(shadowOf(shadowOf(canvas).getDrawnPath(drawn - 2)).getPoints().size(), shadowOf(shadowOf(canvas).getDrawnPath(drawn - 1)).getPoints().size()));
		// Regions are in image points (1536 x 1936): Image at y 96-920, Web at y 1016-1840.
		tapImage(iv, 768, 968);
		// y 968 lies in the gap between Image (ends at 920) and Web (starts at 1016), so nothing
		// is pushed. y 1400 lies inside Web, so web_page is pushed.
		assertEquals("more_imagetab", main.viewController().uid);
		tapImage(iv, 768, 1400);
		assertEquals("web_page", main.viewController().uid);
	}

	@Test
	public void imageTabWithAnUnknownControllerOpensAndItsRegionDoesNothing() {
		// Tab 1 is the Web region. With an unknown controller id, the screen still opens, and a
		// tap at y 1400 leaves more_imagetab on top.
		tabsOf("more_imagetab").get(1).controllerId = "no_such_controller";
		tapTab(main, 3);
		tapRow(main, 1);
		tapImage(imageTabView(), 768, 1400);
		assertEquals("more_imagetab", main.viewController().uid);
	}

	// The connection goes back to the keep-alive cache only when its stream is closed: then the second load reuses it.
	@Test
	public void anImageLoadedFromAUrlClosesItsConnection() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/sample.png"));
		List<Integer> ports = new ArrayList<Integer>();
		HttpServer server = AppDriver.serve(ex -> {
			// The client's port names its connection: the same port on both requests means one
			// socket carried both loads.
			ports.add(ex.getRemoteAddress().getPort());
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		ImageView iv = new ImageView(main);
		// The same ImageView loads twice. Settling after each load lets the first task end, so its
		// connection is free before the second load starts.
		for (int i = 0; i < 2; i++) {
			main.viewController().oqHardwireLoadImageTask(iv, AppDriver.url(server, "/sample.png"));
			AppLaunch.settle();
		}
		server.stop(0);
		assertTrue(iv.getDrawable() != null);
		// Equal ports show that the second load reused the first load's connection.
		assertEquals(ports.get(0), ports.get(1));
	}

	@SuppressWarnings("unchecked")
	private ArrayList<OQTabDefinition> tabsOf(String uid) {
		// The unchecked cast relies on the config's "tabs" property being a list of tab
		// definitions. Tests edit this list before tapping, and screens built afterwards show the
		// edits.
		return (ArrayList<OQTabDefinition>) OQApp.controllerManager().getDefinition(uid).properties.get("tabs");
	}

	private String imagePage() {
		return AppDriver.loadedPage(find(main.viewController().getView(), WebView.class));
	}

	private OQImageView imageTabView() {
		return find(main.viewController().getView(), OQImageView.class);
	}

	// The view works out where its image lies when it draws; a tap is confirmed after the double-tap wait.
	private void tapImage(OQImageView iv, float x, float y) {
		iv.draw(new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888)));
		// Image point to view point: frame origin plus point times scale. For example, a frame at
		// x 0 with scale width 0.5 turns image x 768 into view x 384.
		float vx = iv.imageFrame.x + x * iv.scale.width;
		float vy = iv.imageFrame.y + y * iv.scale.height;
		long t = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later at the same place form a single tap.
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
		// Running the looper 1 s forward passes the double-tap wait, so the tap is confirmed and
		// its push runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
